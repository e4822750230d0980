package com.zalvivex.memory;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xunbei.mgprj.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.AccountApi;
import app.ui.ActionClickListener5;
import app.ui.ActivityPoster;
import app.ui.AnnouncementFetcher;
import app.ui.AuthTask;
import app.ui.ChannelFetchCallable;
import app.ui.ShareInviteClickListener;
import app.ui.DialogDismissListener;
import app.ui.DownloadTarget;
import app.ui.OrderQueryTask;
import app.ui.ResultCallback;
import app.ui.ShareRunnable;
import app.ui.ShareStatusPoller;
import app.ui.SyncFile;
import app.ui.SyncPayload;
import app.ui.SyncResultHandler;
import app.ui.SyncTask;
import app.ui.TaskRunnable2;
import app.ui.ToggleClickListener;
import app.ui.UploadProgressListener;
import android.view.ViewGroup;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import app.ui.ActionClickListener;
import app.ui.ActionClickListener2;
import app.ui.ActionClickListener4;
import app.ui.PetClickListener;
import app.ui.AgreementSpan;
import app.ui.AngleSeekListener;
import app.ui.ApiClient;
import app.ui.BackKeyDismissListener;
import app.ui.BackgroundTask2;
import app.ui.BannerCarousel;
import app.ui.CarouselItem;
import app.ui.ClickAction;
import app.ui.ClickDispatcher;
import app.ui.CropView;
import app.ui.DatePickerClickListener;
import app.ui.MemberDialogClickListener;
import app.ui.DiaryEntry;
import app.ui.DiaryEntryClickListener;
import app.ui.DismissClickListener;
import app.ui.DismissResetListener;
import app.ui.DeletedEntry;
import app.ui.DragReorderListener;
import app.ui.EntryClickListener;
import app.ui.ImageApplyTask;
import app.ui.ImageLoadTask;
import app.ui.IndicatorView;
import app.ui.InsetFrameLayout;
import app.ui.KeyNumberComparator;
import app.ui.LiveConnection;
import app.ui.MainActivityTask;
import app.ui.MainMenuClickListener;
import app.ui.MaxLengthInputFilter;
import app.ui.MediaDialogListener;
import app.ui.MediaImportTask;
import app.ui.MediaItemClickListener;
import app.ui.MemberSaveClickListener;
import app.ui.MemoryStore;
import app.ui.MultiTaskRunnable;
import app.ui.PaymentManager;
import app.ui.PetSnapshot;
import app.ui.PhotoPickClickListener;
import app.ui.ProfileRedirectCancelListener;
import app.ui.Reminder;
import app.ui.ReorderLongClickListener;
import app.ui.ResultHolder;
import app.ui.NicknameSaveClickListener;
import app.ui.ScrollOrSyncTask;
import app.ui.SeekBarStepListener;
import app.ui.ShareInvite;
import app.ui.ShopCatalog;
import app.ui.ShopView;
import app.ui.SortComparator;
import app.ui.SwipeBackLayout;
import app.ui.SyncPeer;
import app.ui.SyncStore;
import app.ui.TabDragListener;
import app.ui.TaskRunnable2;
import app.ui.MemberDialogTask;
import app.ui.UiTask;
import app.ui.UiUpdateTask;

/**
 * The diary's main screen: members, reminders, the album, the home carousel and the mall page, all built in code.
 * showPage(currentPage) rebuilds the visible page.
 */
public class MainActivity extends Activity {

    public static final int colorCream = Color.rgb(255, 249, 236);
    public static final int colorSurface = Color.rgb(255, 253, 248);
    public static final int colorTextDark = Color.rgb(77, 64, 57);
    public static final int colorTextMuted = Color.rgb(122, 105, 96);
    public static final int colorBorder = Color.rgb(191, 174, 161);
    public static final int colorYellow = Color.rgb(244, 206, 105);
    public static final int colorSand = Color.rgb(217, 190, 150);
    public static final int colorOrange = Color.rgb(217, 167, 131);
    public static final int colorGreen = Color.rgb(172, 211, 160);
    public static final int colorPink = Color.rgb(243, 174, 185);
    public static final int colorBlue = Color.rgb(143, 201, 223);
    public static final int colorBlueDark = Color.rgb(81, 141, 164);
    public static final int colorAccent = colorYellow;
    public static final int linkColor = colorBlueDark;

    public Typeface typeface, appTypeface;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<>(24 * 1024 * 1024);
    public final HashMap<String, TextView> shareStatusViews = new HashMap<>();
    public final HashMap<String, ProgressBar> shareProgressBars = new HashMap<>();
    public final HashMap<String, String> lastTransferIds = new HashMap<>();

    // Stores
    public SyncStore profileStore;
    public MemoryStore entryStore;

    // Page state
    public String currentPage = "home";
    public int albumScrollY;
    public boolean restoreAlbumScroll;
    public ScrollView scrollView;
    public View titleView;
    public String currentItemId = "", albumId = "", currentKey = "";
    public float dragStartX;
    /** The album date range: albumRangeStart is the start, albumRangeEnd the end, "" when open. */
    public String albumRangeStart = "", albumRangeEnd = "";

    // Editors and pickers
    public final ArrayList<Uri> selectedMedia = new ArrayList<>();
    public Uri pendingUri, avatarUri;
    public TextView emptyHintView;
    public LinearLayout mediaGrid;
    public ImageView avatarView;
    public boolean allowMultiple, pickingMedia, pickingCarousel, busy, updateDialogShowing, isPickingPhoto;
    public Dialog confirmDialog, currentDialog;
    public SwipeBackLayout contentFrame;
    public LinearLayout navBar;

    public boolean isDirty, checkingUpdate, isLoading, isOfflineMode;

    // Account, sharing, payment and update state
    public AccountApi session;
    public ApiClient apiClient;
    public LiveConnection liveConnection;
    public SyncStore shareStore;
    public File updateApkFile;
    public Dialog activeDialog;
    public int requestCounter;
    public PaymentManager activeTask;
    public final HashSet<String> loadedUris = new HashSet<>();
    public LinearLayout paymentOptionsContainer;
    public TextView ageLabel;
    public JSONObject pendingJson;
    public boolean busy3, hasFocused;
    public Runnable refreshTask;

    // Auth screen, share dialog and sync state
    /** The diary's root while the auth screen replaces it. */
    public View mainRoot;
    /** The open share dialog and its list of shares; shareStatusViews and shareProgressBars hold each share's sync text and bar. */
    public Dialog shareDialog;
    public LinearLayout shareList;
    public boolean syncRunning;
    public String receivingTransfer = "";
    /** Fetches the shares and pushes what is due, every minute while logged in. */
    public final Runnable syncTicker = () -> startPeriodicSync();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(colorCream);
        getWindow().setNavigationBarColor(colorCream);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        typeface = appTypeface = Typeface.create("sans-serif-rounded", Typeface.NORMAL);
        profileStore = new SyncStore(this);
        entryStore = new MemoryStore(this);
        albumId = profileStore.getSelectedId();

        InsetFrameLayout root = new InsetFrameLayout(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dpToPx(18), dpToPx(8), dpToPx(10), dpToPx(4));
        TextView appName = createTextView("\u732b\u72d7\u76c6\u65e5\u8bb0", 22f, colorTextDark, Gravity.START);
        appName.setTypeface(typeface, Typeface.BOLD);
        title.addView(appName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView more = createTextView("\u22ef", 24f, colorTextDark, Gravity.CENTER);
        more.setBackground(roundedBackground(colorSurface, colorBorder, 1, 18f));
        more.setOnClickListener(new MainMenuClickListener(this, more, 6));
        title.addView(more, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(36)));
        titleView = title;
        column.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentFrame = new SwipeBackLayout(this, this);
        column.addView(contentFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout.LayoutParams columnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 58dp bar sits 11dp above the bottom and overlaps the page by 3dp, as in the community screen
        columnLp.bottomMargin = dpToPx(66);
        root.addView(column, columnLp);
        navBar = new LinearLayout(this);
        navBar.setGravity(Gravity.CENTER);
        navBar.setPadding(dpToPx(4), dpToPx(5), dpToPx(4), dpToPx(5));
        navBar.setBackground(roundedBackground(colorSurface, Color.rgb(233, 217, 199), 1, 23f));
        navBar.setElevation(dpToPx(3));
        FrameLayout.LayoutParams navLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(58), Gravity.BOTTOM);
        navLp.leftMargin = navLp.rightMargin = navLp.bottomMargin = dpToPx(11);
        root.addView(navBar, navLp);
        setContentView(root);

        if (!openScreen(getIntent())) showPage("home");
        // Nothing reaches the network before the privacy consent
        if (isPrivacyAccepted()) {
            initialize();
            startPeriodicSync();
        } else {
            new MainActivityTask(this, 8).run();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openScreen(intent);
    }

    /** Handles the OPEN_SCREEN extra sent by the community and shop screens; false when there is none. */
    public final boolean openScreen(Intent intent) {
        String screen = intent == null ? null : intent.getStringExtra("com.xunbei.mgprj.OPEN_SCREEN");
        if (TextUtils.isEmpty(screen)) return false;
        if ("community".equals(screen)) {
            showPage("home");
            new MainMenuClickListener(this, "community", 1).onClick(navBar);
        } else {
            showPage("album".equals(screen) || "profile".equals(screen) || "mall".equals(screen) ? screen : "home");
            // The community's edit-nickname icon: the nickname dialog, which reopens the community profile
            if ("nickname".equals(screen)) mainHandler.post(new MainActivityTask(this, 0));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Background work of a closed screen stops with it
        stopBackgroundTasks();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if ("home".equals(currentPage)) super.onBackPressed(); else handleBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1201 && requestCode != 1202) return;
        if (requestCode == 1201) pickingMedia = false;
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            pickingCarousel = false;
            return;
        }
        if (requestCode == 1202 && pickingCarousel) {
            PetSnapshot pet = getSelectedMember();
            String key = pet == null ? "" : pet.id;
            int free = Math.max(0, 5 - loadCarousel(key).size());
            if (free == 0) {
                pickingCarousel = false;
                Toast.makeText(this, "\u8f6e\u64ad\u56fe\u6700\u591a 5 \u5f20", Toast.LENGTH_SHORT).show();
                return;
            }
            executor.execute(new MediaImportTask(this, false, true, Math.min(free, uris.size()), uris, key));
        } else if (requestCode == 1202 && mediaGrid == null) {
            // The member editor's avatar: one image, no size limits
            executor.execute(new MediaImportTask(this, true, false, 1, uris, ""));
        } else {
            executor.execute(new MediaImportTask(this, false, false, uris.size(), uris, ""));
        }
    }

    // ---- UI helpers ----
    public final int dpToPx(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    public final int dp(float v) { return dpToPx(v); }
    public static int blendColors(int a, int b, float t) {
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t), Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** A strokeDp of 0 draws no border. */
    public final GradientDrawable roundedBackground(int fill, int stroke, int strokeDp, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dpToPx(radiusDp));
        if (strokeDp > 0) d.setStroke(dpToPx(strokeDp), stroke);
        return d;
    }
    public final GradientDrawable createRoundedBackground(int fill, int stroke, int strokeDp, float radiusDp) { return roundedBackground(fill, stroke, strokeDp, radiusDp); }

    public final TextView createTextView(String text, float sp, int color, int gravity) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setTypeface(typeface);
        view.setIncludeFontPadding(false);
        return view;
    }
    public final TextView createText(String text, float sp, int color, int gravity) { return createTextView(text, sp, color, gravity); }
    public final TextView createLabel(String text, float sp, int color, int gravity) { return createTextView(text, sp, color, gravity); }
    public final TextView createNoteText(String text, int sp, int gravity) {
        TextView view = createTextView(text, sp, colorTextMuted, gravity);
        view.setLineSpacing(dpToPx(2f), 1f);
        return view;
    }

    /** Height is in px as given; the margins are in dp. */
    public final LinearLayout.LayoutParams createMarginParams(int w, int h, int topDp, int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dpToPx(topDp);
        lp.bottomMargin = dpToPx(bottomDp);
        return lp;
    }
    public final LinearLayout.LayoutParams linearParams(int w, int h, int topDp, int bottomDp) { return createMarginParams(w, h, topDp, bottomDp); }

    public final EditText createInputField(String value, String hint) {
        EditText input = new EditText(this);
        input.setText(value);
        input.setHint(hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        input.setTextColor(colorTextDark);
        input.setHintTextColor(blendColors(colorTextMuted, colorCream, 0.35f));
        input.setTypeface(typeface);
        input.setPadding(dpToPx(13), dpToPx(10), dpToPx(13), dpToPx(10));
        input.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
        return input;
    }

    public final LinearLayout createLabeledField(String label, EditText input) {
        LinearLayout box = vertical();
        box.addView(createTextView(label, 12f, colorTextMuted, Gravity.START));
        box.addView(input, createMarginParams(-1, -2, 5, 0));
        return box;
    }

    /** The consent dialog's text; the document names in it open their texts. */
    public final TextView createLegalText(String text, int sp, int gravity) {
        TextView view = createTextView("", sp, colorTextDark, gravity);
        view.setLineSpacing(dpToPx(3f), 1f);
        view.setText(linkAgreements(text));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    /** The about dialog's row of agreement links. */
    public final TextView createPolicyLinks(String text, int sp, int gravity) {
        return createLegalText(text, sp, gravity);
    }

    private SpannableString linkAgreements(String text) {
        SpannableString span = new SpannableString(text);
        String[] titles = {"\u300a\u7528\u6237\u534f\u8bae\u300b", "\u300a\u9690\u79c1\u653f\u7b56\u300b", "\u300a\u683c\u5f0f\u6761\u6b3e\u91cd\u70b9\u63d0\u9192\u300b"};
        int[] raws = {R.raw.user_agreement, R.raw.privacy_policy, R.raw.key_terms};
        for (int i = 0; i < titles.length; i++) {
            for (int at = text.indexOf(titles[i]); at >= 0; at = text.indexOf(titles[i], at + 1)) {
                span.setSpan(new AgreementSpan(this, titles[i].substring(1, titles[i].length() - 1), raws[i]), at, at + titles[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    public final void showDialogSized(Dialog dialog, View content, float widthFraction) {
        dialog.setContentView(content);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * widthFraction), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** A title-less dialog and its rounded panel, shown by showDialogSized. */
    private Dialog newDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private LinearLayout panel(String title) {
        LinearLayout panel = vertical();
        panel.setPadding(dpToPx(20), dpToPx(18), dpToPx(20), dpToPx(18));
        panel.setBackground(roundedBackground(colorSurface, colorTextDark, 3, 24f));
        if (title != null) {
            TextView head = createTextView(title, 20f, colorTextDark, Gravity.START);
            head.setTypeface(typeface, Typeface.BOLD);
            panel.addView(head);
        }
        return panel;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView button(String text, int fill, View.OnClickListener listener) {
        TextView view = createTextView(text, 14f, colorTextDark, Gravity.CENTER);
        view.setTypeface(typeface, Typeface.BOLD);
        view.setBackground(roundedBackground(fill, colorTextDark, 2, 15f));
        view.setOnClickListener(listener);
        return view;
    }

    /** A cancel button and a confirm button side by side. */
    private LinearLayout buttonRow(TextView cancel, TextView confirm) {
        LinearLayout row = new LinearLayout(this);
        row.addView(cancel, new LinearLayout.LayoutParams(0, dpToPx(46), 1f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(46), 1f);
        lp.leftMargin = dpToPx(10);
        row.addView(confirm, lp);
        return row;
    }

    private LinearLayout card() {
        LinearLayout card = vertical();
        card.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        card.setBackground(roundedBackground(colorSurface, colorBorder, 1, 20f));
        return card;
    }

    /** A row of choice buttons writing the picked label into holder[0]. */
    private LinearLayout choices(String[] labels, String[] holder) {
        LinearLayout row = new LinearLayout(this);
        ArrayList<TextView> buttons = new ArrayList<>();
        for (String label : labels) {
            TextView b = createTextView(label, 13f, colorTextDark, Gravity.CENTER);
            b.setTag(label);
            buttons.add(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(38), 1f);
            lp.rightMargin = dpToPx(6);
            row.addView(b, lp);
        }
        for (TextView b : buttons) {
            boolean on = b.getTag().equals(holder[0]);
            b.setBackground(roundedBackground(on ? blendColors(colorPink, colorCream, 0.28f) : colorCream, on ? colorTextDark : colorBorder, 2, 14));
            b.setOnClickListener(new ClickAction(this, holder, (String) b.getTag(), buttons, b));
        }
        return row;
    }

    /** Reminder and weight icons, drawn as tinted dots so that no art is needed. */
    public final Drawable getMetricIcon(String kind, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape("weight".equals(kind) ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        d.setCornerRadius(dpToPx(5));
        d.setColor(blendColors(color, colorCream, 0.25f));
        d.setStroke(dpToPx(2), color);
        return d;
    }

    public final View createAvatarView(PetSnapshot pet, int sizePx) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setClipToOutline(true);
        view.setBackground(roundedBackground(colorCream, colorBorder, 1, sizePx / 2f / getResources().getDisplayMetrics().density));
        if (pet != null && !TextUtils.isEmpty(pet.avatar)) loadImage(view, Uri.parse(pet.avatar), sizePx);
        return view;
    }

    public static int countCharacters(String s) { return s.codePointCount(0, s.length()); }

    /** Cuts s to at most max code points; null gives "". */
    public static String truncateText(String s, int max) {
        if (s == null) return "";
        return countCharacters(s) <= max ? s : s.substring(0, s.offsetByCodePoints(0, max));
    }

    /** yyyy-MM-dd as "yyyy年M月d日". */
    public static String formatDate(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
            return new SimpleDateFormat("yyyy\u5e74M\u6708d\u65e5", Locale.CHINA).format(d);
        } catch (Exception e) {
            return date;
        }
    }
    public static String formatDisplayDate(String date) { return formatDate(date); }
    public static String displayNameWithPhone(String label, String account) { return label + "\uff1a" + (TextUtils.isEmpty(account) ? "\u672a\u767b\u5f55" : account); }

    // ---- pages ----
    public final void showPage(String page) {
        currentPage = page;
        if (contentFrame == null) return;
        contentFrame.removeAllViews();
        scrollView = null;
        titleView.setVisibility("mall".equals(page) ? View.GONE : View.VISIBLE);
        if ("mall".equals(page)) {
            ShopCatalog.markProductsViewed(this);
            contentFrame.addView(new ShopView(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ScrollView scroll = new ScrollView(this);
            LinearLayout column = vertical();
            column.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(24));
            scroll.addView(column);
            PetSnapshot pet = getSelectedMember();
            if ("album".equals(page)) buildAlbum(column, pet);
            else if ("detail".equals(page)) buildDetail(column);
            else if ("profile".equals(page)) buildProfile(column, pet);
            else buildHome(column, pet);
            contentFrame.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            scrollView = scroll;
            if ("album".equals(page) && restoreAlbumScroll) {
                restoreAlbumScroll = false;
                scroll.post(new ScrollOrSyncTask(scroll, albumScrollY, 1));
            }
        }
        buildNav();
    }

    private void buildNav() {
        navBar.removeAllViews();
        String[][] items = {{"\u9996\u9875", "home"}, {"\u7eaa\u5ff5", "album"}, {"\u6863\u6848", "profile"}, {"\u5ba0\u7269\u793e\u533a", "community"}, {"\u4e25\u9009\u5546\u57ce", "mall"}};
        boolean newProducts = getSharedPreferences("catdogpan_shop_catalog_state_v1", MODE_PRIVATE).getBoolean("has_new_products", false);
        for (String[] item : items) {
            String tab = item[1];
            boolean active = tab.equals(currentPage) || ("detail".equals(currentPage) && "album".equals(tab));
            int color = active ? Color.rgb(83, 64, 52) : colorTextMuted;
            IndicatorView view = new IndicatorView(this, this);
            view.setText("mall".equals(tab) && newProducts && !active ? item[0] + "\u2022" : item[0]);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            view.setTextColor(color);
            view.setGravity(Gravity.CENTER);
            view.setLines(1);
            view.setIncludeFontPadding(false);
            Drawable icon = getDrawable("home".equals(tab) ? R.drawable.ic_nav_home : "album".equals(tab) ? R.drawable.ic_nav_album
                    : "profile".equals(tab) ? R.drawable.ic_nav_profile : "community".equals(tab) ? R.drawable.ic_nav_community : R.drawable.ic_nav_cart).mutate();
            icon.setTint(color);
            icon.setBounds(0, 0, dpToPx(19), dpToPx(19));
            view.setCompoundDrawables(null, icon, null, null);
            view.setPadding(0, dpToPx(3), 0, dpToPx(3));
            view.setTypeface(typeface, active ? Typeface.BOLD : Typeface.NORMAL);
            view.showIndicator = active;
            view.setOnClickListener(new MainMenuClickListener(this, tab, 1));
            navBar.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /** The member tabs: tap selects, long-press and drag reorders. */
    private void buildMemberTabs(LinearLayout column, ArrayList<PetSnapshot> members, PetSnapshot selected) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tabBar = new LinearLayout(this);
        for (PetSnapshot member : members) {
            boolean on = selected != null && member.id.equals(selected.id);
            LinearLayout tab = new LinearLayout(this);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setPadding(dpToPx(6), dpToPx(4), dpToPx(12), dpToPx(4));
            tab.setBackground(roundedBackground(on ? blendColors(colorYellow, colorCream, 0.3f) : colorSurface, on ? colorTextDark : colorBorder, on ? 2 : 1, 19f));
            tab.addView(createAvatarView(member, dpToPx(28)), new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)));
            TextView name = createTextView((isDeletionPending(member) ? "\u23f3" : "") + member.name, 14f, colorTextDark, Gravity.CENTER);
            name.setPadding(dpToPx(6), 0, 0, 0);
            tab.addView(name);
            tab.setOnClickListener(new PetClickListener(this, member, 2));
            ReorderLongClickListener reorder = new ReorderLongClickListener(this, member, tab);
            // While a tab is dragged, the scroll views around it leave the finger to the tab
            tab.setOnLongClickListener(v -> { tabBar.requestDisallowInterceptTouchEvent(true); return reorder.onLongClick(v); });
            tab.setOnTouchListener(new TabDragListener(this, member, tab, tabBar));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(38));
            lp.rightMargin = dpToPx(8);
            tabBar.addView(tab, lp);
        }
        scroller.addView(tabBar);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(scroller, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = createTextView("\uff0b", 20f, colorTextDark, Gravity.CENTER);
        add.setBackground(roundedBackground(colorCream, colorBorder, 1, 19f));
        add.setOnClickListener(new ClickDispatcher(this, 11));
        row.addView(add, new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38)));
        column.addView(row, createMarginParams(-1, -2, 4, 12));
    }

    /** Shown instead of a page's content while there is no member. */
    private boolean buildEmpty(LinearLayout column, PetSnapshot pet) {
        if (pet != null) return false;
        LinearLayout card = card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(createTextView("\ud83d\udc3e", 40f, colorTextDark, Gravity.CENTER));
        card.addView(createTextView("\u8fd8\u6ca1\u6709\u6210\u5458\uff0c\u5148\u6dfb\u52a0\u4e00\u4f4d\u5427", 14f, colorTextMuted, Gravity.CENTER), createMarginParams(-2, -2, 10, 14));
        card.addView(button("\uff0b  \u6dfb\u52a0\u6210\u5458", colorYellow, new ClickDispatcher(this, 11)), new LinearLayout.LayoutParams(dpToPx(180), dpToPx(46)));
        column.addView(card, createMarginParams(-1, -2, 20, 0));
        return true;
    }

    private void buildHome(LinearLayout column, PetSnapshot pet) {
        if (buildEmpty(column, pet)) return;
        buildMemberTabs(column, profileStore.getAll(), pet);
        // The selected member's photo wall
        ArrayList items = loadCarousel(pet.id);
        FrameLayout wall = new FrameLayout(this);
        wall.setBackground(roundedBackground(colorSurface, colorBorder, 1, 20f));
        wall.setClipToOutline(true);
        wall.setOnClickListener(new ClickDispatcher(this, 9));
        int height = dpToPx(210);
        TextView indicator = createTextView(pet.name + "\u7684\u7167\u7247\u5899  \u00b7  " + (items.isEmpty() ? 0 : 1) + " / " + items.size(), 12f, Color.WHITE, Gravity.CENTER);
        indicator.setPadding(dpToPx(10), dpToPx(4), dpToPx(10), dpToPx(4));
        indicator.setBackground(roundedBackground(Color.argb(110, 44, 41, 39), 0, 0, 12f));
        if (items.isEmpty()) {
            wall.addView(createTextView("\uff0b  \u6dfb\u52a0\u9996\u9875\u8f6e\u64ad\u56fe", 15f, colorTextMuted, Gravity.CENTER), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            ImageView[] slots = {new ImageView(this), new ImageView(this)};
            for (ImageView slot : slots) {
                slot.setScaleType(ImageView.ScaleType.CENTER_CROP);
                wall.addView(slot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            slots[1].setVisibility(View.INVISIBLE);
            loadCarouselImage(slots[0], (CarouselItem) items.get(0), height);
            BannerCarousel banner = new BannerCarousel(this, wall, pet, items, slots, height, indicator);
            wall.setOnTouchListener(banner);
            if (items.size() > 1) banner.scheduleAutoSlide();
        }
        FrameLayout.LayoutParams indicatorLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorLp.bottomMargin = dpToPx(10);
        wall.addView(indicator, indicatorLp);
        column.addView(wall, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

        // The member card with today's due reminders
        LinearLayout card = card();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(createAvatarView(pet, dpToPx(54)), new LinearLayout.LayoutParams(dpToPx(54), dpToPx(54)));
        LinearLayout names = vertical();
        names.setPadding(dpToPx(12), 0, 0, 0);
        TextView name = createTextView(pet.name, 19f, colorTextDark, Gravity.START);
        name.setTypeface(typeface, Typeface.BOLD);
        names.addView(name);
        names.addView(createTextView(describeMember(pet), 12f, colorTextMuted, Gravity.START), createMarginParams(-2, -2, 4, 0));
        head.addView(names, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView remind = createTextView("\u63d0\u9192", 13f, colorTextDark, Gravity.CENTER);
        remind.setBackground(roundedBackground(colorCream, colorOrange, 2, 14f));
        remind.setOnClickListener(new PetClickListener(this, pet, 0));
        head.addView(remind, new LinearLayout.LayoutParams(dpToPx(58), dpToPx(34)));
        card.addView(head);
        card.setOnClickListener(new PetClickListener(this, pet, 1));
        if (isDeletionPending(pet)) {
            card.addView(createTextView("\u5220\u9664\u5012\u8ba1\u65f6\u8fdb\u884c\u4e2d\uff0c" + formatDateTime(pet.deleteAt) + " \u540e\u6e05\u9664", 12f, Color.rgb(176, 72, 69), Gravity.START), createMarginParams(-1, -2, 10, 0));
        }
        ArrayList<Reminder> due = dueReminders(pet);
        for (Reminder reminder : due) {
            card.addView(createTextView("\ud83d\udd14 " + reminder.content + " \u00b7 " + describeReminderSchedule(reminder), 12f, Color.rgb(189, 101, 79), Gravity.START), createMarginParams(-1, -2, 8, 0));
        }
        if (due.isEmpty()) card.addView(createTextView("\u4eca\u5929\u6ca1\u6709\u5f85\u529e\u63d0\u9192", 12f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 8, 0));
        column.addView(card, createMarginParams(-1, -2, 12, 0));

        int count = entryStore.findEntriesByAlbum(pet.id).size();
        TextView album = createTextView("\u65f6\u5149\u518c\u91cc\u6709 " + count + " \u7bc7\u7eaa\u5ff5  \u203a", 14f, colorTextDark, Gravity.CENTER_VERTICAL);
        album.setPadding(dpToPx(16), 0, dpToPx(16), 0);
        album.setBackground(roundedBackground(colorSurface, colorBorder, 1, 18f));
        album.setOnClickListener(new ClickDispatcher(this, 0));
        column.addView(album, createMarginParams(-1, dpToPx(50), 12, 0));
        column.addView(writeButton(), createMarginParams(-1, dpToPx(50), 12, 0));
    }

    private TextView writeButton() {
        return button("\u270e  \u5199\u7eaa\u5ff5", colorYellow, v -> new MainActivityTask(this, 1).run());
    }

    private String describeMember(PetSnapshot pet) {
        StringBuilder sb = new StringBuilder(pet.category);
        String breed = "\u5f02\u5ba0".equals(pet.category) && !TextUtils.isEmpty(pet.customBreed) ? pet.customBreed : pet.breed;
        for (String part : new String[]{breed, pet.gender, pet.weight}) {
            if (!TextUtils.isEmpty(part)) sb.append(" \u00b7 ").append(part);
        }
        return sb.toString();
    }

    private void buildAlbum(LinearLayout column, PetSnapshot pet) {
        if (buildEmpty(column, pet)) return;
        buildMemberTabs(column, profileStore.getAll(), pet);
        TextView title = createTextView(pet.name + "\u7684\u65f6\u5149\u518c", 20f, colorTextDark, Gravity.START);
        title.setTypeface(typeface, Typeface.BOLD);
        column.addView(title);
        boolean ranged = !TextUtils.isEmpty(albumRangeStart) || !TextUtils.isEmpty(albumRangeEnd);
        LinearLayout rangeRow = new LinearLayout(this);
        rangeRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView range = createTextView(ranged ? "\ud83d\udcc5 " + (TextUtils.isEmpty(albumRangeStart) ? "\u2026" : formatDate(albumRangeStart)) + " \u81f3 "
                + (TextUtils.isEmpty(albumRangeEnd) ? "\u2026" : formatDate(albumRangeEnd)) : "\ud83d\udcc5 \u6309\u65e5\u671f\u8303\u56f4\u67e5\u770b", 13f, colorTextDark, Gravity.CENTER);
        range.setBackground(roundedBackground(colorCream, colorBlueDark, 1, 15f));
        range.setOnClickListener(new ClickDispatcher(this, 1));
        rangeRow.addView(range, new LinearLayout.LayoutParams(0, dpToPx(40), 1f));
        if (ranged) {
            TextView clear = createTextView("\u6e05\u9664", 13f, colorTextMuted, Gravity.CENTER);
            clear.setOnClickListener(new ClickDispatcher(this, 3));
            rangeRow.addView(clear, new LinearLayout.LayoutParams(dpToPx(60), dpToPx(40)));
        }
        column.addView(rangeRow, createMarginParams(-1, -2, 10, 0));
        column.addView(writeButton(), createMarginParams(-1, dpToPx(48), 10, 4));
        ArrayList<DiaryEntry> entries = filterEntries(entryStore.findEntriesByAlbum(pet.id), albumRangeStart, albumRangeEnd);
        Collections.sort(entries, new SortComparator(6));
        if (entries.isEmpty()) {
            column.addView(createTextView(ranged ? "\u8fd9\u6bb5\u65f6\u95f4\u8fd8\u6ca1\u6709\u7eaa\u5ff5" : "\u8fd8\u6ca1\u6709\u7eaa\u5ff5\uff0c\u5199\u4e0b\u7b2c\u4e00\u7bc7\u5427", 13f, colorTextMuted, Gravity.CENTER), createMarginParams(-1, -2, 24, 0));
        }
        int thumb = dpToPx(74);
        ArrayList<Uri> batchUris = new ArrayList<>();
        ArrayList<ImageView> batchViews = new ArrayList<>();
        for (DiaryEntry entry : entries) {
            LinearLayout card = card();
            card.addView(createTextView(formatDate(entry.date), 11f, colorTextMuted, Gravity.START));
            TextView head = createTextView(entry.icon + " " + entry.title, 16f, colorTextDark, Gravity.START);
            head.setTypeface(typeface, Typeface.BOLD);
            card.addView(head, createMarginParams(-1, -2, 5, 0));
            if (!TextUtils.isEmpty(entry.content)) {
                TextView text = createTextView(entry.content, 13f, colorTextDark, Gravity.START);
                text.setMaxLines(3);
                text.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(text, createMarginParams(-1, -2, 6, 0));
            }
            ArrayList<Uri> media = uriListFromEntry(entry);
            if (!media.isEmpty()) {
                LinearLayout strip = new LinearLayout(this);
                for (int i = 0; i < Math.min(4, media.size()); i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb, thumb);
                    lp.rightMargin = dpToPx(6);
                    ImageView view = thumbView(media.get(i));
                    batchUris.add(media.get(i));
                    batchViews.add(view);
                    strip.addView(view, lp);
                }
                card.addView(strip, createMarginParams(-1, -2, 8, 0));
            }
            card.setOnClickListener(new DiaryEntryClickListener(this, entry, 2));
            column.addView(card, createMarginParams(-1, -2, 10, 0));
        }
        // The album's thumbnails load one after another in the background
        if (!batchUris.isEmpty()) executor.execute(new ImageLoadTask(this, "album", batchUris, batchViews, -1));
    }

    /** Entries whose date lies in [start, end]; an empty bound is open. */
    public static ArrayList<DiaryEntry> filterEntries(ArrayList<DiaryEntry> entries, String start, String end) {
        ArrayList<DiaryEntry> result = new ArrayList<>();
        for (DiaryEntry entry : entries) {
            if ((TextUtils.isEmpty(start) || entry.date.compareTo(start) >= 0) && (TextUtils.isEmpty(end) || entry.date.compareTo(end) <= 0)) result.add(entry);
        }
        return result;
    }

    private ImageView thumbnail(Uri uri, int size) {
        ImageView view = thumbView(uri);
        loadImage(view, uri, size);
        return view;
    }

    private ImageView thumbView(Uri uri) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackground(roundedBackground(isVideoByName(uri) ? colorTextDark : colorCream, colorBorder, 1, 10f));
        view.setClipToOutline(true);
        view.setTag(uri);
        return view;
    }

    private void buildDetail(LinearLayout column) {
        DiaryEntry entry = entryStore.findEntry(currentItemId);
        TextView back = createTextView("\u2039 \u8fd4\u56de\u65f6\u5149\u518c", 14f, colorTextDark, Gravity.CENTER_VERTICAL);
        back.setOnClickListener(v -> handleBack());
        column.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40)));
        if (entry == null) {
            column.addView(createTextView("\u8fd9\u7bc7\u7eaa\u5ff5\u5df2\u4e0d\u5b58\u5728", 14f, colorTextMuted, Gravity.CENTER), createMarginParams(-1, -2, 24, 0));
            return;
        }
        LinearLayout card = card();
        card.addView(createTextView(formatDate(entry.date), 12f, colorTextMuted, Gravity.START));
        TextView title = createTextView(entry.icon + " " + entry.title, 20f, colorTextDark, Gravity.START);
        title.setTypeface(typeface, Typeface.BOLD);
        card.addView(title, createMarginParams(-1, -2, 6, 0));
        TextView text = createTextView(entry.content, 14f, colorTextDark, Gravity.START);
        text.setLineSpacing(dpToPx(4f), 1f);
        text.setTextIsSelectable(true);
        card.addView(text, createMarginParams(-1, -2, 10, 0));
        ArrayList<Uri> media = uriListFromEntry(entry);
        ArrayList<Uri> images = new ArrayList<>();
        for (Uri uri : media) if (!isVideoByName(uri)) images.add(uri);
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        int size = (getResources().getDisplayMetrics().widthPixels - dpToPx(84)) / 3;
        for (Uri uri : media) {
            FrameLayout cell = new FrameLayout(this);
            cell.addView(thumbnail(uri, size), new FrameLayout.LayoutParams(size, size));
            if (isVideoByName(uri)) {
                cell.addView(createTextView("\u25b6", 26f, Color.WHITE, Gravity.CENTER), new FrameLayout.LayoutParams(size, size));
                cell.setOnClickListener(new MediaItemClickListener(this, uri, 1));
            } else {
                cell.setOnClickListener(new MediaDialogListener(this, images, images.indexOf(uri)));
            }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.setMargins(0, dpToPx(6), dpToPx(6), 0);
            grid.addView(cell, lp);
        }
        card.addView(grid, createMarginParams(-1, -2, 8, 0));
        column.addView(card);
        LinearLayout actions = buttonRow(button("\u7f16\u8f91", colorCream, new DiaryEntryClickListener(this, entry, 0)),
                button("\u5220\u9664", colorCream, new DiaryEntryClickListener(this, entry, 1)));
        column.addView(actions, createMarginParams(-1, -2, 12, 0));
    }

    private void buildProfile(LinearLayout column, PetSnapshot pet) {
        if (buildEmpty(column, pet)) return;
        buildMemberTabs(column, profileStore.getAll(), pet);
        LinearLayout card = card();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(createAvatarView(pet, dpToPx(64)), new LinearLayout.LayoutParams(dpToPx(64), dpToPx(64)));
        TextView name = createTextView(pet.name, 21f, colorTextDark, Gravity.START);
        name.setTypeface(typeface, Typeface.BOLD);
        name.setPadding(dpToPx(12), 0, 0, 0);
        head.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView edit = createTextView("\u7f16\u8f91", 13f, colorTextDark, Gravity.CENTER);
        edit.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
        edit.setOnClickListener(v -> new MemberDialogTask(this, pet, 3).run());
        head.addView(edit, new LinearLayout.LayoutParams(dpToPx(58), dpToPx(34)));
        card.addView(head);
        String breed = "\u5f02\u5ba0".equals(pet.category) && !TextUtils.isEmpty(pet.customBreed) ? pet.customBreed : pet.breed;
        String[][] rows = {{"\u7c7b\u578b", pet.category}, {"\u54c1\u79cd", breed}, {"\u6027\u522b", pet.gender}, {"\u751f\u65e5", pet.birthday},
                {"\u5230\u5bb6", pet.arrivalDate}, {"\u4f53\u91cd", pet.weight}, {"\u5907\u6ce8", pet.remark}};
        for (String[] row : rows) {
            // A potted plant keeps no remark (its editor clears it), so none is offered
            if ("\u5907\u6ce8".equals(row[0]) && "\u76c6\u683d".equals(pet.category)) continue;
            TextView line = createTextView(row[0] + "    " + (TextUtils.isEmpty(row[1]) ? "\u672a\u586b\u5199" : row[1]), 14f, colorTextDark, Gravity.CENTER_VERTICAL);
            if ("\u4f53\u91cd".equals(row[0])) line.setOnClickListener(v -> new MemberDialogTask(this, pet, 4).run());
            if ("\u5907\u6ce8".equals(row[0])) line.setOnClickListener(v -> showRemarkDialog(pet));
            card.addView(line, createMarginParams(-1, dpToPx(34), 4, 0));
        }
        if (isDeletionPending(pet)) {
            card.addView(createTextView("\u5220\u9664\u5012\u8ba1\u65f6\u8fdb\u884c\u4e2d\uff0c" + formatDateTime(pet.deleteAt) + " \u540e\u6e05\u9664", 12f, Color.rgb(176, 72, 69), Gravity.START), createMarginParams(-1, -2, 8, 0));
        }
        card.setOnClickListener(new PetClickListener(this, pet, 1));
        column.addView(card);

        // Reminders
        LinearLayout reminders = card();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getMetricIcon("reminder", Color.rgb(193, 132, 96)));
        top.addView(icon, new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
        TextView title = createTextView("\u63d0\u9192", 17f, colorTextDark, Gravity.START);
        title.setTypeface(typeface, Typeface.BOLD);
        title.setPadding(dpToPx(8), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = createTextView("\uff0b \u6dfb\u52a0", 13f, colorTextDark, Gravity.CENTER);
        add.setBackground(roundedBackground(colorCream, colorOrange, 2, 14f));
        add.setOnClickListener(new PetClickListener(this, pet, 0));
        top.addView(add, new LinearLayout.LayoutParams(dpToPx(70), dpToPx(34)));
        reminders.addView(top);
        ArrayList<Reminder> list = loadReminders(pet.id);
        if (list.isEmpty()) reminders.addView(createTextView("\u8fd8\u6ca1\u6709\u63d0\u9192", 13f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 10, 0));
        for (Reminder reminder : list) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout info = vertical();
            info.addView(createTextView(reminder.content, 14f, colorTextDark, Gravity.START));
            info.addView(createTextView(describeReminderSchedule(reminder), 11f, colorTextMuted, Gravity.START), createMarginParams(-2, -2, 3, 0));
            row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            boolean finished = reminder.nextDueAt == Long.MAX_VALUE;
            TextView done = createTextView(finished ? "\u2713" : "", 16f, Color.WHITE, Gravity.CENTER);
            done.setBackground(finished ? roundedBackground(Color.rgb(183, 126, 93), Color.rgb(183, 126, 93), 1, 8f) : roundedBackground(colorSurface, Color.rgb(203, 169, 143), 1, 8f));
            done.setEnabled(!finished);
            done.setOnClickListener(new ActionClickListener(this, done, pet, reminder, 1));
            row.addView(done, new LinearLayout.LayoutParams(dpToPx(29), dpToPx(29)));
            reminders.addView(row, createMarginParams(-1, -2, 10, 0));
        }
        column.addView(reminders, createMarginParams(-1, -2, 12, 0));
    }

    private static String formatDateTime(long time) {
        return new SimpleDateFormat("M\u6708d\u65e5 HH:mm", Locale.CHINA).format(new Date(time));
    }

    public final void handleBack() {
        if ("detail".equals(currentPage)) showPage("album");
        else if (!"home".equals(currentPage)) showPage("home");
    }

    public final void handlePetClick(PetSnapshot pet) { openMemberDetail(pet, null); }

    /** The selected member, falling back to the first one; null when there is none. */
    public final PetSnapshot getSelectedMember() {
        ArrayList<PetSnapshot> members = profileStore.getAll();
        for (PetSnapshot member : members) if (member.id.equals(albumId)) return member;
        if (members.isEmpty()) return null;
        albumId = members.get(0).id;
        return members.get(0);
    }

    public final void refreshPet(PetSnapshot pet) {
        albumId = pet.id;
        profileStore.select(pet.id);
    }

    public final void refreshCatalogBadge() { buildNav(); }

    /** Starts what needs consent: the due-reminder check. */
    public final void initialize() {
        mainHandler.post(new MainActivityTask(this, 6));
    }

    public final boolean isPrivacyAccepted() {
        return getSharedPreferences("privacy_consent", MODE_PRIVATE).getInt("accepted_policy_version", 0) >= 20261106;
    }

    // ---- members ----
    public final void showMemberEditor(PetSnapshot member) {
        Dialog dialog = newDialog();
        dialog.setOnDismissListener(new DismissResetListener(this, 1));
        LinearLayout panel = panel(member == null ? "\u6dfb\u52a0\u6210\u5458" : "\u7f16\u8f91\u6863\u6848");
        avatarUri = member == null || TextUtils.isEmpty(member.avatar) ? null : Uri.parse(member.avatar);
        pendingUri = null;
        allowMultiple = pickingCarousel = false;
        ImageView avatar = (ImageView) createAvatarView(member, dpToPx(72));
        avatarView = avatar;
        avatar.setOnClickListener(v -> pickImage());
        LinearLayout avatarRow = new LinearLayout(this);
        avatarRow.setGravity(Gravity.CENTER_VERTICAL);
        avatarRow.addView(avatar, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)));
        TextView avatarHint = createTextView("\u70b9\u51fb\u4e0a\u4f20\u5934\u50cf", 12f, colorTextMuted, Gravity.START);
        avatarHint.setPadding(dpToPx(12), 0, 0, 0);
        avatarRow.addView(avatarHint);
        panel.addView(avatarRow, createMarginParams(-1, -2, 12, 0));
        String[] type = {member == null ? "\u732b" : member.category};
        String[] breed = {member == null ? "" : member.breed};
        String[] birthday = {member == null ? "" : member.birthday};
        String[] arrival = {member == null ? "" : member.arrivalDate};
        EditText name = createInputField(member == null ? "" : member.name, "\u540d\u79f0\uff08\u5fc5\u586b\uff09");
        name.setFilters(new InputFilter[]{new MaxLengthInputFilter(20, name, "\u540d\u79f0\u6700\u591a 20 \u4e2a\u5b57")});
        panel.addView(createLabeledField("\u540d\u79f0", name), createMarginParams(-1, -2, 12, 0));
        LinearLayout datesRow = new LinearLayout(this);
        datesRow.addView(dateField("\u751f\u65e5", birthday), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams arrivalLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        arrivalLp.leftMargin = dpToPx(8);
        datesRow.addView(dateField("\u5230\u5bb6\u65e5\u671f", arrival), arrivalLp);
        EditText note = createInputField(member == null ? "" : member.remark, "\u6027\u683c\u3001\u4e60\u60ef\u2026");
        LinearLayout noteRow = createLabeledField("\u5907\u6ce8", note);
        EditText custom = createInputField(member == null ? "" : member.customBreed, "\u4f8b\u5982\uff1a\u4ed3\u9f20\u3001\u9e66\u9e49");
        LinearLayout exoticRow = createLabeledField("\u5177\u4f53\u7269\u79cd", custom);
        LinearLayout typeRow = new LinearLayout(this);
        ArrayList<TextView> typeButtons = new ArrayList<>();
        for (String label : new String[]{"\u732b", "\u72d7", "\u5f02\u5ba0", "\u76c6\u683d"}) {
            TextView b = createTextView(label, 14f, colorTextDark, Gravity.CENTER);
            typeButtons.add(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(40), 1f);
            lp.rightMargin = dpToPx(6);
            typeRow.addView(b, lp);
        }
        for (TextView b : typeButtons) {
            ActionClickListener2 pick = new ActionClickListener2(this, type, b.getText().toString(), typeButtons, b, datesRow, noteRow, exoticRow);
            b.setOnClickListener(pick);
            if (b.getText().toString().equals(type[0])) pick.onClick(b);
        }
        if (!typeButtons.isEmpty() && typeRow.getChildAt(0).getBackground() == null) typeButtons.get(0).performClick();
        panel.addView(typeRow, createMarginParams(-1, -2, 12, 0));
        LinearLayout breedRow = vertical();
        breedRow.addView(createTextView("\u54c1\u79cd", 12f, colorTextMuted, Gravity.START));
        breedRow.addView(choices(new String[]{"\u7530\u56ed", "\u6df7\u8840", "\u7eaf\u79cd", "\u5176\u4ed6"}, breed), createMarginParams(-1, -2, 5, 0));
        panel.addView(breedRow, createMarginParams(-1, -2, 12, 0));
        panel.addView(exoticRow, createMarginParams(-1, -2, 12, 0));
        panel.addView(datesRow, createMarginParams(-1, -2, 12, 0));
        panel.addView(noteRow, createMarginParams(-1, -2, 12, 0));
        TextView save = button("\u4fdd\u5b58", colorYellow, new MemberSaveClickListener(this, name, member, type, breed, birthday, arrival, note, custom, dialog));
        panel.addView(buttonRow(button("\u53d6\u6d88", colorCream, new DismissClickListener(dialog, 8)), save), createMarginParams(-1, -2, 18, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        showDialogSized(dialog, scroll, 0.9f);
    }
    public final void openProfileEditor(PetSnapshot member) { showMemberEditor(member); }

    /** A labelled date picked into holder[0] (yyyy-MM-dd), with a button that clears it. */
    private LinearLayout dateField(String label, String[] holder) {
        LinearLayout box = vertical();
        LinearLayout head = new LinearLayout(this);
        head.addView(createTextView(label, 12f, colorTextMuted, Gravity.START), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = createTextView(TextUtils.isEmpty(holder[0]) ? "\u672a\u586b\u5199\uff0c\u70b9\u51fb\u9009\u62e9" : formatDisplayDate(holder[0]), 13f, colorTextDark, Gravity.CENTER);
        value.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
        value.setOnClickListener(new ActionClickListener4(this, holder, value, 6));
        TextView clear = createTextView("\u6e05\u9664", 12f, colorTextMuted, Gravity.END);
        clear.setOnClickListener(new MainMenuClickListener(holder, value, 2));
        head.addView(clear);
        box.addView(head);
        box.addView(value, createMarginParams(-1, dpToPx(40), 5, 0));
        return box;
    }

    /** The member's detail dialog: edit, weight, reminders, remark and the deletion countdown. */
    public final void openMemberDetail(PetSnapshot member, Dialog parent) {
        if (parent != null) parent.dismiss();
        PetSnapshot pet = profileStore.findMember(member.id);
        if (pet == null) return;
        Dialog dialog = newDialog();
        LinearLayout panel = panel(pet.name);
        panel.addView(createTextView(describeMember(pet), 13f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 6, 8));
        String[] labels = {"\u7f16\u8f91\u6863\u6848", "\u8bb0\u5f55\u4f53\u91cd", "\u63d0\u9192", "\u5907\u6ce8"};
        for (int i = 0; i < labels.length - ("\u76c6\u683d".equals(pet.category) ? 1 : 0); i++) {
            View.OnClickListener listener = i == 0 ? new MainMenuClickListener(dialog, new MemberDialogTask(this, pet, 3), 3)
                    : i == 1 ? new MainMenuClickListener(dialog, new MemberDialogTask(this, pet, 2), 3)
                    : i == 2 ? new MemberDialogClickListener(this, dialog, pet, 0)
                    : new MainMenuClickListener(dialog, (Runnable) () -> showRemarkDialog(pet), 3);
            TextView row = createTextView(labels[i], 15f, colorTextDark, Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(14), 0, dpToPx(14), 0);
            row.setBackground(roundedBackground(colorCream, colorBorder, 1, 15f));
            row.setOnClickListener(listener);
            panel.addView(row, createMarginParams(-1, dpToPx(48), 8, 0));
        }
        boolean pending = isDeletionPending(pet);
        TextView delete = createTextView(pending ? "\u64a4\u9500\u5220\u9664" : "\u5220\u9664\u6210\u5458", 14f, Color.rgb(176, 72, 69), Gravity.CENTER);
        delete.setBackground(roundedBackground(colorCream, Color.rgb(176, 72, 69), 2, 15f));
        delete.setOnClickListener(new MemberDialogClickListener(this, pet, dialog));
        panel.addView(delete, createMarginParams(-1, dpToPx(46), 14, 0));
        TextView close = createTextView("\u5173\u95ed", 13f, colorTextMuted, Gravity.CENTER);
        close.setOnClickListener(new DismissClickListener(dialog, 9));
        panel.addView(close, createMarginParams(-1, dpToPx(40), 6, 0));
        showDialogSized(dialog, panel, 0.86f);
    }

    private void showRemarkDialog(PetSnapshot pet) {
        Dialog dialog = newDialog();
        LinearLayout panel = panel("\u5907\u6ce8");
        EditText input = createInputField(pet.remark, "\u5199\u70b9\u4ec0\u4e48\u2026");
        input.setMinLines(3);
        input.setGravity(Gravity.TOP | Gravity.START);
        panel.addView(input, createMarginParams(-1, -2, 12, 0));
        panel.addView(buttonRow(button("\u53d6\u6d88", colorCream, new DismissClickListener(dialog, 10)),
                button("\u4fdd\u5b58", colorYellow, new ActionClickListener(this, pet, dialog, input, 7))), createMarginParams(-1, -2, 16, 0));
        showDialogSized(dialog, panel, 0.86f);
    }

    /** Weight in kg with one decimal, picked on a 0-100 kg bar with -/+ steps. */
    public final void showWeightDialog(PetSnapshot pet) {
        Dialog dialog = newDialog();
        LinearLayout panel = panel("\u8bb0\u5f55\u4f53\u91cd");
        int start = (int) Math.round(parseWeight(pet.weight) * 10);
        TextView value = createTextView(String.format(Locale.US, "%.1f kg", start / 10f), 28f, colorTextDark, Gravity.CENTER);
        panel.addView(value, createMarginParams(-1, -2, 14, 8));
        SeekBar bar = new SeekBar(this);
        bar.setMax(1000);
        bar.setProgress(start);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) { value.setText(String.format(Locale.US, "%.1f kg", progress / 10f)); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView minus = button("\u2212", colorCream, new SeekBarStepListener(bar, 0));
        TextView plus = button("\uff0b", colorCream, new SeekBarStepListener(bar, 1));
        row.addView(minus, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(plus, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
        panel.addView(row);
        TextView save = button("\u4fdd\u5b58", colorYellow, v -> {
            PetSnapshot edited = pet.copy();
            edited.weight = String.format(Locale.US, "%.1f kg", bar.getProgress() / 10f);
            profileStore.saveMember(edited);
            queueChange(edited.id, "profile");
            dialog.dismiss();
            showPage(currentPage);
        });
        panel.addView(buttonRow(button("\u53d6\u6d88", colorCream, new DismissClickListener(dialog, 11)), save), createMarginParams(-1, -2, 16, 0));
        showDialogSized(dialog, panel, 0.86f);
    }

    private static double parseWeight(String weight) {
        try {
            return Math.max(0, Math.min(100, Double.parseDouble(weight.replaceAll("[^0-9.]", ""))));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Picks images from the gallery (request 1202); allowMultiple allows several. */
    public final void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        try {
            startActivityForResult(intent, 1202);
        } catch (Exception e) {
            pickingCarousel = false;
            Toast.makeText(this, "\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u56fe\u5e93", Toast.LENGTH_SHORT).show();
        }
    }

    /** Undoes a running deletion countdown. */
    public final void restoreMember(PetSnapshot member) {
        PetSnapshot pet = member.copy();
        pet.deleteAt = 0;
        profileStore.saveMember(pet);
        queueChange(pet.id, "profile");
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarms != null) alarms.cancel(deletionIntent(this, pet.id));
        showPage(currentPage);
        Toast.makeText(this, "\u5df2\u64a4\u9500\u5220\u9664", Toast.LENGTH_SHORT).show();
    }

    /** Sets an alarm at deleteAt that tells MemberDeletionReceiver to delete the member. */
    public final void scheduleMemberDeletion(PetSnapshot member) {
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarms != null) alarms.set(AlarmManager.RTC_WAKEUP, member.deleteAt, deletionIntent(this, member.id));
    }

    private static PendingIntent deletionIntent(Context context, String memberId) {
        Intent intent = new Intent(context, MemberDeletionReceiver.class).putExtra("member_id", memberId);
        return PendingIntent.getBroadcast(context, memberId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** True while the member's deletion countdown runs. */
    public static boolean isDeletionPending(PetSnapshot member) { return member.deleteAt > 0; }

    /** Removes a member with its diary entries, reminders, carousel and image files. */
    public static void deleteMemberData(Context context, String memberId) {
        SyncStore members = new SyncStore(context);
        PetSnapshot pet = members.findMember(memberId);
        if (pet != null) deleteMemberImage(context, pet.avatar);
        MemoryStore entries = new MemoryStore(context);
        ArrayList<DiaryEntry> all = entries.loadEntries();
        for (DiaryEntry entry : all) {
            if (memberId.equals(entry.albumId)) for (Uri uri : uriListFromEntry(entry)) deleteMemberImage(context, uri.toString());
        }
        all.removeIf(entry -> memberId.equals(entry.albumId));
        entries.saveEntries(all);
        for (CarouselItem item : readCarousel(members.prefs, memberId)) deleteMemberImage(context, item.uri.toString());
        members.prefs.edit().remove("reminders_" + memberId).remove("carousel_" + memberId).apply();
        members.deleteMember(memberId);
        if (memberId.equals(members.getSelectedId())) members.select("");
    }

    /** Deletes a file under filesDir/member_images; other uris are left alone. */
    public static void deleteMemberImage(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) return;
        Uri parsed = Uri.parse(uri);
        if (!"file".equals(parsed.getScheme()) || parsed.getPath() == null) return;
        File file = new File(parsed.getPath());
        File root = new File(context.getFilesDir(), "member_images");
        if (file.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator)) file.delete();
    }
    public final void deleteMemberImage(Uri uri) { deleteMemberImage(this, uri.toString()); }

    /**
     * Queues a changed part of a member (profile, reminders, carousel, album:<entry id>) for the next
     * sync push; changes applied from a received package (isDirty) are not sent back.
     */
    public final void queueChange(String memberId, String scope) {
        if (isDirty || shareStore == null || TextUtils.isEmpty(memberId)) return;
        HashSet<String> pending = shareStore.pendingFor(memberId);
        pending.add(scope);
        shareStore.setPending(memberId, pending);
        syncPending();
    }
    public final void queueSync(String memberId, String scope) { queueChange(memberId, scope); }

    // ---- reminders ----
    public final void showReminderDialog(PetSnapshot pet) { showReminderDialog(pet, null); }

    /** The reminder list of a member and the form for a new or edited reminder. */
    public final void showReminderDialog(PetSnapshot pet, Reminder reminder) {
        Dialog dialog = newDialog();
        LinearLayout panel = panel(reminder == null ? pet.name + "\u7684\u63d0\u9192" : "\u7f16\u8f91\u63d0\u9192");
        ArrayList<Reminder> existing = loadReminders(pet.id);
        if (reminder == null) {
            for (Reminder item : existing) {
                TextView row = createTextView(item.content + "  \u00b7  " + describeReminderSchedule(item), 13f, colorTextDark, Gravity.CENTER_VERTICAL);
                row.setPadding(dpToPx(12), 0, dpToPx(12), 0);
                row.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
                row.setOnClickListener(new ActionClickListener(this, dialog, pet, item));
                panel.addView(row, createMarginParams(-1, dpToPx(44), 8, 0));
            }
            if (!existing.isEmpty()) {
                TextView delete = createTextView("\u5220\u9664\u63d0\u9192\u2026", 13f, Color.rgb(176, 72, 69), Gravity.CENTER);
                delete.setOnClickListener(new ActionClickListener(this, existing, dialog, pet, 5));
                panel.addView(delete, createMarginParams(-1, dpToPx(38), 4, 0));
            }
            panel.addView(createTextView("\u65b0\u63d0\u9192", 15f, colorTextDark, Gravity.START), createMarginParams(-1, -2, 12, 0));
        }
        EditText content = createInputField(reminder == null ? "" : reminder.content, "\u4f8b\u5982\uff1a\u9a71\u866b\u3001\u75ab\u82d7\u3001\u6d47\u6c34");
        panel.addView(createLabeledField("\u63d0\u9192\u5185\u5bb9", content), createMarginParams(-1, -2, 10, 0));
        String[] type = {reminder == null ? "interval" : reminder.type};
        String[] date = {reminder != null && "fixed".equals(reminder.type) ? reminder.value : ""};
        LinearLayout intervalRow = vertical();
        EditText days = createInputField(reminder != null && "interval".equals(reminder.type) ? reminder.value : "", "\u95f4\u9694\u5929\u6570");
        days.setInputType(InputType.TYPE_CLASS_NUMBER);
        intervalRow.addView(createLabeledField("\u6bcf\u9694\u51e0\u5929", days));
        LinearLayout fixedRow = vertical();
        TextView dateView = createTextView(TextUtils.isEmpty(date[0]) ? "\u70b9\u51fb\u9009\u62e9\u65e5\u671f" : formatDisplayDate(date[0]), 14f, colorTextDark, Gravity.CENTER);
        dateView.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
        dateView.setOnClickListener(new ActionClickListener4(this, date, dateView, 6));
        fixedRow.addView(dateView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44)));
        ArrayList<TextView> options = new ArrayList<>();
        LinearLayout typeRow = new LinearLayout(this);
        UiTask refresh = new UiTask(this, options, type, intervalRow, fixedRow);
        String[][] kinds = {{"interval", "\u6309\u95f4\u9694"}, {"fixed", "\u56fa\u5b9a\u65e5\u671f"}};
        for (String[] kind : kinds) {
            TextView option = createTextView(kind[1], 13f, colorTextDark, Gravity.CENTER);
            option.setTag(kind[0]);
            option.setOnClickListener(new ActionClickListener4(type, option, refresh, 5));
            options.add(option);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(38), 1f);
            lp.rightMargin = dpToPx(6);
            typeRow.addView(option, lp);
        }
        refresh.run();
        panel.addView(typeRow, createMarginParams(-1, -2, 12, 0));
        panel.addView(intervalRow, createMarginParams(-1, -2, 10, 0));
        panel.addView(fixedRow, createMarginParams(-1, -2, 10, 0));
        TextView save = button("\u4fdd\u5b58\u63d0\u9192", colorYellow, new ActionClickListener2(this, content, type, days, date, reminder, pet, dialog));
        panel.addView(buttonRow(button("\u5173\u95ed", colorCream, new DismissClickListener(dialog, 14)), save), createMarginParams(-1, -2, 16, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        showDialogSized(dialog, scroll, 0.9f);
    }

    /** Prefs member_profiles, key reminders_<memberId>: a JSON array of {id, type, value, content, nextDueAt}. */
    public final ArrayList loadReminders(String memberId) {
        ArrayList<Reminder> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(profileStore.prefs.getString("reminders_" + memberId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Reminder r = new Reminder();
                r.id = o.optString("id");
                r.type = o.optString("type", "interval");
                r.value = o.optString("value");
                r.content = o.optString("content");
                r.nextDueAt = o.optLong("nextDueAt");
                list.add(r);
            }
        } catch (JSONException ignored) {
            // A damaged list reads as empty
        }
        return list;
    }

    public final void saveReminders(String memberId, ArrayList reminders) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : reminders) {
                Reminder r = (Reminder) item;
                array.put(new JSONObject().put("id", r.id).put("type", r.type).put("value", r.value).put("content", r.content).put("nextDueAt", r.nextDueAt));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        profileStore.prefs.edit().putString("reminders_" + memberId, array.toString()).apply();
        queueChange(memberId, "reminders");
    }

    /** The member's unfinished reminders due by the end of today. */
    public final ArrayList<Reminder> dueReminders(PetSnapshot pet) {
        long end = addDaysStart(1, startOfDay(System.currentTimeMillis()));
        ArrayList<Reminder> due = new ArrayList<>();
        for (Object item : loadReminders(pet.id)) {
            Reminder r = (Reminder) item;
            if (r.nextDueAt > 0 && r.nextDueAt != Long.MAX_VALUE && r.nextDueAt < end) due.add(r);
        }
        return due;
    }

    public static String describeReminderSchedule(Reminder reminder) {
        String next = reminder.nextDueAt == Long.MAX_VALUE ? "\u5df2\u5b8c\u6210" : reminder.nextDueAt <= 0 ? ""
                : "\u4e0b\u6b21 " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(reminder.nextDueAt));
        String rule = "fixed".equals(reminder.type) ? formatDisplayDate(reminder.value) : "\u6bcf " + parseNumber(reminder.value) + " \u5929";
        return TextUtils.isEmpty(next) ? rule : rule + " \u00b7 " + next;
    }

    /** First due time of a new or changed rule: the fixed date, or today plus the interval, both at the start of the day. */
    public static long computeNextTime(String type, String value) {
        if ("fixed".equals(type)) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(value).getTime();
            } catch (Exception e) {
                return 0;
            }
        }
        return addInterval(parseRepeatInterval(value), startOfDay(System.currentTimeMillis()));
    }

    /** A missing or past due time counts from the start of today. */
    public static long normalizeDueTime(long dueAt) {
        long today = startOfDay(System.currentTimeMillis());
        return dueAt < today ? today : startOfDay(dueAt);
    }

    public static int parseRepeatInterval(String repeat) { return Math.max(1, parseNumber(repeat)); }

    public static long addInterval(int days, long base) { return addDaysStart(days, base); }

    public static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The start of the day that lies days after dayStart (calendar days, so DST is safe). */
    public static long addDaysStart(int days, long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(dayStart));
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    /** The leading digits of s as a number; 0 when there are none. */
    public static int parseNumber(String s) {
        String digits = s == null ? "" : s.trim().replaceAll("^(\\d{1,6}).*$", "$1");
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- diary and media ----
    /** The memory editor; dateOrKind is the entry's date when editing, "album" for a new one. */
    public final void showMemoryEditor(String dateOrKind, DiaryEntry entry) {
        PetSnapshot pet = getSelectedMember();
        if (pet == null) {
            showMemberEditor(null);
            return;
        }
        Dialog dialog = newDialog();
        dialog.setOnDismissListener(new DismissResetListener(this, 2));
        selectedMedia.clear();
        if (entry != null) selectedMedia.addAll(uriListFromEntry(entry));
        pendingUri = selectedMedia.isEmpty() ? null : selectedMedia.get(0);
        LinearLayout panel = panel(entry == null ? "\u5199\u7ed9" + pet.name + "\u7684\u7eaa\u5ff5" : "\u7f16\u8f91\u7eaa\u5ff5");
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(timeFormat.parse(entry != null ? entry.date : dateOrKind));
        } catch (Exception ignored) {
            // A new entry starts on today
        }
        TextView dateView = createTextView(timeFormat.format(date.getTime()), 14f, colorTextDark, Gravity.CENTER);
        dateView.setBackground(roundedBackground(colorCream, colorBorder, 1, 14f));
        dateView.setOnClickListener(new DatePickerClickListener(this, date, dateView, 0));
        panel.addView(dateView, createMarginParams(-1, dpToPx(42), 12, 0));
        EditText title = createInputField(entry == null ? "" : entry.title, "\u6807\u9898");
        panel.addView(title, createMarginParams(-1, -2, 10, 0));
        EditText content = createInputField(entry == null ? "" : entry.content, "\u8bb0\u4e0b\u8fd9\u4e00\u523b\u2026");
        content.setMinLines(4);
        content.setGravity(Gravity.TOP | Gravity.START);
        panel.addView(content, createMarginParams(-1, -2, 10, 0));
        emptyHintView = createTextView(mediaSummaryText(), 12f, colorTextMuted, Gravity.START);
        panel.addView(emptyHintView, createMarginParams(-1, -2, 10, 0));
        mediaGrid = new LinearLayout(this);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(mediaGrid);
        panel.addView(strip, createMarginParams(-1, -2, 6, 0));
        rebuildMediaGrid();
        panel.addView(button("\uff0b \u7167\u7247/\u89c6\u9891", colorCream, new ClickDispatcher(this, 10)), createMarginParams(-1, dpToPx(46), 10, 0));
        String kind = entry != null ? entry.kind : "album";
        TextView save = button("\u4fdd\u5b58", colorYellow, new EntryClickListener(this, title, entry, kind, date, content, dialog));
        panel.addView(buttonRow(button("\u53d6\u6d88", colorCream, new DismissClickListener(dialog, 15)), save), createMarginParams(-1, -2, 16, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        showDialogSized(dialog, scroll, 0.92f);
    }

    /** Fills the free carousel places with copies of random photos from the selected member's memories, then opens their crop editor. */
    public final void showRandomMemory() {
        PetSnapshot pet = getSelectedMember();
        ArrayList<Uri> photos = new ArrayList<>();
        if (pet != null) for (DiaryEntry e : entryStore.findEntriesByAlbum(pet.id)) for (Uri uri : uriListFromEntry(e)) if (!isVideoByName(uri)) photos.add(uri);
        int free = pet == null ? 0 : 5 - loadCarousel(pet.id).size();
        if (photos.isEmpty() || free <= 0) {
            Toast.makeText(this, photos.isEmpty() ? "\u7eaa\u5ff5\u76f8\u518c\u91cc\u8fd8\u6ca1\u6709\u7167\u7247" : "\u8f6e\u64ad\u56fe\u6700\u591a 5 \u5f20", Toast.LENGTH_SHORT).show();
            return;
        }
        Collections.shuffle(photos);
        ArrayList<Uri> picked = new ArrayList<>(photos.subList(0, Math.min(free, photos.size())));
        executor.execute(new MediaImportTask(this, false, true, picked.size(), picked, pet.id));
    }

    /** The media picker: photos and videos together (request 1201) or photos only. */
    public final void showMediaPicker() {
        Dialog dialog = newDialog();
        LinearLayout panel = panel("\u6dfb\u52a0\u7167\u7247\u6216\u89c6\u9891");
        panel.addView(createNoteText("\u5355\u4e2a\u89c6\u9891\u4e0d\u8d85\u8fc7 120MB\uff0c\u4e00\u7bc7\u7eaa\u5ff5\u5408\u8ba1\u4e0d\u8d85\u8fc7 200MB", 12, Gravity.START), createMarginParams(-1, -2, 6, 0));
        panel.addView(button("\u4ece\u76f8\u518c\u9009\u62e9\u7167\u7247\u548c\u89c6\u9891", colorYellow, new PhotoPickClickListener(this, dialog, true, 1)), createMarginParams(-1, dpToPx(48), 14, 0));
        panel.addView(button("\u53ea\u9009\u7167\u7247", colorCream, new PhotoPickClickListener(this, dialog, false, 1)), createMarginParams(-1, dpToPx(48), 8, 0));
        if (!selectedMedia.isEmpty()) panel.addView(button("\u6e05\u7a7a\u5df2\u9009", colorCream, new ActionClickListener5(this, dialog, 1)), createMarginParams(-1, dpToPx(48), 8, 0));
        TextView cancel = createTextView("\u53d6\u6d88", 13f, colorTextMuted, Gravity.CENTER);
        cancel.setOnClickListener(new DismissClickListener(dialog, 16));
        panel.addView(cancel, createMarginParams(-1, dpToPx(40), 6, 0));
        showDialogSized(dialog, panel, 0.86f);
    }

    public final void rebuildMediaGrid() {
        if (mediaGrid == null) return;
        mediaGrid.removeAllViews();
        int size = dpToPx(70);
        for (Uri uri : selectedMedia) {
            FrameLayout cell = new FrameLayout(this);
            cell.addView(thumbnail(uri, size), new FrameLayout.LayoutParams(size, size));
            TextView remove = createTextView("\u00d7", 14f, Color.WHITE, Gravity.CENTER);
            remove.setBackground(roundedBackground(Color.argb(150, 44, 41, 39), 0, 0, 10f));
            remove.setOnClickListener(new MediaItemClickListener(this, uri, 0));
            cell.addView(remove, new FrameLayout.LayoutParams(dpToPx(22), dpToPx(22), Gravity.TOP | Gravity.END));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = dpToPx(6);
            mediaGrid.addView(cell, lp);
        }
    }

    /** After an import: shows the new avatar, or the memory editor's media. */
    public final void refreshCover() {
        if (avatarView != null && mediaGrid == null && pendingUri != null) {
            avatarUri = pendingUri;
            loadImage(avatarView, pendingUri, dpToPx(72));
        }
        rebuildMediaGrid();
    }

    public final String emptyHintText() {
        if (selectedMedia.isEmpty()) return "\u8fd8\u6ca1\u6709\u6dfb\u52a0\u7167\u7247\u6216\u89c6\u9891";
        int videos = 0;
        for (Uri uri : selectedMedia) if (isVideoByName(uri)) videos++;
        return "\u5df2\u9009 " + (selectedMedia.size() - videos) + " \u5f20\u7167\u7247\u3001" + videos + " \u4e2a\u89c6\u9891";
    }
    public final String getEmptyHintText() { return emptyHintText(); }
    public final String mediaSummaryText() { return emptyHintText(); }

    /** Length of a file uri's file; -1 for others. */
    public static long fileLengthOf(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return -1;
        File file = new File(uri.getPath());
        return file.isFile() ? file.length() : -1;
    }

    public final boolean isVideoUri(Uri uri) {
        String type = getContentResolver().getType(uri);
        return type != null ? type.startsWith("video/") : isVideoByName(uri);
    }

    /** Copied media are named video_... or image_...; other uris are judged by their extension. */
    public static boolean isVideoByName(Uri uri) {
        String name = uri == null ? null : uri.getLastPathSegment();
        if (name == null) return false;
        name = name.toLowerCase(Locale.ROOT);
        return name.startsWith("video_") || name.matches(".*\\.(mp4|3gp|webm|mkv|mov|m4v)$");
    }

    public static String joinUris(ArrayList<Uri> uris) {
        return TextUtils.join("\n", uris);
    }

    public static ArrayList<Uri> uriListFromEntry(DiaryEntry entry) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String s : entry.mediaUris.split("\n")) if (!TextUtils.isEmpty(s.trim())) uris.add(Uri.parse(s.trim()));
        return uris;
    }

    /** The entry's media plus the received ones it lacks. */
    public static ArrayList<Uri> mergeUris(DiaryEntry entry, ArrayList<Uri> uris) {
        ArrayList<Uri> merged = entry == null ? new ArrayList<>() : uriListFromEntry(entry);
        for (Uri uri : uris) if (!merged.contains(uri)) merged.add(uri);
        return merged;
    }

    /** The media of a received package whose keys start with prefix, in their numbered order. */
    public final ArrayList<Uri> uriListFor(HashMap<String, Uri> media, String prefix) {
        ArrayList<Map.Entry<String, Uri>> found = new ArrayList<>();
        for (Map.Entry<String, Uri> e : media.entrySet()) if (e.getKey().startsWith(prefix)) found.add(e);
        Collections.sort(found, new KeyNumberComparator(this));
        ArrayList<Uri> uris = new ArrayList<>();
        for (Map.Entry<String, Uri> e : found) uris.add(e.getValue());
        return uris;
    }

    /** Moves a received package's media files into dir; media is [{key, file}], files maps the file names to the unpacked files. */
    public static HashMap<String, Uri> importMediaBackup(JSONArray media, HashMap<String, File> files, File dir) {
        HashMap<String, Uri> uris = new HashMap<>();
        if (media == null) return uris;
        for (int i = 0; i < media.length(); i++) {
            JSONObject item = media.optJSONObject(i);
            File source = item == null ? null : files.get(item.optString("file"));
            if (source == null || !source.isFile()) continue;
            String name = source.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            File target = new File(dir, (isVideoByName(Uri.fromFile(source)) ? "video_" : "image_") + i + "_" + name);
            if (source.renameTo(target)) uris.put(item.optString("key"), Uri.fromFile(target));
        }
        return uris;
    }

    /** Deletes file (a directory recursively) if it lies inside root. */
    public static void deleteRecursivelyWithin(File file, File root) {
        if (file == null || !file.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator)) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursivelyWithin(child, root);
        file.delete();
    }

    /** A bitmap of an image or a video frame, scaled so that its longer edge is about maxEdge. */
    public final Bitmap decodeBitmap(Uri uri, int maxEdge) {
        try {
            if (isVideoByName(uri)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this, uri);
                    Bitmap frame = retriever.getFrameAtTime(0);
                    return frame == null ? null : scale(frame, maxEdge);
                } finally {
                    retriever.release();
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxEdge) options.inSampleSize *= 2;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxEdge) {
        float factor = Math.min(1f, maxEdge / (float) Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight())));
        return factor >= 1f ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)), Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    public final Bitmap loadThumbnail(Uri uri, int maxEdge) { return decodeBitmap(uri, maxEdge); }

    /** Shows uri in view from bitmapCache, or loads it in the background; the view's tag guards against reuse. */
    public final void loadImage(ImageView view, Uri uri, int maxEdge) {
        String key = uri + "@" + maxEdge;
        view.setTag(uri);
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) view.setImageBitmap(cached);
        else executor.execute(new ImageLoadTask(this, uri, maxEdge, key, view));
    }

    /** Shows uris[index] in views[index] (through bitmapCache), then goes on with the next one. */
    public final void loadNextBatch(String key, ArrayList uris, ArrayList views, int index) {
        if (index >= uris.size() || isDestroyed()) return;
        Uri uri = (Uri) uris.get(index);
        String cacheKey = uri + "@" + dpToPx(74);
        if (bitmapCache.get(cacheKey) == null) new UiUpdateTask(this, uri, dpToPx(74), cacheKey).run();
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap != null) runOnUiThread(new TaskRunnable2(views.get(index), uri, bitmap, 4));
        executor.execute(new ImageLoadTask(this, key, uris, views, index));
    }

    // ---- carousel ----
    /** Prefs member_profiles, key carousel_<memberId>: a JSON array of {uri, rotation, zoom, offsetX, offsetY}. */
    public final ArrayList loadCarousel(String memberId) { return readCarousel(profileStore.prefs, memberId); }

    static ArrayList<CarouselItem> readCarousel(SharedPreferences prefs, String memberId) {
        ArrayList<CarouselItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("carousel_" + memberId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CarouselItem item = new CarouselItem(Uri.parse(o.getString("uri")));
                item.rotation = (float) o.optDouble("rotation", 0);
                item.zoom = (float) o.optDouble("zoom", 1);
                item.offsetX = (float) o.optDouble("offsetX", 0);
                item.offsetY = (float) o.optDouble("offsetY", 0);
                items.add(item);
            }
        } catch (JSONException ignored) {
            // A damaged list reads as empty
        }
        return items;
    }

    public final void saveCarousel(String memberId, ArrayList items) {
        JSONArray array = new JSONArray();
        try {
            for (Object o : items) {
                CarouselItem item = (CarouselItem) o;
                array.put(new JSONObject().put("uri", item.uri.toString()).put("rotation", item.rotation).put("zoom", item.zoom)
                        .put("offsetX", item.offsetX).put("offsetY", item.offsetY));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        profileStore.prefs.edit().putString("carousel_" + memberId, array.toString()).apply();
        queueChange(memberId, "carousel");
    }

    /** Shows a carousel image with its crop, from bitmapCache or loaded in the background. */
    public final void loadCarouselImage(ImageView view, CarouselItem item, int sizePx) {
        String key = item.uri + "@" + sizePx;
        view.setTag(key);
        Bitmap cached = bitmapCache.get(key);
        if (cached != null) new ImageApplyTask(this, view, key, cached, item, 1).run();
        else executor.execute(new BackgroundTask2(this, item, sizePx, key, view, key));
    }

    /** The crop editor for edits.get(index); saving goes on to the next one, then back home. */
    public final void showCarouselItem(String memberId, ArrayList items, ArrayList edits, int index) {
        if (index >= edits.size()) {
            showPage("home");
            return;
        }
        CarouselItem item = (CarouselItem) edits.get(index);
        Dialog dialog = newDialog();
        dialog.setCancelable(false);
        LinearLayout panel = panel("\u8c03\u6574\u5c55\u793a\u8303\u56f4" + (edits.size() > 1 ? "\uff08" + (index + 1) + " / " + edits.size() + "\uff09" : ""));
        TextView status = createTextView("\u6b63\u5728\u8f7d\u5165\u56fe\u7247\u2026", 12f, colorTextMuted, Gravity.START);
        panel.addView(status, createMarginParams(-1, -2, 6, 0));
        CropView crop = new CropView(this, item);
        panel.addView(crop, createMarginParams(-1, dpToPx(200), 10, 0));
        TextView angle = createTextView("\u5f53\u524d\u89d2\u5ea6\uff1a" + Math.round(item.rotation > 180 ? item.rotation - 360 : item.rotation) + "\u00b0", 12f, colorTextMuted, Gravity.START);
        SeekBar bar = new SeekBar(this);
        bar.setMax(360);
        bar.setProgress(Math.round(item.rotation > 180 ? item.rotation - 180 : item.rotation + 180));
        bar.setOnSeekBarChangeListener(new AngleSeekListener(crop, angle));
        panel.addView(angle, createMarginParams(-1, -2, 10, 0));
        panel.addView(bar, createMarginParams(-1, -2, 4, 0));
        TextView reset = createTextView("\u91cd\u7f6e", 13f, colorTextDark, Gravity.CENTER);
        reset.setOnClickListener(new ActionClickListener4(crop, bar, angle, 7));
        panel.addView(reset, createMarginParams(-1, dpToPx(36), 4, 0));
        TextView cancel = button("\u53d6\u6d88", colorCream, v -> {
            // Images picked for this edit that were never saved are removed again
            ArrayList stored = loadCarousel(memberId);
            for (int i = index; i < edits.size(); i++) {
                CarouselItem e = (CarouselItem) edits.get(i);
                boolean kept = false;
                for (Object s : stored) kept |= ((CarouselItem) s).uri.equals(e.uri);
                if (!kept) deleteMemberImage(this, e.uri.toString());
            }
            dialog.dismiss();
            showPage("home");
        });
        TextView save = button(index + 1 < edits.size() ? "\u4e0b\u4e00\u5f20" : "\u4fdd\u5b58", colorYellow, v -> {
            saveCarousel(memberId, items);
            for (String key : bitmapCache.snapshot().keySet()) if (key.startsWith(item.uri + "@")) bitmapCache.remove(key);
            dialog.dismiss();
            showCarouselItem(memberId, items, edits, index + 1);
        });
        panel.addView(buttonRow(cancel, save), createMarginParams(-1, -2, 14, 0));
        showDialogSized(dialog, panel, 0.92f);
        executor.execute(new BackgroundTask2(this, item, dpToPx(600), dialog, status, crop));
    }

    /** Lists the selected member's carousel images: drag to reorder (after a long press), crop or delete each. */
    public final void showEditCarouselDialog() {
        PetSnapshot pet = getSelectedMember();
        if (pet == null) return;
        ArrayList items = loadCarousel(pet.id);
        Dialog dialog = newDialog();
        dialog.setOnDismissListener(d -> showPage(currentPage));
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = panel("\u7f16\u8f91\u8f6e\u64ad\u56fe");
        panel.addView(createTextView("\u957f\u6309\u540e\u4e0a\u4e0b\u62d6\u52a8\u53ef\u8c03\u6574\u987a\u5e8f", 11f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 5, 6));
        ArrayList<LinearLayout> cards = new ArrayList<>();
        float[] startY = new float[1];
        int[] dragState = {-1};
        int thumb = dpToPx(64);
        for (int i = 0; i < items.size(); i++) {
            CarouselItem item = (CarouselItem) items.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            card.setBackground(roundedBackground(colorCream, colorBorder, 1, 15f));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadCarouselImage(image, item, thumb);
            card.addView(image, new LinearLayout.LayoutParams(thumb, thumb));
            LinearLayout info = vertical();
            info.setPadding(dpToPx(10), 0, 0, 0);
            info.addView(createTextView("\u7b2c " + (i + 1) + " \u5f20", 14f, colorTextDark, Gravity.START));
            LinearLayout actions = new LinearLayout(this);
            TextView cropButton = createTextView("\u88c1\u526a", 13f, colorBlueDark, Gravity.CENTER);
            cropButton.setOnClickListener(v -> {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                ArrayList one = new ArrayList();
                one.add(item);
                showCarouselItem(pet.id, items, one, 0);
            });
            TextView delete = createTextView("\u5220\u9664", 13f, Color.rgb(176, 72, 69), Gravity.CENTER);
            delete.setOnClickListener(v -> {
                items.remove(item);
                saveCarousel(pet.id, items);
                ArrayList removed = new ArrayList();
                removed.add(item);
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                mainHandler.post(new MultiTaskRunnable(this, removed, 5));
            });
            actions.addView(cropButton, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(32)));
            actions.addView(delete, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(32)));
            info.addView(actions);
            card.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            card.setOnLongClickListener(v -> {
                dragState[0] = cards.indexOf(card);
                card.setAlpha(0.8f);
                card.setElevation(dpToPx(6));
                scroll.requestDisallowInterceptTouchEvent(true);
                return true;
            });
            card.setOnTouchListener(new DragReorderListener(this, startY, cards, card, dragState, scroll, items, pet, panel));
            cards.add(card);
            panel.addView(card, createMarginParams(-1, -2, 8, 0));
        }
        TextView close = createTextView("\u5b8c\u6210", 14f, colorTextDark, Gravity.CENTER);
        close.setOnClickListener(new DismissClickListener(dialog, 19));
        panel.addView(close, createMarginParams(-1, dpToPx(44), 10, 0));
        scroll.addView(panel);
        showDialogSized(dialog, scroll, 0.9f);
    }

    // ---- account, sharing, sync, payment, update and announcements ----

    /** The login or register screen over the whole window; the diary comes back after login or "返回". */
    public final void showAuthScreen(boolean register) {
        if (mainRoot == null) mainRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(colorCream);
        LinearLayout page = vertical();
        page.setPadding(dpToPx(24), dpToPx(54), dpToPx(24), dpToPx(30));
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView head = createTextView(register ? "\u6ce8\u518c\u8d26\u53f7" : "\u767b\u5f55\u732b\u72d7\u76c6\u65e5\u8bb0", 25f, colorTextDark, Gravity.CENTER);
        head.setTypeface(typeface, Typeface.BOLD);
        page.addView(head);
        LinearLayout form = card();
        EditText nickname = createInputField("", "\u6700\u591a 16 \u4e2a\u5b57");
        EditText account = createInputField("", "1 \u81f3 25 \u4f4d\u6570\u5b57\u6216\u5b57\u6bcd");
        EditText password = createInputField("", register ? "8 \u81f3 72 \u4f4d" : "\u8bf7\u8f93\u5165\u5bc6\u7801");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText email = createInputField("", "\u7528\u4e8e\u627e\u56de\u5bc6\u7801");
        if (register) form.addView(createLabeledField("\u6635\u79f0", nickname));
        form.addView(createLabeledField("\u8d26\u53f7", account));
        form.addView(createLabeledField("\u5bc6\u7801", password));
        if (register) form.addView(createLabeledField("\u5bc6\u4fdd\u90ae\u7bb1", email));
        TextView toggle = createTextView(register ? "\u5df2\u6709\u8d26\u53f7\uff1f\u53bb\u767b\u5f55" : "\u8fd8\u6ca1\u6709\u8d26\u53f7\uff1f\u53bb\u6ce8\u518c", 12f, colorBlueDark, Gravity.CENTER);
        toggle.setOnClickListener(new ToggleClickListener(this, register));
        TextView submit = button(register ? "\u6ce8\u518c\u5e76\u8fdb\u5165\u65e5\u8bb0" : "\u767b\u5f55", colorYellow, null);
        submit.setOnClickListener(v -> {
            submit.setEnabled(false);
            toggle.setEnabled(false);
            submit.setText("\u8bf7\u7a0d\u5019\u2026");
            executor.execute(new AuthTask(this, register, nickname.getText().toString(), account.getText().toString(),
                    password.getText().toString(), email.getText().toString(), submit, toggle));
        });
        form.addView(submit, createMarginParams(-1, dpToPx(50), 18, 0));
        form.addView(toggle, createMarginParams(-1, dpToPx(40), 6, 0));
        if (!register) {
            TextView forgot = createTextView("\u5fd8\u8bb0\u5bc6\u7801", 12f, colorTextMuted, Gravity.CENTER);
            forgot.setOnClickListener(new ClickDispatcher(this, 5));
            form.addView(forgot, createMarginParams(-1, dpToPx(36), 0, 0));
        }
        page.addView(form, createMarginParams(-1, -2, 24, 0));
        TextView back = createTextView("\u8fd4\u56de\u65e5\u8bb0", 12f, colorTextMuted, Gravity.CENTER);
        back.setOnClickListener(v -> onLoginSuccess());
        page.addView(back, createMarginParams(-1, dpToPx(40), 10, 0));
        InsetFrameLayout screen = new InsetFrameLayout(this);
        screen.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(screen);
    }

    /** Puts the diary back in place of the auth screen. */
    public final void onLoginSuccess() {
        if (mainRoot != null) {
            setContentView(mainRoot);
            mainRoot = null;
        }
        updateAccountState(session.isLoggedIn());
    }

    public final void onPasswordReset() {
        onLoginSuccess();
    }

    /** After login: the share list, the live connection for received sync parts, and the queued pushes. */
    public final void fetchRemoteData(boolean force) {
        if (session == null || !session.isLoggedIn()) return;
        apiClient.listExecutor.execute(new TaskRunnable2(apiClient, session.getToken(), new ActivityPoster(this, force), 6));
        if (liveConnection == null || !liveConnection.active) {
            liveConnection = new LiveConnection(this);
            Thread thread = new Thread(liveConnection, "sync-live");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public final void refreshAccountViews() {
        showPage(currentPage);
    }

    /** Periodic sync runs while logged in and stops at logout. */
    public final void updateAccountState(boolean loggedIn) {
        if (loggedIn) {
            mainHandler.removeCallbacks(syncTicker);
            mainHandler.postDelayed(syncTicker, 60000);
        } else {
            stopBackgroundTasks();
        }
        showPage(currentPage);
    }

    /** The account dialog: the account, the nickname, logout and deleting the cloud account. */
    public final void openSettings() {
        if (session == null || !session.isLoggedIn()) {
            showAuthScreen(false);
            return;
        }
        Dialog dialog = newDialog();
        LinearLayout box = panel("\u767b\u5f55\u4fe1\u606f");
        SharedPreferences prefs = session.prefs;
        box.addView(createTextView(displayNameWithPhone("\u8d26\u53f7", prefs.getString("remote_phone_v1", "")) + "\n\u6635\u79f0\uff1a"
                + prefs.getString("remote_nickname_v1", "\u732b\u72d7\u76c6\u7528\u6237") + "\n\u5bc6\u4fdd\u90ae\u7bb1\uff1a" + prefs.getString("remote_email_v1", ""),
                13f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 10, 0));
        box.addView(button("\u4fee\u6539\u6635\u79f0", colorCream, new ActionClickListener5(this, dialog, 3)), createMarginParams(-1, dpToPx(46), 14, 0));
        box.addView(button("\u9000\u51fa\u767b\u5f55", colorCream, new ActionClickListener5(this, dialog, 5)), createMarginParams(-1, dpToPx(46), 8, 0));
        box.addView(button("\u6c38\u4e45\u5220\u9664\u4e91\u7aef\u8d26\u53f7", colorCream, new ActionClickListener5(this, dialog, 4)), createMarginParams(-1, dpToPx(46), 8, 0));
        showDialogSized(dialog, box, 0.88f);
    }

    /** Logout: sync stops, the refresh token is revoked in the background and the session is forgotten. */
    public final void stopSyncAndDismiss(Dialog dialog) {
        dialog.dismiss();
        stopBackgroundTasks();
        executor.execute(new MultiTaskRunnable(session, session.refreshToken, 11));
        session.clearSession();
        Toast.makeText(this, "\u5df2\u9000\u51fa\u767b\u5f55", Toast.LENGTH_SHORT).show();
        showAuthScreen(false);
    }

    /** Stops the live connection, the periodic sync and the payment polling. */
    public final void stopBackgroundTasks() {
        if (liveConnection != null) {
            liveConnection.active = false;
            if (liveConnection.connection != null) liveConnection.connection.disconnect();
            liveConnection = null;
        }
        mainHandler.removeCallbacks(syncTicker);
        if (refreshTask != null) mainHandler.removeCallbacks(refreshTask);
    }

    public final void showNicknameDialog(Dialog parent, boolean openProfile) {
        Dialog dialog = newDialog();
        LinearLayout box = panel("\u4fee\u6539\u6635\u79f0");
        EditText input = createInputField(session.prefs.getString("remote_nickname_v1", ""), "\u6700\u591a 16 \u4e2a\u5b57");
        box.addView(createLabeledField("\u6635\u79f0", input), createMarginParams(-1, -2, 12, 0));
        TextView save = button("\u4fdd\u5b58\u6635\u79f0", colorYellow, null);
        save.setOnClickListener(new NicknameSaveClickListener(this, input, save, dialog, parent, openProfile));
        // Cancelled before a profile visit, the profile still opens
        if (openProfile) dialog.setOnCancelListener(new ProfileRedirectCancelListener(this));
        box.addView(save, createMarginParams(-1, dpToPx(48), 15, 0));
        showDialogSized(dialog, box, 0.88f);
    }

    /** Step 1 of password recovery: the account whose recovery e-mail gets the code. */
    public final void showRecoverPasswordDialog() {
        Dialog dialog = newDialog();
        LinearLayout box = createResetPasswordView(dialog, 1);
        box.addView(createTextView("\u8bf7\u8f93\u5165\u8d26\u53f7\uff0c\u9a8c\u8bc1\u7801\u5c06\u53d1\u9001\u81f3\u8be5\u8d26\u53f7\u7ed1\u5b9a\u7684\u5bc6\u4fdd\u90ae\u7bb1\u3002", 12f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 10, 0));
        EditText input = createInputField("", "1 \u81f3 25 \u4f4d\u6570\u5b57\u6216\u5b57\u6bcd");
        box.addView(createLabeledField("\u8d26\u53f7", input), createMarginParams(-1, -2, 12, 0));
        TextView send = button("\u53d1\u9001\u9a8c\u8bc1\u7801", colorYellow, null);
        send.setOnClickListener(new ActionClickListener(this, input, dialog, send, 6));
        box.addView(send, createMarginParams(-1, dpToPx(48), 15, 0));
        box.addView(createFooterText(), createMarginParams(-1, -2, 11, 0));
        showDialogSized(dialog, box, 0.9f);
    }

    /** The panel of a password-recovery step, with its step number and a close link. */
    public final LinearLayout createResetPasswordView(Dialog dialog, int step) {
        LinearLayout box = panel("\u627e\u56de\u5bc6\u7801");
        TextView close = createTextView("\u7b2c " + step + " / 3 \u6b65 \u00b7 \u5173\u95ed", 11f, colorTextMuted, Gravity.END);
        close.setOnClickListener(new DismissClickListener(dialog, 20));
        box.addView(close, createMarginParams(-1, dpToPx(28), 2, 0));
        return box;
    }

    public final TextView createFooterText() {
        return createTextView("\u6536\u4e0d\u5230\u90ae\u4ef6\u65f6\uff0c\u8bf7\u68c0\u67e5\u5783\u573e\u90ae\u4ef6\u7bb1", 10f, colorTextMuted, Gravity.CENTER);
    }

    /** 60 s before the code can be sent again; stops when the dialog closes. */
    public final void startResendCountdown(TextView view, Dialog dialog) {
        int[] left = {60};
        view.setEnabled(false);
        view.setText("60\u79d2\u540e\u53ef\u91cd\u65b0\u53d1\u9001");
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dialog.isShowing()) return;
                if (--left[0] > 0) {
                    view.setText(left[0] + "\u79d2\u540e\u53ef\u91cd\u65b0\u53d1\u9001");
                    view.postDelayed(this, 1000);
                } else {
                    view.setEnabled(true);
                    view.setText("\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801");
                }
            }
        }, 1000);
    }

    /** After consent: the account objects, the update and announcement checks, and sync every minute while logged in. */
    public final void startPeriodicSync() {
        boolean starting = session == null;
        if (starting) {
            session = new AccountApi(this);
            apiClient = new ApiClient(this);
            shareStore = new SyncStore(getSharedPreferences("member_shares", MODE_PRIVATE), 3);
            refreshTask = new MainActivityTask(this, 5);
            // The shop catalogue refreshes in the background; new products mark the mall tab
            ShopCatalog.enqueueRefresh(this, new MainActivityTask(this, 9));
            // Network checks run off the diary's own executor; the update check goes first, so
            // that the automatic announcement waits for the update dialog
            SharedPreferences required = getSharedPreferences("app_update", MODE_PRIVATE);
            if (required.getInt("required_version_code", 0) > getVersionCode()) {
                // A forced update found before blocks use at once, also without the server
                ResultHolder stored = new ResultHolder();
                stored.success = true;
                stored.code = required.getInt("required_version_code", 0);
                stored.message = required.getString("required_version_name", "");
                stored.cursor = required.getString("required_download_url", "");
                stored.nextCursor = required.getString("required_apk_sha256", "");
                Collections.addAll(stored.items, TextUtils.split(required.getString("required_release_notes", ""), "\u001F"));
                showUpdateDialog(stored);
            } else {
                checkingUpdate = true;
                apiClient.executor.execute(() -> {
                    new MainActivityTask(this, 7).run();
                    new AnnouncementFetcher(this, false).run();
                });
            }
        }
        mainHandler.removeCallbacks(syncTicker);
        if (session.isLoggedIn()) {
            // The session is refreshed at start and shortly before the access token expires; a
            // refused refresh logs out
            if (starting || session.prefs.getLong("remote_access_expires_at_v1", 0L) - System.currentTimeMillis() < 120000L) {
                apiClient.executor.execute(new MainActivityTask(this, 4));
            }
            fetchRemoteData(false);
            mainHandler.postDelayed(syncTicker, 60000);
        }
    }


    /** The share dialog: entitlement and invite button, the shares and invitations, each with its sync state. */
    public final void showShareDialog() {
        if (session == null || !session.isLoggedIn()) {
            Toast.makeText(this, "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4f7f\u7528\u5171\u4eab\u529f\u80fd", Toast.LENGTH_SHORT).show();
            showAuthScreen(false);
            return;
        }
        if (shareDialog != null) shareDialog.dismiss();
        Dialog dialog = shareDialog = newDialog();
        LinearLayout box = panel("\u5171\u4eab\u4e0e\u540c\u6b65");
        TextView status = createTextView("\u5171\u4eab\u529f\u80fd\uff08\u6b63\u5728\u67e5\u8be2\u2026\uff09", 12f, colorTextMuted, Gravity.START);
        box.addView(status, createMarginParams(-1, -2, 6, 0));
        // TrialStatusUpdater lays the free and the paid unlock side by side in this row
        LinearLayout actions = new LinearLayout(this);
        TextView invite = button("\u6b63\u5728\u67e5\u8be2\u5171\u4eab\u6743\u9650\u2026", colorYellow, v -> showInviteDialog());
        invite.setEnabled(false);
        actions.addView(invite, new LinearLayout.LayoutParams(-1, dpToPx(47)));
        box.addView(actions, createMarginParams(-1, -2, 12, 0));
        shareList = vertical();
        box.addView(shareList, createMarginParams(-1, -2, 12, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        ShareStatusPoller poller = new ShareStatusPoller(this, dialog, actions, invite, status, "\u5171\u4eab\u529f\u80fd");
        dialog.setOnDismissListener(new DialogDismissListener(this, poller, 3));
        showDialogSized(dialog, scroll, 0.9f);
        renderShares(true);
        poller.run();
        fetchRemoteData(true);
    }

    /** Rebuilds the share rows when the share dialog shows, then pushes what is due. */
    public final void renderShares(boolean refresh) {
        if (refresh && shareDialog != null && shareDialog.isShowing()) {
            shareList.removeAllViews();
            shareStatusViews.clear();
            shareProgressBars.clear();
            ArrayList<ShareInvite> shares = shareStore.loadShares();
            if (shares.isEmpty()) shareList.addView(createTextView("\u8fd8\u6ca1\u6709\u5171\u4eab\u6210\u5458", 12f, colorTextMuted, Gravity.CENTER));
            for (ShareInvite share : shares) {
                boolean invitation = share.incoming && !"active".equals(share.status);
                LinearLayout row = card();
                row.addView(createTextView((TextUtils.isEmpty(share.memberName) ? "\u5171\u4eab\u6210\u5458" : share.memberName) + " \u00b7 "
                        + (invitation ? share.account + " \u9080\u8bf7\u4f60\u5171\u4eab" : ("active".equals(share.status) ? "\u4e0e " : "\u7b49\u5f85 ") + share.account
                        + ("active".equals(share.status) ? " \u5171\u4eab\u4e2d" : " \u63a5\u53d7")), 13f, colorTextDark, Gravity.START));
                TextView state = createTextView(shareStore.prefs.getString("sync_status_" + share.id, ""), 11f, colorTextMuted, Gravity.START);
                row.addView(state);
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setProgress(shareStore.getSyncProgress(share.id));
                if ("active".equals(share.status)) row.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(6)));
                shareStatusViews.put(share.id, state);
                shareProgressBars.put(share.id, bar);
                row.setOnClickListener(invitation ? new MainMenuClickListener(this, share, 5)
                        : new MainMenuClickListener(this, new SyncPeer(share.id, share.incoming ? "member" : "owner"), 4));
                shareList.addView(row, createMarginParams(-1, -2, 8, 0));
            }
        }
        syncPending();
    }

    /** Picks the members to share and the account to invite (ClickAction 1 and 2). */
    private void showInviteDialog() {
        Dialog dialog = newDialog();
        LinearLayout box = panel("\u9080\u8bf7\u5171\u4eab");
        ArrayList<PetSnapshot> pets = profileStore.getAll();
        ArrayList<String> selected = new ArrayList<>();
        for (PetSnapshot pet : pets) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(12), 0, dpToPx(12), 0);
            row.setBackground(roundedBackground(colorCream, colorSand, 1, 16f));
            TextView check = createTextView("\u25a1", 16f, colorTextMuted, Gravity.CENTER);
            row.addView(check, new LinearLayout.LayoutParams(dpToPx(30), LinearLayout.LayoutParams.MATCH_PARENT));
            row.addView(createTextView(pet.name, 14f, colorTextDark, Gravity.START));
            row.setOnClickListener(new ClickAction(this, selected, pet, check, row, 1));
            box.addView(row, createMarginParams(-1, dpToPx(46), 8, 0));
        }
        EditText input = createInputField("", "\u5bf9\u65b9\u7684\u8d26\u53f7");
        box.addView(createLabeledField("\u9080\u8bf7\u8d26\u53f7", input), createMarginParams(-1, -2, 12, 0));
        TextView send = button("\u53d1\u9001\u5171\u4eab\u9080\u8bf7", colorYellow, null);
        send.setOnClickListener(new ClickAction(this, input, pets, selected, dialog, 2));
        box.addView(send, createMarginParams(-1, dpToPx(47), 15, 0));
        showDialogSized(dialog, box, 0.88f);
    }

    /** An active share: sync it now or end it. */
    public final void showPeerMenu(SyncPeer peer) {
        ShareInvite share = null;
        for (ShareInvite candidate : shareStore.loadShares()) if (candidate.id.equals(peer.id)) share = candidate;
        if (share == null) return;
        Dialog dialog = newDialog();
        LinearLayout box = panel(TextUtils.isEmpty(share.memberName) ? "\u5171\u4eab\u6210\u5458" : share.memberName);
        box.addView(createTextView(("owner".equals(peer.role) ? "\u5df2\u5171\u4eab\u7ed9 " : "\u6765\u81ea ") + share.account, 12f, colorTextMuted, Gravity.START), createMarginParams(-1, -2, 6, 0));
        String memberId = share.memberId;
        box.addView(button("\u7acb\u5373\u540c\u6b65", colorYellow, v -> {
            dialog.dismiss();
            queueChange(memberId, "full");
        }), createMarginParams(-1, dpToPx(46), 14, 0));
        box.addView(button("\u89e3\u9664\u5171\u4eab", colorCream, new ShareInviteClickListener(this, share, dialog, 0)), createMarginParams(-1, dpToPx(46), 8, 0));
        showDialogSized(dialog, box, 0.86f);
    }

    /** An invitation: accept or reject it. */
    public final void handleShareRequest(ShareInvite request) {
        Dialog dialog = newDialog();
        LinearLayout box = panel("\u5171\u4eab\u9080\u8bf7");
        box.addView(createTextView(request.account + " \u9080\u8bf7\u4f60\u5171\u4eab\u201c" + request.memberName + "\u201d\u7684\u6863\u6848\u3001\u7eaa\u5ff5\u548c\u63d0\u9192\u3002", 13f, colorTextDark, Gravity.START), createMarginParams(-1, -2, 8, 0));
        TextView reject = createTextView("\u62d2\u7edd", 13f, colorTextMuted, Gravity.CENTER);
        reject.setBackground(roundedBackground(colorCream, colorBorder, 2, 15f));
        reject.setOnClickListener(new ShareInviteClickListener(this, request, dialog, 1));
        box.addView(buttonRow(reject, button("\u63a5\u53d7", colorYellow, new ShareInviteClickListener(this, request, dialog, 2))), createMarginParams(-1, dpToPx(46), 16, 0));
        showDialogSized(dialog, box, 0.86f);
    }

    public final void uploadItem(ShareInvite invite, boolean accept, Dialog dialog) {
        apiClient.executor.execute(new ShareRunnable(apiClient, accept, invite.id, session.getToken(), new ResultCallback(this, accept, invite, dialog)));
    }

    /** Invites account to share pets.get(index); ShareInviteResultTask goes on with the next member. */
    public final void sharePetsWithAccount(ArrayList<PetSnapshot> pets, int index, String account, Dialog dialog) {
        apiClient.invite(session.getToken(), account, pets.get(index), new UploadProgressListener(this, pets.get(index), account, pets, index, dialog));
    }

    /**
     * Sends part index of items to peer extras[round]; SyncResultHandler moves on, retries or ends the
     * round. After the last peer the covered pending changes are dropped if every send succeeded.
     */
    public final void runItemSync(ArrayList items, ArrayList extras, int round, int index, String path, String mode, ArrayList pending, boolean retry, int callRound) {
        if (round >= extras.size()) {
            syncRunning = false;
            if (retry) {
                HashSet<String> left = shareStore.pendingFor(path);
                left.removeAll(pending);
                shareStore.setPending(path, left);
                for (Object peer : extras) updateSyncStatus(100, ((SyncPeer) peer).id, "\u5df2\u540c\u6b65\u6700\u65b0\u6570\u636e");
                syncPending();
            }
            return;
        }
        SyncPeer peer = (SyncPeer) extras.get(round);
        SyncPayload part = (SyncPayload) items.get(index);
        long size = 0;
        for (DownloadTarget media : part.media) size += media.file.length();
        SyncResultHandler handler = new SyncResultHandler(this, index, items, extras, round, path, mode, pending, retry, peer, callRound, shareStore.getSyncProgress(peer.id));
        UploadProgressListener progress = new UploadProgressListener(this, new SyncFile(size, part.completedBytes, part.grandTotalBytes), index, items, peer, "\u6b63\u5728\u540c\u6b65");
        apiClient.executor.execute(new SyncTask(apiClient, part, progress, session.getToken(), peer.id, handler, 3));
    }

    /** Pushes one shared member with queued changes, or one not yet sent in full to a share it owns. */
    public final void syncPending() {
        if (syncRunning || session == null || !session.isLoggedIn()) return;
        Set<String> sent = shareStore.prefs.getStringSet("initial_sync_sent_v2", Collections.<String>emptySet());
        ArrayList<ShareInvite> shares = shareStore.loadShares();
        for (ShareInvite share : shares) {
            if (!"active".equals(share.status)) continue;
            HashSet<String> pending = shareStore.pendingFor(share.memberId);
            boolean full = !share.incoming && !sent.contains(share.id);
            if (!full && pending.isEmpty()) continue;
            ArrayList<SyncPeer> peers = new ArrayList<>();
            for (ShareInvite other : shares) {
                if ("active".equals(other.status) && other.memberId.equals(share.memberId)) peers.add(new SyncPeer(other.id, other.incoming ? "member" : "owner"));
            }
            String scope = full || pending.size() != 1 ? "full" : pending.iterator().next();
            ArrayList<String> covered = new ArrayList<>(pending);
            syncRunning = true;
            executor.execute(() -> {
                ArrayList<SyncPayload> parts = buildSyncParts(share.memberId, scope);
                runOnUiThread(() -> runItemSync(parts, peers, 0, 0, share.memberId, scope, covered, true, 0));
            });
            return;
        }
    }

    /**
     * The sync package of a member for a scope ("full", "profile", "reminders", "carousel" or
     * "album:<entry id>"): manifest.json as SyncRunnable reads it, plus the media files it names.
     */
    public final ArrayList<SyncPayload> buildSyncParts(String memberId, String scope) {
        ArrayList<SyncPayload> parts = new ArrayList<>();
        ArrayList<DownloadTarget> media = new ArrayList<>();
        JSONArray mediaList = new JSONArray();
        JSONObject manifest = new JSONObject();
        boolean full = "full".equals(scope);
        try {
            manifest.put("protocolVersion", 2).put("clientUpdatedAt", System.currentTimeMillis()).put("scope", scope).put("memberId", memberId);
            PetSnapshot pet = profileStore.findMember(memberId);
            if (pet != null && (full || "profile".equals(scope))) {
                manifest.put("profile", new JSONObject().put("name", pet.name).put("category", pet.category).put("birthday", pet.birthday)
                        .put("arrivalDate", pet.arrivalDate).put("gender", pet.gender).put("weight", pet.weight).put("breed", pet.breed));
                if (!TextUtils.isEmpty(pet.avatar)) addSyncMedia(Uri.parse(pet.avatar), "profile/avatar", media, mediaList);
            }
            if (full || scope.startsWith("album:")) {
                JSONArray entries = new JSONArray();
                for (DiaryEntry entry : entryStore.findEntriesByAlbum(memberId)) {
                    if (!full && !scope.equals("album:" + entry.id)) continue;
                    entries.put(new JSONObject().put("id", entry.id).put("type", entry.kind).put("title", entry.title).put("date", entry.date)
                            .put("note", entry.content).put("emoji", entry.icon).put("updatedAt", entry.updatedAt).put("modifiedBy", entry.deviceId));
                    ArrayList<Uri> uris = uriListFromEntry(entry);
                    for (int i = 0; i < uris.size(); i++) addSyncMedia(uris.get(i), "entries/" + entry.id + "/" + i, media, mediaList);
                }
                manifest.put("entries", entries);
                JSONArray deleted = new JSONArray();
                for (DeletedEntry tombstone : entryStore.loadTombstones()) {
                    if (memberId.equals(tombstone.albumId) && (full || scope.equals("album:" + tombstone.id))) {
                        deleted.put(new JSONObject().put("id", tombstone.id).put("deletedAt", tombstone.deletedAt).put("deletedBy", tombstone.deviceId));
                    }
                }
                manifest.put("deletedEntries", deleted);
            }
            if (full || "reminders".equals(scope)) {
                JSONArray reminders = new JSONArray();
                for (Reminder reminder : (ArrayList<Reminder>) loadReminders(memberId)) {
                    reminders.put(new JSONObject().put("id", reminder.id).put("type", reminder.type).put("value", reminder.value)
                            .put("content", reminder.content).put("nextDueAt", reminder.nextDueAt));
                }
                manifest.put("reminders", reminders);
            }
            if (full || "carousel".equals(scope)) {
                JSONArray carousel = new JSONArray();
                ArrayList<CarouselItem> items = (ArrayList<CarouselItem>) loadCarousel(memberId);
                for (int i = 0; i < items.size(); i++) {
                    CarouselItem item = items.get(i);
                    addSyncMedia(item.uri, "carousel/" + i, media, mediaList);
                    carousel.put(new JSONObject().put("mediaKey", "carousel/" + i).put("rotation", (int) item.rotation)
                            .put("zoom", item.zoom).put("offsetX", item.offsetX).put("offsetY", item.offsetY));
                }
                manifest.put("carousel", carousel);
            }
            manifest.put("media", mediaList);
        } catch (JSONException e) {
            // Only finite numbers and strings are put.
        }
        long total = manifest.toString().length();
        for (DownloadTarget target : media) total += target.file.length();
        parts.add(new SyncPayload(manifest, media, scope, UUID.randomUUID().toString(), 0, 1, total, 0));
        return parts;
    }

    /** Adds a media file under key; a content uri is copied to the cache first, an unreadable one is left out. */
    private void addSyncMedia(Uri uri, String key, ArrayList<DownloadTarget> media, JSONArray list) throws JSONException {
        File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : new File(getCacheDir(), "sync-out-" + key.replace('/', '_'));
        if (!"file".equals(uri.getScheme())) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                return;
            }
        }
        if (!file.isFile()) return;
        list.put(new JSONObject().put("key", key).put("file", String.valueOf(media.size())));
        media.add(new DownloadTarget(key, file, ""));
    }

    /** Tells once per transfer that shared data is arriving. */
    public final void showReceiveProgress(int percent, String shareId, String transferId) {
        if (!transferId.equals(receivingTransfer) && percent < 100) {
            receivingTransfer = transferId;
            Toast.makeText(this, "\u6b63\u5728\u63a5\u6536\u5171\u4eab\u6210\u5458\u7684\u6570\u636e\uff0c\u8bf7\u52ff\u5173\u95ed\u8f6f\u4ef6", Toast.LENGTH_SHORT).show();
        }
    }

    /** Stores a share's sync progress and text, and shows them in its row of the share dialog. */
    public final void updateSyncStatus(int percent, String id, String text) {
        shareStore.setSyncStatus(id, percent, text);
        // Sync threads call this too; the views change on the UI thread
        runOnUiThread(new UiUpdateTask(this, id, text, percent));
    }

    /** Runs a payment call off the UI thread; its answer goes to PaymentStatusUpdater for this dialog. */
    public final void runInBackground(Callable task, boolean openPayment) {
        apiClient.executor.execute(new OrderQueryTask(this, task, requestCounter, activeDialog, session.getUserId(), openPayment, activeTask));
    }

    /** The pay button of each enabled channel (only Alipay is known); it creates or continues the order. */
    public final void renderPaymentOptions() {
        if (paymentOptionsContainer == null) return;
        paymentOptionsContainer.removeAllViews();
        if (!loadedUris.contains("alipay")) return;
        boolean pending = pendingJson != null && "PENDING".equals(pendingJson.optString("state"));
        TextView pay = button(busy3 ? "\u6b63\u5728\u6253\u5f00\u652f\u4ed8\u5b9d\u2026" : pending ? "\u7ee7\u7eed\u652f\u4ed8\u539f\u8ba2\u5355" : "\u652f\u4ed8\u5b9d\u652f\u4ed8 \u00a59.90", colorBlue, v -> {
            busy3 = true;
            renderPaymentOptions();
            new MainActivityTask(this, 2).run();
        });
        pay.setEnabled(!busy3);
        paymentOptionsContainer.addView(pay, new LinearLayout.LayoutParams(-1, dpToPx(47)));
    }

    /** Queries the current order again (and the channels while none are known). */
    public final void refreshOrders() {
        if (activeTask == null || activeDialog == null || !activeDialog.isShowing()) return;
        runInBackground(new ChannelFetchCallable(activeTask, "orders/current", loadedUris.isEmpty()), false);
    }

    /** The payment dialog closed: late answers are dropped and polling stops. */
    public final void resetState() {
        if (activeTask != null) activeTask.released = true;
        activeTask = null;
        activeDialog = null;
        pendingJson = null;
        loadedUris.clear();
        paymentOptionsContainer = null;
        busy3 = false;
        mainHandler.removeCallbacks(refreshTask);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasFocused = hasFocus;
        // Back from the payment app: look at the order again
        if (hasFocus && pendingJson != null) refreshOrders();
    }

    public final int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The new release with its notes; "立即更新" downloads it, a forced update offers only exit. */
    public final void showUpdateDialog(ResultHolder info) {
        Dialog dialog = newDialog();
        dialog.setCancelable(!info.success);
        // A forced update also swallows the back key
        if (info.success) dialog.setOnKeyListener(new BackKeyDismissListener());
        dialog.setOnDismissListener(new DismissResetListener(this, 0));
        updateDialogShowing = true;
        LinearLayout box = panel("\u53d1\u73b0\u65b0\u7248\u672c " + info.message);
        box.addView(createTextView(TextUtils.join("\n", info.items), 13f, colorTextDark, Gravity.START), createMarginParams(-1, -2, 10, 0));
        LinearLayout progressLayout = vertical();
        progressLayout.setVisibility(View.GONE);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        progressLayout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(12)));
        TextView progressText = createTextView("", 12f, colorTextMuted, Gravity.START);
        progressLayout.addView(progressText);
        TextView install = button("\u5b89\u88c5\u66f4\u65b0", colorYellow, null);
        install.setVisibility(View.GONE);
        progressLayout.addView(install, createMarginParams(-1, dpToPx(46), 10, 0));
        TextView later = createTextView(info.success ? "\u9000\u51fa\u5e94\u7528" : "\u7a0d\u540e\u518d\u8bf4", 13f, colorTextMuted, Gravity.CENTER);
        later.setBackground(roundedBackground(colorCream, colorBorder, 2, 15f));
        later.setOnClickListener(new ActionClickListener4(this, dialog, info, 9));
        TextView update = button("\u7acb\u5373\u66f4\u65b0", colorYellow, null);
        LinearLayout statusLayout = buttonRow(later, update);
        update.setOnClickListener(new ActionClickListener2(dialog, statusLayout, progressLayout, bar, install, progressText, this, info));
        box.addView(statusLayout, createMarginParams(-1, dpToPx(46), 16, 0));
        box.addView(progressLayout, createMarginParams(-1, -2, 16, 0));
        showDialogSized(dialog, box, 0.88f);
    }

    /** The downloaded package must match the release's SHA-256. */
    public final boolean verifyUpdatePackage(File file, ResultHolder info) {
        try {
            return !TextUtils.isEmpty(info.nextCursor) && app.ui.HashUtil.sha256(file).equalsIgnoreCase(info.nextCursor.trim());
        } catch (Exception e) {
            return false;
        }
    }


    /** Loads the app announcement; the automatic check waits while the update dialog shows. */
    public final void checkAnnouncements(boolean auto) {
        if (auto && updateDialogShowing) return;
        apiClient.executor.execute(new AnnouncementFetcher(this, !auto));
    }

    public final void showAutoAnnouncement() { checkAnnouncements(true); }
}

/*
 * Routes view clicks to one of twelve behaviours picked by an integer code, casting the untyped
 * owner and two argument slots to whatever that branch needs. The branches cover community post
 * deletion, comments and profiles, reminder snoozing, date and range pickers, crop reset, diary
 * deletion with tombstones, and opening shop links in the Taobao app. Each instance is built with
 * its code and objects fixed, so one class serves many buttons. A wrong code for the given objects
 * fails with a ClassCastException when clicked.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;
import com.zalvivex.shop.ShopActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Holds no state besides the four final fields, which are read on every click and never changed.
 */
public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Branch selector: 0 through 11 pick a case, and any other value falls to the default
     * shop-view branch.
     */
    public final int action;
    public final Object owner;
    public final Object arg1;
    public final Object arg2;

    public ActionClickListener4(Object owner, Object arg1, Object arg2, int action) {
        this.action = action;
        this.owner = owner;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void onClick(View view) {
        // Copies the fields to locals once so every branch casts from the same values.
        Object arg1 = this.arg1;
        Object owner = this.owner;
        Object arg2 = this.arg2;
        switch (action) {
            case 0:
                CommunityActivity community = (CommunityActivity) owner;
                Post post = (Post) arg1;
                // 只有可删除的动态才弹出确认框
                if (post.mine) {
                    // The dialog is built in code with no layout file; cancel dismisses it, and
                    // confirm hands the post, dialog and the passed LinearLayout to ClickAction
                    // code 0.
                    Dialog deleteDialog = new Dialog(community);
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout panel = new LinearLayout(community);
                    panel.setOrientation(LinearLayout.VERTICAL);
                    panel.setPadding(community.dp(19.0F), community.dp(18.0F), community.dp(19.0F), community.dp(17.0F));
                    panel.setBackground(community.roundedRect(CommunityActivity.paperBackground, CommunityActivity.inkColor, 2, 23.0F));
                    TextView titleView = community.label("删除这条动态？", 20.0F, CommunityActivity.inkColor, Gravity.START);
                    titleView.setTypeface(community.typeface, Typeface.BOLD);
                    panel.addView(titleView);
                    TextView previewView = community.label(post.content, 12.0F, CommunityActivity.mutedInkColor, Gravity.START);
                    previewView.setMaxLines(3);
                    previewView.setEllipsize(TextUtils.TruncateAt.END);
                    previewView.setPadding(community.dp(12.0F), community.dp(10.0F), community.dp(12.0F), community.dp(10.0F));
                    previewView.setBackground(community.roundedRect(CommunityActivity.cardColor, Color.rgb(238, 225, 212), 1, 14.0F));
                    panel.addView(previewView, community.blockParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0));
                    panel.addView(community.label("删除后无法恢复，并会从所有用户的社区信息流中移除。",
                            11.0F, CommunityActivity.mutedInkColor, Gravity.START),
                            community.blockParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0));
                    LinearLayout buttonRow = new LinearLayout(community);
                    TextView cancelView = community.label("取消", 13.0F, CommunityActivity.mutedInkColor, Gravity.CENTER);
                    cancelView.setBackground(community.roundedRect(CommunityActivity.cardColor, CommunityActivity.borderColor, 1, 14.0F));
                    cancelView.setOnClickListener(new DismissClickListener(deleteDialog, 2));
                    buttonRow.addView(cancelView, new LinearLayout.LayoutParams(0, community.dp(45.0F), 1.0F));
                    TextView confirmView = community.label("确认删除", 13.0F, CommunityActivity.inkColor, Gravity.CENTER);
                    confirmView.setTypeface(community.typeface, Typeface.BOLD);
                    confirmView.setBackground(community.roundedRect(Color.rgb(244, 224, 211), Color.rgb(215, 179, 159), 1, 14.0F));
                    // arg2 must be the LinearLayout that ClickAction receives; a different type
                    // throws here before the dialog is shown.
                    confirmView.setOnClickListener(new ClickAction(community, confirmView, post, deleteDialog, (LinearLayout) arg2, 0));
                    LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, community.dp(45.0F), 1.0F);
                    confirmParams.leftMargin = community.dp(8.0F);
                    buttonRow.addView(confirmView, confirmParams);
                    panel.addView(buttonRow, community.blockParams(ViewGroup.LayoutParams.MATCH_PARENT, community.dp(45.0F), 16, 0));
                    deleteDialog.setContentView(panel);
                    // Window settings come after show(), where getWindow() is non-null and the
                    // sizing takes effect.
                    deleteDialog.show();
                    Window dialogWindow = deleteDialog.getWindow();
                    if (dialogWindow != null) {
                        // A transparent window background lets the panel's rounded corners show.
                        // On a 1080 px wide screen the width becomes (int) 950.4 = 950 px.
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogWindow.setLayout((int) (community.getResources().getDisplayMetrics().widthPixels * 0.88F),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
                break;
            case 1:
                CommunityActivity commentActivity = (CommunityActivity) owner;
                TextView sendButton = (TextView) arg1;
                // Disabled before the background task is queued, so repeat taps cannot queue a
                // second task unless something enables the button again.
                sendButton.setEnabled(false);
                TaskRunnable2 task = new TaskRunnable2(commentActivity, (FollowUser) arg2, sendButton, 3);
                // The send work runs on the activity's executor, off the click thread.
                commentActivity.executor.execute(task);
                break;
            case 2:
                ((Dialog) arg1).dismiss();
                Post pairPost = ((PostCommentPair) arg2).post;
                ((CommunityActivity) owner).refreshFeed();
                break;
            case 3:
                CommunityActivity presetActivity = (CommunityActivity) owner;
                Dialog presetDialog = (Dialog) arg1;
                // The dismiss listener is cleared first so closing the dialog here does not also
                // run whatever that listener does.
                presetDialog.setOnDismissListener(null);
                presetDialog.dismiss();
                // A stand-in post of the message's actor opens that user's page.
                Post presetPost = new Post();
                FollowEntry choice = (FollowEntry) arg2;
                presetPost.authorId = choice.actorId;
                presetPost.authorName = choice.nickname;
                presetPost.colorHex = choice.nicknameColor;
                // The avatar key is the message's avatar value with a "builtin:" prefix.
                presetPost.avatarKey = "builtin:" + choice.avatar;
                presetActivity.openUserProfile(presetPost);
                break;
            case 4:
                MainActivity mainActivity = (MainActivity) owner;
                Dialog dialog = (Dialog) arg1;
                ArrayList<DueItem> due = (ArrayList<DueItem>) arg2;
                // Signed-out users only see the dialog close; no reminder is changed and no toast
                // appears.
                if (mainActivity.session != null && mainActivity.session.isSignedIn()) {
                    long now = System.currentTimeMillis();
                    // Each stored pet's reminders are matched against every due item by pet id and
                    // reminder id, so the work grows with reminders times due items.
                    for (PetSnapshot pet : mainActivity.profileStore.getAll()) {
                        ArrayList<Reminder> reminders = mainActivity.loadReminders(pet.id);
                        boolean changed = false;
                        for (Reminder reminder : reminders) {
                            for (DueItem item : due) {
                                if (pet.id.equals(item.pet.id) && reminder.id.equals(item.reminder.id)) {
                                    // Every matched reminder gets the same new due time, computed
                                    // with addDaysStart(1, ...) from the start of the current day.
                                    reminder.nextDueAt = MainActivity.addDaysStart(1, MainActivity.startOfDay(now));
                                    changed = true;
                                }
                            }
                        }
                        // Only pets whose list actually changed are written back.
                        if (changed) mainActivity.saveReminders(pet.id, reminders);
                    }
                    dialog.dismiss();
                    Toast.makeText(mainActivity, "明天再提醒你", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                }
                break;
            case 5:
                String[] tempStart = (String[]) owner;
                // The tapped view's tag is stored before the callback runs, so the callback reads
                // the new value.
                tempStart[0] = (String) ((TextView) arg1).getTag();
                ((UiTask) arg2).run();
                break;
            case 6:
                MainActivity pickerActivity = (MainActivity) owner;
                Calendar calendar = Calendar.getInstance();
                String[] pickedDates = (String[]) arg1;
                // An empty or unparsable stored date leaves the calendar at the current day, and
                // the picker opens there.
                if (!TextUtils.isEmpty(pickedDates[0])) {
                    try {
                        // Locale.CHINA keeps parsing of the numeric yyyy-MM-dd text independent of
                        // the device locale.
                        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(pickedDates[0]));
                    } catch (Exception ignored) {}
                }
                new DatePickerDialog(pickerActivity, new DateSetListener(pickerActivity, pickedDates, (TextView) arg2, 1),
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case 7:
                CropView cropView = (CropView) owner;
                SeekBar seekBar = (SeekBar) arg1;
                TextView angleText = (TextView) arg2;
                // The transform is reset only when an item is loaded, but the slider and label
                // reset either way.
                if (cropView.item != null) {
                    cropView.item.rotation = 0;
                    cropView.item.zoom = 1;
                    cropView.item.offsetX = 0;
                    cropView.item.offsetY = 0;
                    cropView.invalidate();
                }
                // The slider is set to 180 and the label to 0° together so both controls show the
                // same state after the reset.
                seekBar.setProgress(180);
                angleText.setText("当前角度：0°");
                break;
            case 8:
                MainActivity flowActivityRef = (MainActivity) owner;
                DiaryEntry flowEntry = (DiaryEntry) arg1;
                // Only files under this app-private folder are removed; other file URIs in the
                // entry are left alone.
                File imageRoot = new File(flowActivityRef.getFilesDir(), "member_images");
                try {
                    // The trailing separator stops a sibling folder that merely begins with the
                    // same name from passing the prefix check.
                    String rootPath = imageRoot.getCanonicalPath() + File.separator;
                    for (Uri uri : (ArrayList<Uri>) MainActivity.uriListFromEntry(flowEntry)) {
                        // Non-file URIs such as content URIs are skipped.
                        if (!"file".equals(uri.getScheme())) continue;
                        File file = new File(uri.getPath());
                        if (file.getCanonicalPath().startsWith(rootPath)) file.delete();
                    }
                } catch (Exception ignored) {}
                MemoryStore store = flowActivityRef.entryStore;
                String albumId = flowEntry.id;
                // 删除前收集该日志的所有活跃分享 token
                SyncStore shareStore = flowActivityRef.shareStore;
                // Shares are matched on the entry's albumId, while the entry itself is matched on
                // its id.
                String memberId = flowEntry.albumId;
                // A set, so a token listed twice is recorded once.
                HashSet<String> sharedTokens = new HashSet<String>();
                for (ShareInvite it : shareStore.loadShares()) {
                    if (memberId.equals(it.memberId) && "active".equals(it.status)
                            && !TextUtils.isEmpty(it.id)) {
                        sharedTokens.add(it.id);
                    }
                }
                // The matching entry is kept before removal so the tombstone can copy its fields.
                ArrayList<DiaryEntry> entries = store.loadEntries();
                DiaryEntry deleted = null;
                for (DiaryEntry entry : entries) {
                    if (entry.id.equals(albumId)) { deleted = entry; break; }
                }
                // Removes every entry with that id, not only the first found.
                entries.removeIf((x) -> x.id.equals(albumId));
                store.saveEntries(entries);
                // 记入删除记录，同时带上收集到的分享 token
                if (deleted != null) {
                    DeletedEntry tombstone = new DeletedEntry();
                    tombstone.id = deleted.id;
                    tombstone.albumId = deleted.albumId;
                    tombstone.deletedAt = System.currentTimeMillis();
                    tombstone.deviceId = (String) store.second;
                    tombstone.pendingShareIds.addAll(sharedTokens);
                    // Tombstones with an empty id are not stored.
                    if (!TextUtils.isEmpty(tombstone.id)) {
                        ArrayList<DeletedEntry> tombs = store.loadTombstones();
                        // 按删除时间和 deviceId 比较：较新的替换旧记录，相同时合并 token
                        boolean exists = false;
                        for (int ti = 0; ti < tombs.size(); ti++) {
                            if (tombstone.id.equals(tombs.get(ti).id)) {
                                exists = true;
                                DeletedEntry prev = tombs.get(ti);
                                // Newer deletedAt wins. A tie is broken by comparing deviceId, with
                                // null treated as "". For example, prev 100 and new 200 means
                                // replace; equal times and equal deviceId means the token sets are
                                // merged; an older incoming record is dropped.
                                int c = Long.compare(tombstone.deletedAt, prev.deletedAt);
                                if (c == 0) c = (tombstone.deviceId == null ? "" : tombstone.deviceId)
                                        .compareTo(prev.deviceId == null ? "" : prev.deviceId);
                                if (c > 0) tombs.set(ti, tombstone);
                                else if (c == 0) prev.pendingShareIds.addAll(tombstone.pendingShareIds);
                                break;
                            }
                        }
                        // A tombstone with no earlier record for its id is appended.
                        if (!exists) tombs.add(tombstone);
                        store.saveTombstones(tombs);
                    }
                }
                // Queued after the local save so the store already reflects the removal.
                flowActivityRef.queueChange(flowEntry.albumId, "album:" + flowEntry.id);
                // Cleared before the album page is shown.
                flowActivityRef.currentItemId = "";
                ((Dialog) arg2).dismiss();
                flowActivityRef.showPage("album");
                Toast.makeText(flowActivityRef, "日志已删除", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                ((Dialog) arg1).dismiss();
                // The app's task is closed only when the result reports success; otherwise only
                // the dialog closes.
                if (((ResultHolder) arg2).success) {
                    ((MainActivity) owner).finishAffinity();
                }
                break;
            case 10:
                MainActivity rangeActivity = (MainActivity) owner;
                String[] selectedRange = (String[]) arg1;
                Dialog modal10 = (Dialog) arg2;
                // The dialog stays open with a hint until both ends are chosen.
                if (TextUtils.isEmpty(selectedRange[0]) || TextUtils.isEmpty(selectedRange[1])) {
                    Toast.makeText(rangeActivity, "请先选好开始和结束日期", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dates are compared as strings; if the end sorts before the start, the two
                // are swapped so the start never sorts after the end. With the zero-padded
                // yyyy-MM-dd text used by the picker, string order matches date order.
                if (selectedRange[1].compareTo(selectedRange[0]) < 0) {
                    String tmpDate = selectedRange[0];
                    selectedRange[0] = selectedRange[1];
                    selectedRange[1] = tmpDate;
                }
                // The range is saved on the activity before the album page is redrawn, so the page
                // uses it.
                rangeActivity.albumRangeStart = selectedRange[0];
                rangeActivity.albumRangeEnd = selectedRange[1];
                modal10.dismiss();
                rangeActivity.showPage("album");
                break;
            case 11:
                ShopActivity shopActivity = (ShopActivity) owner;
                Dialog modal11 = (Dialog) arg1;
                String url11 = (String) arg2;
                modal11.dismiss();
                // Candidate URIs are tried in order: an item link built from the id query
                // parameter, then the web link rewritten to the taobao scheme, then the original
                // URL.
                ArrayList<Uri> targets11 = new ArrayList<>();
                try {
                    Uri source11 = Uri.parse(url11);
                    String id11 = source11.getQueryParameter("id");
                    if (!TextUtils.isEmpty(id11)) {
                        // The id is URI-encoded so characters like & or spaces cannot break the
                        // query.
                        targets11.add(Uri.parse("taobao://item.taobao.com/item.htm?id=" + Uri.encode(id11)));
                    }
                    // Only http or https links with a host are rewritten, keeping the encoded path
                    // and query as given.
                    if (("http".equalsIgnoreCase(source11.getScheme()) || "https".equalsIgnoreCase(source11.getScheme())) && !TextUtils.isEmpty(source11.getHost())) {
                        StringBuilder appUrl11 = new StringBuilder();
                        appUrl11.append("taobao://").append(source11.getHost());
                        if (!TextUtils.isEmpty(source11.getEncodedPath())) appUrl11.append(source11.getEncodedPath());
                        if (!TextUtils.isEmpty(source11.getEncodedQuery())) appUrl11.append('?').append(source11.getEncodedQuery());
                        targets11.add(Uri.parse(appUrl11.toString()));
                    }
                    targets11.add(source11);
                } catch (Exception ignored) { }
                for (Uri target11 : targets11) {
                    try {
                        Intent intent11 = new Intent(Intent.ACTION_VIEW, target11);
                        // Each intent is limited to the Taobao package, so another app never
                        // handles it; the first start that does not throw ends the click.
                        intent11.setPackage("com.taobao.taobao");
                        intent11.addCategory(Intent.CATEGORY_BROWSABLE);
                        shopActivity.startActivity(intent11);
                        return;
                    } catch (Exception ignored) { }
                }
                try {
                    // If every link fails, the app's plain launch intent is tried; it is null when
                    // the app is not installed.
                    Intent launch11 = shopActivity.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                    if (launch11 != null) {
                        shopActivity.startActivity(launch11);
                        Toast.makeText(shopActivity, "淘宝已打开，商品链接已复制，可在淘宝内粘贴打开", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ignored) { }
                // Reached only when no link opened and no launch intent could start.
                Toast.makeText(shopActivity, "未安装淘宝或无法打开，请使用已复制的链接", Toast.LENGTH_LONG).show();
                break;
            default:
                // Runs the same link sequence as case 11, but through the ShopView's activity
                // field.
                ShopView shopViewRef = (ShopView) owner;
                Dialog modalRef = (Dialog) arg1;
                String itemUrl = (String) arg2;
                modalRef.dismiss();
                ArrayList<Uri> targets = new ArrayList<>();
                try {
                    Uri source = Uri.parse(itemUrl);
                    String sourceId = source.getQueryParameter("id");
                    if (!TextUtils.isEmpty(sourceId)) {
                        targets.add(Uri.parse("taobao://item.taobao.com/item.htm?id=" + Uri.encode(sourceId)));
                    }
                    if (("http".equalsIgnoreCase(source.getScheme()) || "https".equalsIgnoreCase(source.getScheme())) && !TextUtils.isEmpty(source.getHost())) {
                        StringBuilder appUrl = new StringBuilder();
                        appUrl.append("taobao://").append(source.getHost());
                        if (!TextUtils.isEmpty(source.getEncodedPath())) appUrl.append(source.getEncodedPath());
                        if (!TextUtils.isEmpty(source.getEncodedQuery())) appUrl.append('?').append(source.getEncodedQuery());
                        targets.add(Uri.parse(appUrl.toString()));
                    }
                    targets.add(source);
                } catch (Exception ignored) { }
                for (Uri target : targets) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, target);
                        intent.setPackage("com.taobao.taobao");
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        shopViewRef.activity.startActivity(intent);
                        return;
                    } catch (Exception ignored) { }
                }
                try {
                    Intent launch = shopViewRef.activity.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
                    if (launch != null) {
                        shopViewRef.activity.startActivity(launch);
                        Toast.makeText(shopViewRef.activity, "淘宝已打开，商品链接已复制，可在淘宝内粘贴打开", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ignored) { }
                Toast.makeText(shopViewRef.activity, "未安装淘宝或无法打开，请使用已复制的链接", Toast.LENGTH_LONG).show();
        }
    }
}

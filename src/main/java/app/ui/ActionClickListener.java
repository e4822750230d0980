/*
 * Builds one click handler whose integer mode picks among several unrelated actions on the
 * community, pet-memory and shop screens. The constructor stores an owner, a payload, a dialog and
 * an extra object, and onClick casts each one to the type its mode expects. A caller must
 * therefore pair each mode with matching objects, or a ClassCastException follows. Mode 0 opens
 * comment, like or follow message dialogs. Modes 1 to 7 act on pets, reminders, invites, accounts
 * and remarks through MainActivity, and mode 8 and every other value toggle a product favorite and
 * redraw the shop detail.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;
import com.zalvivex.shop.ShopActivity;
import com.xunbei.mgprj.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Click listener shared by several screens; {@link #mode} selects the action.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick: 0 for community messages, 1 to 7 for MainActivity actions, 8
     * for ShopActivity, and any other value for ShopView.
     */
    public final int mode;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so one field can
     * hold the activities and also the ShopView that the default branch casts to.
     */
    public final KeyEvent.Callback owner;
    /**
     * Its meaning depends on mode: a message type string, a TextView, a pet, an invite, a reminder
     * list, an EditText or a product.
     */
    public final Object payload;
    /**
     * Holds a Reminder rather than a dialog in mode 1; in the other modes it is the dialog to
     * dismiss or pass on.
     */
    public final Object dialog;
    /**
     * Holds a title in mode 0, a pet in modes 1 and 5, a second dialog in modes 2 and 3, a
     * Reminder in mode 4, a TextView in mode 6, an EditText in mode 7 and the detail FrameLayout
     * in the shop modes.
     */
    public final Object extra;

    /**
     * Used when the owner is an Activity and the dialog slot must hold a real Dialog; the mode is
     * supplied by the caller.
     */
    public ActionClickListener(Activity owner, Object payload, Dialog dialog, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.dialog = dialog;
        this.extra = extra;
    }

    /**
     * Takes extra before dialog, the reverse of the first constructor's order, so callers must
     * watch the argument order; any object may go in the dialog slot here.
     */
    public ActionClickListener(KeyEvent.Callback owner, Object payload, Object extra, Object dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
        this.dialog = dialog;
    }

    /**
     * Fixes mode 4, which dismisses the given dialog and reopens the reminder editor for this pet
     * and reminder.
     */
    public ActionClickListener(MainActivity owner, Dialog dialog, PetSnapshot payload, Reminder extra) {
        this.mode = 4;
        this.owner = owner;
        this.dialog = dialog;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Copies the fields into locals and switches on mode; every case ends in its own return, so no
     * branch falls through into the next.
     */
    @Override
    public void onClick(View v) {
        Object dialog = this.dialog;
        Object extra = this.extra;
        Object payload = this.payload;
        KeyEvent.Callback owner = this.owner;
        switch (this.mode) {
            case 0: {
                CommunityActivity activity = (CommunityActivity) owner;
                String type = (String) payload;
                Dialog feedDialog = (Dialog) dialog;
                Executor networkExecutor = activity.networkExecutor;
                // Comment messages are built here from stored posts, like and follow messages are
                // handed to the network executor, and any other type only shows a toast.
                if ("comment".equals(type)) {
                    // Clearing the dismiss listener first means that closing the feed dialog here
                    // does not run that listener while the new dialog takes over.
                    feedDialog.setOnDismissListener(null);
                    feedDialog.dismiss();
                    // Resets the stored unread counter under the key unread_comment to zero as
                    // soon as the list is opened, before any reply is shown.
                    activity.postRepository.prefs.edit().putInt("unread_".concat("comment"), 0).apply();
                    networkExecutor.execute(new CommunityTabTask(activity, 4));

                    Dialog dialog2 = new Dialog(activity);
                    dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setPadding(activity.dpToPx(18.0f), activity.dpToPx(17.0f), activity.dpToPx(18.0f), activity.dpToPx(16.0f));
                    root.setBackground(activity.createRoundedBackground(CommunityActivity.paperBackground, CommunityActivity.inkColor, 2, 23.0f));

                    LinearLayout titleRow = new LinearLayout(activity);
                    titleRow.setGravity(Gravity.CENTER_VERTICAL);
                    TextView title = activity.createTextView("评论与回复", 20.0f, CommunityActivity.inkColor, Gravity.START);
                    title.setTypeface(activity.typeface, Typeface.BOLD);
                    titleRow.addView(title, new LinearLayout.LayoutParams(0, activity.dpToPx(42.0f), 1.0f));
                    TextView close = activity.createTextView("×", 25.0f, CommunityActivity.mutedInkColor, Gravity.CENTER);
                    close.setOnClickListener(new DismissClickListener(dialog2, 6));
                    titleRow.addView(close, new LinearLayout.LayoutParams(activity.dpToPx(42.0f), activity.dpToPx(42.0f)));
                    root.addView(titleRow);

                    LinearLayout list = new LinearLayout(activity);
                    list.setOrientation(LinearLayout.VERTICAL);
                    // myNickname must be non-null; equals is called on it for every comment.
                    String myNickname = activity.getProfile().nickname;
                    ArrayList<PostCommentPair> replies = new ArrayList<>();
                    for (Post post : activity.postRepository.loadPosts()) {
                        for (Comment comment : post.comments) {
                            // Keeps others' comments that are on one of my posts or that reply to
                            // my nickname; my own comments never appear.
                            if (!comment.mine && (post.mine || myNickname.equals(comment.replyToName))) {
                                replies.add(new PostCommentPair(post, comment));
                            }
                        }
                    }

                    // Orders the pairs with SortComparator mode 5 before any card is built; if no
                    // comment passed the filter, a 170dp empty-state view is shown instead.
                    Collections.sort(replies, new SortComparator(5));
                    if (replies.isEmpty()) {
                        list.addView(activity.createEmptyState("♡", "还没有收到评论或回复"), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(170.0f)));
                    } else {
                        for (PostCommentPair item : replies) {
                            Comment comment = item.comment;
                            // True when the comment names my nickname as its reply target; it
                            // selects the reply label over the comment-on-post label, so a reply
                            // left on my own post is shown as a reply.
                            boolean fromMe = activity.getProfile().nickname.equals(comment.replyToName);
                            LinearLayout card = new LinearLayout(activity);
                            card.setOrientation(LinearLayout.VERTICAL);
                            card.setPadding(activity.dpToPx(12.0f), activity.dpToPx(10.0f), activity.dpToPx(12.0f), activity.dpToPx(10.0f));
                            card.setBackground(activity.createRoundedBackground(CommunityActivity.cardColor, Color.rgb(232, 217, 203), 1, 14.0f));

                            LinearLayout head = new LinearLayout(activity);
                            head.setGravity(Gravity.CENTER_VERTICAL);
                            TextView label = activity.createTextView(comment.authorName + (fromMe ? " 回复了你的评论" : " 评论了你的动态"), 12.0f, Color.rgb(111, 77, 59), Gravity.START);
                            label.setTypeface(activity.typeface, Typeface.BOLD);
                            head.addView(label, new LinearLayout.LayoutParams(0, activity.dpToPx(28.0f), 1.0f));
                            TextView time = activity.createTextView(CommunityActivity.formatRelativeTime(comment.createdAt), 10.0f, CommunityActivity.mutedInkColor, Gravity.END | Gravity.CENTER_VERTICAL);
                            head.addView(time, new LinearLayout.LayoutParams(activity.dpToPx(68.0f), activity.dpToPx(28.0f)));
                            card.addView(head);

                            TextView content = activity.createTextView(comment.content, 13.0f, CommunityActivity.inkColor, Gravity.START);
                            // Long comment text is cut to two lines ending in an ellipsis, while
                            // the source post line below is cut to one line.
                            content.setMaxLines(2);
                            content.setEllipsize(TextUtils.TruncateAt.END);
                            card.addView(content, activity.createLayoutParams(-1, -2, 3, 0));

                            TextView source = activity.createTextView("来自：" + item.post.content, 10.0f, CommunityActivity.mutedInkColor, Gravity.START);
                            source.setMaxLines(1);
                            source.setEllipsize(TextUtils.TruncateAt.END);
                            card.addView(source, activity.createLayoutParams(-1, -2, 6, 0));
                            // Tapping a card hands the new dialog and the post-comment pair to
                            // ActionClickListener4 mode 2.
                            card.setOnClickListener(new ActionClickListener4(activity, dialog2, item, 2));
                            list.addView(card, activity.createLayoutParams(-1, -2, 7, 0));
                        }
                    }

                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(list);
                    root.addView(scroll, activity.createLayoutParams(-1, activity.dpToPx(350.0f), 10, 0));
                    dialog2.setContentView(root);
                    // The dismiss listener is set before show, so closing this dialog by any route
                    // runs VideoStopOnDismissListener mode 1.
                    dialog2.setOnDismissListener(new VideoStopOnDismissListener(activity, 1));
                    dialog2.show();
                    Window window = dialog2.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // The width is 92 percent of the screen width; for example, 1080 px gives
                        // (int)(1080 × 0.92) = 993 px, and the height wraps the content. Styling
                        // is skipped when getWindow returns null.
                        window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                } else {
                    // extra carries the display title, which is used for the heading of the like
                    // or follow dialog and for the fallback toast.
                    boolean isLike = "like".equals(type);
                    String title = (String) extra;
                    if (isLike || "follow".equals(type)) {
                        feedDialog.setOnDismissListener(null);
                        feedDialog.dismiss();
                        // Builds the key from the type itself, so like and follow keep separate
                        // unread counters.
                        activity.postRepository.prefs.edit().putInt("unread_".concat(type), 0).apply();

                        Dialog dialog3 = new Dialog(activity);
                        dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        LinearLayout root = new LinearLayout(activity);
                        root.setOrientation(LinearLayout.VERTICAL);
                        root.setPadding(activity.dpToPx(18.0f), activity.dpToPx(17.0f), activity.dpToPx(18.0f), activity.dpToPx(16.0f));
                        root.setBackground(activity.createRoundedBackground(CommunityActivity.paperBackground, CommunityActivity.inkColor, 2, 23.0f));

                        LinearLayout titleRow = new LinearLayout(activity);
                        titleRow.setGravity(Gravity.CENTER_VERTICAL);
                        ImageView icon = new ImageView(activity);
                        icon.setImageResource("like".equals(type) ? R.drawable.ic_message_like : R.drawable.ic_message_follow);
                        icon.setColorFilter(CommunityActivity.inkColor);
                        icon.setPadding(activity.dpToPx(8.0f), activity.dpToPx(8.0f), activity.dpToPx(8.0f), activity.dpToPx(8.0f));
                        // The icon background blends the pink accent for like or the green accent
                        // for follow into the card colour with weight 0.23.
                        icon.setBackground(activity.createRoundedBackground(CommunityActivity.blendColor("like".equals(type) ? CommunityActivity.pinkAccent : CommunityActivity.greenAccent, CommunityActivity.cardColor, 0.23f), CommunityActivity.borderColor, 1, 18.0f));
                        titleRow.addView(icon, new LinearLayout.LayoutParams(activity.dpToPx(38.0f), activity.dpToPx(38.0f)));

                        TextView heading = activity.createTextView(title, 20.0f, CommunityActivity.inkColor, Gravity.START | Gravity.CENTER_VERTICAL);
                        heading.setTypeface(activity.typeface, Typeface.BOLD);
                        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, activity.dpToPx(42.0f), 1.0f);
                        headingParams.leftMargin = activity.dpToPx(10.0f);
                        titleRow.addView(heading, headingParams);
                        TextView close = activity.createTextView("×", 25.0f, CommunityActivity.mutedInkColor, Gravity.CENTER);
                        close.setOnClickListener(new DismissClickListener(dialog3, 7));
                        titleRow.addView(close, new LinearLayout.LayoutParams(activity.dpToPx(42.0f), activity.dpToPx(42.0f)));
                        root.addView(titleRow);
                        root.addView(activity.createTextView("like".equals(type) ? "看看哪些宠友喜欢了你的动态" : "欢迎新朋友来到你的宠物社区", 11.5f, CommunityActivity.mutedInkColor, Gravity.START), activity.createLayoutParams(-1, -2, 2, 11));

                        LinearLayout list = new LinearLayout(activity);
                        list.setOrientation(LinearLayout.VERTICAL);
                        // The list starts with only a 150dp loading line, and this same list
                        // object is passed to the TaskRunner started below.
                        list.addView(activity.createTextView("正在整理消息…", 13.0f, CommunityActivity.mutedInkColor, Gravity.CENTER), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(150.0f)));

                        ScrollView scroll = new ScrollView(activity);
                        scroll.addView(list);
                        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(410.0f)));
                        dialog3.setContentView(root);
                        dialog3.setOnDismissListener(new VideoStopOnDismissListener(activity, 2));
                        dialog3.show();
                        Window window = dialog3.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // The width is the smaller of 450dp and 92 percent of the screen. If
                            // dpToPx(450) is 1350 px on a 1080 px screen, 993 px wins; if it is
                            // 900 px on a 2000 px screen, 900 px wins over 1840.
                            window.setLayout(Math.min(activity.dpToPx(450.0f), (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f)), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        // Starts TaskRunner mode 1 with the type, the dialog and the placeholder
                        // list only after the dialog has been shown.
                        networkExecutor.execute(new TaskRunner(activity, type, dialog3, list, 1));
                    } else {
                        // Any other type leaves the feed dialog open and shows a toast built from
                        // the title in extra.
                        Toast.makeText(activity, "暂无新的" + title + "消息", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                // Marks the reminder as done and moves it to its next due time
                MainActivity activity = (MainActivity) owner;
                TextView doneButton = (TextView) payload;
                doneButton.setText("✓");
                doneButton.setBackground(activity.roundedBackground(Color.rgb(183, 126, 93), Color.rgb(183, 126, 93), 1, 8.0f));
                // Disabled views do not receive clicks, so the done button cannot repeat this
                // update.
                doneButton.setEnabled(false);
                PetSnapshot pet = (PetSnapshot) extra;
                // Reloads the pet's reminders and matches them by id against the Reminder held in
                // the dialog field, so the change lands in the loaded copy that is saved below.
                ArrayList reminders = activity.loadReminders(pet.id);
                for (Reminder reminder : (ArrayList<Reminder>) reminders) {
                    if (reminder.id.equals(((Reminder) dialog).id)) {
                        long nextDueAt;
                        if ("fixed".equals(reminder.type)) {
                            // Fixed reminders get Long.MAX_VALUE, the latest time a long can hold,
                            // so their due time moves past any real clock value.
                            nextDueAt = Long.MAX_VALUE;
                        } else {
                            // Repeating reminders first normalize the current due time, then add
                            // the interval parsed from reminder.value to that base.
                            long baseTime = MainActivity.normalizeDueTime(reminder.nextDueAt);
                            nextDueAt = MainActivity.addInterval(MainActivity.parseRepeatInterval(reminder.value), baseTime);
                        }
                        reminder.nextDueAt = nextDueAt;
                    }
                }
                // The whole list is saved even when no id matched; in that case it is written back
                // unchanged.
                activity.saveReminders(pet.id, reminders);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                // 259200000 ms is 3 × 24 × 60 × 60 × 1000, which is three days from now and
                // matches the countdown stated in the toast.
                long deleteAllowedAt = System.currentTimeMillis() + 259200000L;
                PetSnapshot deletingPet = (PetSnapshot) payload;
                deletingPet.deleteAt = deleteAllowedAt;
                // Saves the member with its deadline, queues a profile change and schedules the
                // deletion, in that order, before both dialogs close.
                activity.profileStore.saveMember(deletingPet);
                activity.queueChange(deletingPet.id, "profile");
                activity.scheduleMemberDeletion(deletingPet);
                ((Dialog) dialog).dismiss();
                ((Dialog) extra).dismiss();
                // Returns to the home page after both the dialog and the extra dialog have been
                // dismissed.
                activity.showPage("home");
                Toast.makeText(activity, "已开始 3 天删除倒计时，可随时撤销", Toast.LENGTH_SHORT).show();
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) owner;
                ApiClient apiClient = activity.apiClient;
                // The session token is passed to the task in the account argument.
                String account = activity.session.getToken();
                ShareInvite entry = (ShareInvite) payload;
                String entryId = entry.id;
                MainResultHandler callback = new MainResultHandler(activity, entry, (Dialog) dialog, (Dialog) extra);
                // When the client is unavailable, the callback runs at once on the clicking thread
                // with the unavailable result. Otherwise TaskRunner mode 8 runs on the client's
                // own executor and reports to the same callback.
                if (!apiClient.isAvailable()) {
                    callback.onResult(ApiClient.unavailableResult());
                } else {
                    TaskRunner task = new TaskRunner(apiClient, entryId, account, callback, 8);
                    apiClient.executor.execute(task);
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) owner;
                ((Dialog) dialog).dismiss();
                // The current dialog is dismissed before the reminder dialog opens for the payload
                // pet and the extra reminder.
                activity.showReminderDialog((PetSnapshot) payload, (Reminder) extra);
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) owner;
                // payload is only checked for emptiness; when it is empty, a toast shows and the
                // current dialog stays open. The rows below come from a fresh load of the pet's
                // reminders, not from payload.
                if (((ArrayList) payload).isEmpty()) {
                    Toast.makeText(activity, "还没有可删除的提醒", Toast.LENGTH_SHORT).show();
                    return;
                }
                ((Dialog) dialog).dismiss();
                Dialog reminderDialog = new Dialog(activity);
                reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                ScrollView scrollView = new ScrollView(activity);
                LinearLayout container = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
                container.setPadding(activity.dpToPx(20.0f), activity.dpToPx(18.0f), activity.dpToPx(20.0f), activity.dpToPx(18.0f));
                container.setBackground(activity.roundedBackground(MainActivity.colorSurface, MainActivity.colorTextDark, 3, 24.0f));
                scrollView.addView(container);

                LinearLayout header = new LinearLayout(activity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(activity);
                icon.setImageDrawable(activity.getMetricIcon("reminder", Color.rgb(193, 132, 96)));
                header.addView(icon, new LinearLayout.LayoutParams(activity.dpToPx(24.0f), activity.dpToPx(24.0f)));
                TextView title = activity.createTextView("删除提醒", 21.0f, MainActivity.colorTextDark, Gravity.START | Gravity.CENTER_VERTICAL);
                title.setPadding(activity.dpToPx(8.0f), 0, 0, 0);
                header.addView(title, new LinearLayout.LayoutParams(0, activity.dpToPx(46.0f), 1.0f));
                TextView close = activity.createTextView("×", 28.0f, MainActivity.colorTextMuted, Gravity.CENTER);
                close.setBackground(activity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 2, 18.0f));
                // The close button here and the back button below both use
                // MemberDialogClickListener with the same pet, in modes 0 and 1.
                close.setOnClickListener(new MemberDialogClickListener(activity, reminderDialog, (PetSnapshot) extra, 0));
                header.addView(close, new LinearLayout.LayoutParams(activity.dpToPx(38.0f), activity.dpToPx(38.0f)));
                container.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(46.0f)));
                container.addView(activity.createTextView("勾选需要删除的提醒，可一次选择多项。", 11.0f, MainActivity.colorTextMuted, Gravity.START), activity.createMarginParams(-1, -2, 5, 8));

                PetSnapshot targetPet = (PetSnapshot) extra;
                ArrayList reminders = activity.loadReminders(targetPet.id);
                // One selection list is shared by every row listener and by the confirm listener,
                // so taps on rows build the set that the confirm button acts on.
                ArrayList selectedReminders = new ArrayList();
                // Created before the loop because each row's ClickAction receives it along with
                // that row's own mark view.
                TextView confirmText = activity.createTextView("删除已选", 14.0f, MainActivity.colorTextDark, Gravity.CENTER);
                for (Reminder reminder : (ArrayList<Reminder>) reminders) {
                    LinearLayout row = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
                    row.setPadding(activity.dpToPx(14.0f), activity.dpToPx(7.0f), activity.dpToPx(11.0f), activity.dpToPx(7.0f));
                    row.setMinimumHeight(activity.dpToPx(62.0f));
                    row.setBackground(activity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 1, 15.0f));
                    LinearLayout info = new LinearLayout(activity);
                    info.setOrientation(LinearLayout.VERTICAL);
                    info.addView(activity.createTextView(reminder.content, 14.0f, MainActivity.colorTextDark, Gravity.START));
                    info.addView(activity.createTextView(MainActivity.describeReminderSchedule(reminder), 11.0f, MainActivity.colorTextMuted, Gravity.START));
                    row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    // The mark starts empty, and ClickAction mode 3 receives it together with the
                    // row's reminder.
                    TextView mark = activity.createTextView("", 18.0f, -1, Gravity.CENTER);
                    mark.setBackground(activity.roundedBackground(MainActivity.colorSurface, Color.rgb(203, 169, 143), 1, 8.0f));
                    row.addView(mark, new LinearLayout.LayoutParams(activity.dpToPx(29.0f), activity.dpToPx(29.0f)));
                    row.setOnClickListener(new ClickAction(activity, selectedReminders, reminder, mark, confirmText, 3));
                    container.addView(row, activity.createMarginParams(-1, -2, 8, 0));
                }

                LinearLayout actions = new LinearLayout(activity);
                TextView backText = activity.createTextView("返回", 13.0f, MainActivity.colorTextMuted, Gravity.CENTER);
                backText.setBackground(activity.roundedBackground(MainActivity.colorCream, MainActivity.colorBorder, 2, 15.0f));
                backText.setOnClickListener(new MemberDialogClickListener(activity, reminderDialog, targetPet, 1));
                actions.addView(backText, new LinearLayout.LayoutParams(0, activity.dpToPx(46.0f), 1.0f));
                confirmText.setTypeface(activity.typeface, Typeface.BOLD);
                confirmText.setBackground(activity.roundedBackground(Color.rgb(239, 219, 202), Color.rgb(193, 132, 96), 1, 15.0f));
                LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, activity.dpToPx(46.0f), 1.0f);
                confirmParams.leftMargin = activity.dpToPx(8.0f);
                actions.addView(confirmText, confirmParams);
                container.addView(actions, activity.createMarginParams(-1, activity.dpToPx(46.0f), 16, 0));
                // The confirm listener receives the selection, the full loaded list, the pet and
                // the dialog through ClickAction mode 4.
                confirmText.setOnClickListener(new ClickAction(activity, selectedReminders, reminders, targetPet, reminderDialog, 4));

                reminderDialog.setContentView(scrollView);
                reminderDialog.show();
                Window window = reminderDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The width is 88 percent of the screen width; for example, 1080 px gives
                    // (int)(1080 × 0.88) = 950 px.
                    window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) owner;
                // Trims and lowercases with Locale.ROOT, so the check below does not depend on the
                // device language.
                String trimmedEmail = ((EditText) payload).getText().toString().trim().toLowerCase(Locale.ROOT);
                // Accepts 1 to 25 lowercase ASCII letters or digits: " Ab12 " becomes ab12 and
                // passes, while a_b or an empty field fails and only a toast is shown.
                if (!trimmedEmail.matches("^[a-z0-9]{1,25}$")) {
                    Toast.makeText(activity, "账号需为 1 至 25 位数字或字母", Toast.LENGTH_SHORT).show();
                    return;
                }
                TextView sendButton = (TextView) extra;
                // The send button is disabled and relabelled before TaskRunner mode 3 starts on
                // the activity executor, so it cannot be pressed again while the request is
                // queued.
                sendButton.setEnabled(false);
                sendButton.setText("正在发送…");
                activity.executor.execute(new TaskRunner(activity, trimmedEmail, (Dialog) dialog, sendButton, 3));
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) owner;
                // Edits a copy, so the payload object itself is not changed; the trimmed remark
                // goes on the copy, which is then saved and queued as a profile change.
                PetSnapshot editedPet = ((PetSnapshot) payload).copy();
                editedPet.remark = ((EditText) extra).getText().toString().trim();
                activity.profileStore.saveMember(editedPet);
                activity.queueChange(editedPet.id, "profile");
                ((Dialog) dialog).dismiss();
                // Rebuilds the page that is currently shown after the dialog closes.
                activity.showPage(activity.currentPage);
                return;
            }
            case 8: {
                ShopActivity shopActivity = (ShopActivity) owner;
                Product selectedProduct = (Product) payload;
                // Toggles the product's favorite, rebuilds the shop content, then fills the detail
                // frame again with the same dialog and product.
                shopActivity.favorites.toggleFavorite(selectedProduct.id);
                shopActivity.buildContent();
                shopActivity.populateDetail((FrameLayout) extra, (Dialog) dialog, selectedProduct);
                return;
            }
            default: {
                // Every mode outside 0 to 8 lands here and needs a ShopView owner; it repeats the
                // mode 8 steps on the view.
                ShopView shopView = (ShopView) owner;
                Product selectedProduct = (Product) payload;
                String productId = selectedProduct.id;
                shopView.favorites.toggleFavorite(productId);
                shopView.buildContent();
                shopView.populateDetail((FrameLayout) extra, (Dialog) dialog, selectedProduct);
                return;
            }
        }
    }
}

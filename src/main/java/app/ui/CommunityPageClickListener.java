/*
 * Routes taps on the community screens to CommunityActivity, holding only the activity, an action
 * code and an optional post, all fixed at construction. onClick switches on the code: most cases
 * call one activity method, while the comments view and the message menu build their own Dialog.
 * Those two first call createPanel for a titled panel with a close button, add their rows, then
 * hand it to show, which sets the content, shows the dialog and sizes its window. Any code not
 * listed in the switch, such as 1 or 10, falls to the default and reloads the feed.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xunbei.mgprj.R;
import com.zalvivex.community.CommunityActivity;

/**
 * Clicks of the community pages, by action: 0 and 9 back to listSection; 2, 11 and 12 back to
 * the feed; 3 and 8 publish (not open yet); 4 and 5 the avatar picker; 6 the nickname editor of
 * MainActivity; 7 the interaction message menu; 10 the next feed page. Built with a post, it
 * shows that post's comments.
 */
public final class CommunityPageClickListener implements View.OnClickListener {
    public final CommunityActivity activity;
    public final int action;
    public final Post post;

    /**
     * post stays null here, so this constructor suits only codes other than -1; -1 reaches
     * showComments, which reads post.
     */
    public CommunityPageClickListener(CommunityActivity activity, int action) {
        this.activity = activity;
        this.action = action;
        this.post = null;
    }

    /**
     * The fixed code -1 is what makes onClick route to showComments.
     */
    public CommunityPageClickListener(CommunityActivity activity, Post post) {
        this.activity = activity;
        this.action = -1;
        this.post = post;
    }

    @Override
    public void onClick(View view) {
        CommunityActivity activity = this.activity;
        switch (action) {
            case -1:
                showComments();
                return;
            case 0:
            case 9:
                // listSection is read at click time, so the target follows whatever the activity
                // holds then, not when the listener was built.
                activity.switchSection(activity.listSection, true);
                return;
            case 2:
            case 11:
            case 12:
                activity.switchSection("feed", true);
                return;
            case 3:
            case 8:
                activity.showFeatureUnavailableDialog();
                return;
            case 4:
            case 5:
                activity.showAvatarPicker();
                return;
            case 6:
                // MainActivity opens its nickname dialog for this screen and reopens the profile afterwards.
                new CommunityTabClickListener(activity, "nickname", 0).onClick(view);
                return;
            case 7: {
                Dialog dialog = new Dialog(activity);
                // The panel is built first so that the four rows are appended below its header.
                LinearLayout panel = createPanel(dialog, "\u4e92\u52a8\u6d88\u606f");
                panel.addView(activity.createMenuRow(dialog, "comment", R.drawable.ic_post_comment, "\u8bc4\u8bba\u4e0e\u56de\u590d",
                        "\u770b\u770b\u8c01\u8bc4\u8bba\u6216\u56de\u590d\u4e86\u4f60", CommunityActivity.orangeAccent), activity.createLayoutParams(-1, -2, 10, 0));
                panel.addView(activity.createMenuRow(dialog, "like", R.drawable.ic_message_like, "\u6536\u5230\u7684\u8d5e",
                        "\u770b\u770b\u54ea\u4e9b\u5ba0\u53cb\u559c\u6b22\u4e86\u4f60\u7684\u52a8\u6001", CommunityActivity.pinkAccent), activity.createLayoutParams(-1, -2, 8, 0));
                panel.addView(activity.createMenuRow(dialog, "follow", R.drawable.ic_message_follow, "\u65b0\u589e\u5173\u6ce8",
                        "\u6b22\u8fce\u65b0\u670b\u53cb\u6765\u5230\u4f60\u7684\u5ba0\u7269\u793e\u533a", CommunityActivity.greenAccent), activity.createLayoutParams(-1, -2, 8, 0));
                panel.addView(activity.createMenuRow(dialog, "dm", R.drawable.ic_profile_messages, "\u79c1\u4fe1",
                        "\u5ba0\u53cb\u53d1\u6765\u7684\u6d88\u606f", CommunityActivity.accentBlue), activity.createLayoutParams(-1, -2, 8, 0));
                // The rows clear this listener before they replace the menu with their own dialog.
                dialog.setOnDismissListener(new VideoStopOnDismissListener(activity, 0));
                show(dialog, panel);
                return;
            }
            default:
                // Reached by 1, 10 and every code the cases above do not name.
                activity.loadFeed(true);
        }
    }

    /** The comments of one post, read only: the code offers no way to write one. */
    private void showComments() {
        Dialog dialog = new Dialog(activity);
        // The count in the title is taken once, when the dialog opens.
        LinearLayout panel = createPanel(dialog, "\u8bc4\u8bba \u00b7 " + post.comments.size());
        LinearLayout list = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        // With no comments, the loop below adds nothing, so this placeholder is the only child of
        // the list.
        if (post.comments.isEmpty()) {
            // -1 is MATCH_PARENT; the placeholder gets a fixed 160 dp height.
            list.addView(activity.createEmptyState("\u2661", "\u8fd8\u6ca1\u6709\u8bc4\u8bba"), new LinearLayout.LayoutParams(-1, activity.dp(160)));
        }
        for (Comment comment : post.comments) {
            LinearLayout card = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
            card.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            card.setBackground(activity.round(CommunityActivity.cardColor, Color.rgb(232, 217, 203), 1, 14));
            // The author name takes the comment's own nickname colour, which is an empty string
            // unless it was set.
            TextView name = activity.createTextView(comment.authorName, 12, CommunityActivity.parseHexColor(comment.nicknameColor), Gravity.START);
            name.setTypeface(activity.typeface, Typeface.BOLD);
            card.addView(name);
            card.addView(activity.createTextView(comment.content, 13, CommunityActivity.inkColor, Gravity.START), activity.createLayoutParams(-1, -2, 3, 0));
            card.addView(activity.createTextView(CommunityActivity.formatRelativeTime(comment.createdAt), 10, CommunityActivity.mutedInkColor, Gravity.END),
                    activity.createLayoutParams(-1, -2, 4, 0));
            list.addView(card, activity.createLayoutParams(-1, -2, 0, 7));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // The scroll area has a fixed 350 dp height, so a long list scrolls inside the dialog
        // instead of stretching it.
        panel.addView(scroll, activity.createLayoutParams(-1, activity.dp(350), 10, 0));
        show(dialog, panel);
    }

    /** A dialog panel with a title and a close button, in the style of the other community dialogs. */
    private LinearLayout createPanel(Dialog dialog, String title) {
        // Requesting a window feature has to happen before setContentView, which show calls later;
        // creating the panel first keeps that order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(18), activity.dp(17), activity.dp(18), activity.dp(17));
        panel.setBackground(activity.round(CommunityActivity.paperBackground, CommunityActivity.inkColor, 2, 22));
        LinearLayout header = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
        TextView titleView = activity.createTextView(title, 19, CommunityActivity.inkColor, Gravity.START);
        titleView.setTypeface(activity.typeface, Typeface.BOLD);
        header.addView(titleView, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        TextView close = activity.createTextView("\u00d7", 25, CommunityActivity.mutedInkColor, Gravity.CENTER);
        close.setContentDescription("\u5173\u95ed");
        // The × button dismisses the same dialog the panel is placed in.
        close.setOnClickListener(new DismissClickListener(dialog, 0));
        header.addView(close, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
        panel.addView(header);
        return panel;
    }

    private void show(Dialog dialog, LinearLayout panel) {
        dialog.setContentView(panel);
        dialog.show();
        // The window is sized after show(), once the dialog has a window to size.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded, bordered shape show as the
            // dialog's edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 88% of the screen, for example 1080 px gives (int) 950.4 = 950 px; -2
            // lets the height wrap the content.
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88f), -2);
        }
    }
}

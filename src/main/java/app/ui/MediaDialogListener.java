/*
 * Two constructors fix the listener's role: the CommunityActivity one sets mode 0 for picking a
 * profile avatar, and the MainActivity one sets mode 1 for a full-screen image viewer over a list
 * of URIs, starting at index. The viewer stacks two ImageViews and keeps the position, visible
 * slot and pending target in one-element arrays. Those arrays are shared with
 * SwipePagerTouchListener, which swaps images on swipes and updates the counter. The avatar path
 * saves the clamped index, dismisses the picker, switches to the profile section and runs a
 * ScrollOrSyncTask on the activity's executor.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

public final class MediaDialogListener implements View.OnClickListener {
    /**
     * 0 is the avatar pick and 1 is the image viewer; only the constructors set it.
     */
    public final int mode;
    public final Activity activity;
    public final int index;
    /**
     * Holds a Dialog in mode 0 and an ArrayList of Uri in mode 1; onClick casts it according to
     * mode.
     */
    public final Object data;

    public MediaDialogListener(CommunityActivity activity, int index, Dialog data) {
        this.mode = 0;
        this.activity = activity;
        this.index = index;
        this.data = data;
    }

    public MediaDialogListener(MainActivity activity, ArrayList data, int index) {
        this.mode = 1;
        this.activity = activity;
        this.data = data;
        this.index = index;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        Object data = this.data;
        int index = this.index;
        Activity activity = this.activity;
        switch (this.mode) {
            case 0:
                // Store the chosen avatar (clamped to 0..19), close the picker and sync it in the background
                CommunityActivity community = (CommunityActivity) activity;
                // Clamping stores 25 as 19 and -3 as 0, but the ScrollOrSyncTask below receives
                // the unclamped index. apply() writes the preference asynchronously.
                community.postRepository.prefs.edit().putInt("profile_avatar_index_v1", Math.max(0, Math.min(19, index))).apply();
                ((Dialog) data).dismiss();
                community.switchSection("profile", false);
                ScrollOrSyncTask task = new ScrollOrSyncTask(community, index, 0);
                community.executor.execute(task);
                break;
            default:
                // Two slots: one shows the current image while the other is loaded with the
                // neighbour during a swipe.
                ImageView[] pageViews = new ImageView[2];
                MainActivity mainActivity = (MainActivity) activity;
                Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                FrameLayout container = new FrameLayout(mainActivity);
                container.setBackgroundColor(Color.rgb(26, 24, 23));
                FrameLayout pager = new FrameLayout(mainActivity);
                container.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ImageView view0 = new ImageView(mainActivity);
                pageViews[0] = view0;
                view0.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view0.setBackgroundColor(Color.rgb(26, 24, 23));
                ImageView view1 = new ImageView(mainActivity);
                pageViews[1] = view1;
                view1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view1.setBackgroundColor(Color.rgb(26, 24, 23));
                pager.addView(view0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                pager.addView(view1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Slot 1 starts hidden, matching activePage[0] = 0, which marks slot 0 as the
                // visible one.
                view1.setVisibility(View.INVISIBLE);
                // The longer screen side is passed to loadImage as its size argument. For example,
                // a 1080x2400 display gives 2400 in either orientation.
                int max = Math.max(mainActivity.getResources().getDisplayMetrics().widthPixels, mainActivity.getResources().getDisplayMetrics().heightPixels);
                // One-element arrays act as mutable cells shared with the touch listener.
                // transition starts at -1, the value the touch code uses for "no neighbour
                // selected".
                int[] currentIndex = {index};
                int[] activePage = {0};
                int[] transition = {-1};
                // index must lie within the list, otherwise get throws IndexOutOfBoundsException.
                mainActivity.loadImage(pageViews[activePage[0]], (Uri) ((ArrayList) data).get(currentIndex[0]), max);
                // The counter is 1-based, so index 2 of 5 shows "3 / 5". A color of -1 is opaque
                // white.
                TextView counter = mainActivity.createTextView((currentIndex[0] + 1) + " / " + ((ArrayList) data).size(), 13.0f, -1, Gravity.CENTER);
                counter.setBackground(mainActivity.roundedBackground(Color.argb(88, 255, 255, 255), 0, 0, 14.0f));
                FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(mainActivity.dpToPx(64.0f), mainActivity.dpToPx(30.0f), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                counterParams.topMargin = mainActivity.dpToPx(34.0f);
                container.addView(counter, counterParams);
                // down receives the ACTION_DOWN x and y, and drag receives the last horizontal and
                // vertical drag offsets; both are written by the touch listener.
                float[] down = new float[2];
                float[] drag = new float[2];
                // A single listener instance serves both slots, so its shared state follows
                // whichever slot is currently visible.
                View.OnTouchListener pagerTouch = new SwipePagerTouchListener(mainActivity, down, drag, transition, pageViews, activePage, pager, currentIndex, (ArrayList) data, max, counter, dialog);
                view0.setOnTouchListener(pagerTouch);
                view1.setOnTouchListener(pagerTouch);
                TextView close = mainActivity.createTextView("\u00d7", 34.0f, -1, Gravity.CENTER);
                close.setIncludeFontPadding(false);
                close.setBackground(mainActivity.roundedBackground(Color.argb(88, 255, 255, 255), 0, 0, 22.0f));
                close.setOnClickListener(new DismissClickListener(dialog, 8));
                FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(mainActivity.dpToPx(44.0f), mainActivity.dpToPx(44.0f), Gravity.TOP | Gravity.RIGHT);
                closeParams.topMargin = mainActivity.dpToPx(28.0f);
                closeParams.rightMargin = mainActivity.dpToPx(16.0f);
                container.addView(close, closeParams);
                dialog.setContentView(container);
                // show() runs first, then the window is made transparent and full screen so the
                // dark container covers the display.
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    break;
                }
                break;
        }
    }
}

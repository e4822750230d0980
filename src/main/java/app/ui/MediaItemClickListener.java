/*
 * Click handler for one media item in MainActivity, with the action chosen by mode. Mode 0 removes
 * the item's Uri from the activity's selection and refreshes the grid. Any other mode plays the
 * Uri in a full-screen video dialog with a close button. It reads and writes the activity's
 * selectedMedia, pendingUri and emptyHintView directly.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvivex.memory.MainActivity;

public final class MediaItemClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Uri uri;

    public MediaItemClickListener(MainActivity activity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onClick(View view) {
        Uri uri = this.uri;
        MainActivity activity = this.activity;
        switch (mode) {
        case 0:
            activity.selectedMedia.remove(uri);
            // After removal, the first remaining selection becomes the pending Uri, or null once
            // the list is empty; e.g. removing A from [A, B] leaves pendingUri B.
            activity.pendingUri = activity.selectedMedia.isEmpty() ? null : activity.selectedMedia.get(0);
            // The hint view may be absent, hence the null check; the text is recomputed from the
            // updated selection before the grid is rebuilt.
            if (activity.emptyHintView != null) activity.emptyHintView.setText(activity.emptyHintText());
            activity.rebuildMediaGrid();
            break;
        default:
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            FrameLayout overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(Color.rgb(26, 24, 23));

            VideoView videoView = new VideoView(activity);
            MediaController controller = new MediaController(activity);
            // The controller is anchored to the video view so its playback controls appear over
            // the video.
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new VideoPreparedListener(videoView, controller));
            videoView.setOnErrorListener(new VideoErrorListener(activity));
            overlay.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            TextView close = activity.createTextView("×", 34, Color.WHITE, Gravity.CENTER);
            close.setIncludeFontPadding(false);
            close.setBackground(activity.roundedBackground(Color.argb(110, 44, 41, 39), 0, 0, 22));
            close.setOnClickListener(new DismissClickListener(dialog, 12));
            // The close button is a 44 dp square pinned to the top-right corner, 28 dp from the
            // top and 16 dp from the right edge.
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(activity.dpToPx(44),
                    activity.dpToPx(44), Gravity.TOP | Gravity.RIGHT);
            closeParams.topMargin = activity.dpToPx(28);
            closeParams.rightMargin = activity.dpToPx(16);
            overlay.addView(close, closeParams);

            // Every way of dismissing the dialog, the close button or back, goes through this
            // listener, which is given the video view.
            dialog.setOnDismissListener(new VideoStopOnDismissListener(videoView, 3));
            dialog.setContentView(overlay);
            dialog.show();
            // The window is adjusted after show(). A transparent background drops the default
            // dialog frame and MATCH_PARENT stretches the dialog over the screen. getWindow() may
            // return null, hence the check.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            break;
        }
    }
}

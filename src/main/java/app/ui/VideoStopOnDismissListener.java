package app.ui;

import android.content.DialogInterface;
import android.widget.VideoView;

import com.zalvivex.community.CommunityActivity;

/**
 * On dismiss, kind 3 stops the video of a player dialog; the community kinds redraw the current
 * section so the unread badges show the counts just reset.
 */
public final class VideoStopOnDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public VideoStopOnDismissListener(CommunityActivity activity, int kind) {
        this.kind = kind;
        this.target = activity;
    }

    public VideoStopOnDismissListener(VideoView videoView, int kind) {
        this.kind = kind;
        this.target = videoView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 3) {
            ((VideoView) target).stopPlayback();
        } else {
            CommunityActivity activity = (CommunityActivity) target;
            activity.switchSection(activity.currentSection, false);
        }
    }
}

/*
 * Starts a prepared video once, without looping, and briefly shows its playback controls.
 */
package app.ui;

import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MediaController controller;
    public final VideoView videoView;

    public VideoPreparedListener(VideoView videoView, MediaController mediaController) {
        this.videoView = videoView;
        this.controller = mediaController;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(false);
        this.videoView.start();
        // The controller hides itself again after 1800 ms.
        this.controller.show(1800);
    }
}

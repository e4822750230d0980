package app.ui;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

/**
 * Tells the user that a video cannot be played.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public VideoErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        Toast.makeText(activity, "\u89c6\u9891\u6682\u65f6\u65e0\u6cd5\u64ad\u653e", Toast.LENGTH_SHORT).show();
        return true;
    }
}

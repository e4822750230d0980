/*
 * Click handler that moves a SeekBar by one step: mode 0 decrements and any other mode increments,
 * clamped to 0 and getMax(); e.g. with max 10, progress 10 stays 10 on increment.
 */
package app.ui;

import android.view.View;
import android.widget.SeekBar;

public final class SeekBarStepListener implements View.OnClickListener {
    public final int mode;
    public final SeekBar bar;

    public SeekBarStepListener(SeekBar seekBar, int mode) {
        this.mode = mode;
        this.bar = seekBar;
    }

    @Override
    public void onClick(View view) {
        SeekBar seekBar = this.bar;
        switch (mode) {
        case 0:
            seekBar.setProgress(Math.max(0, seekBar.getProgress() - 1));
            break;
        default:
            seekBar.setProgress(Math.min(seekBar.getMax(), seekBar.getProgress() + 1));
            break;
        }
    }
}

/*
 * Turns seek bar progress into a rotation for the crop view's current item, clears the item's
 * offsets and shows the signed angle in a label.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class AngleSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final CropView cropView;
  public final TextView angleLabel;

  public AngleSeekListener(CropView cropView, TextView angleLabel) {
    this.cropView = cropView;
    this.angleLabel = angleLabel;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Progress is shifted by 180, so progress 180 means no rotation and progress 90 gives −90.
    int angle = progress - 180;
    CropView cropView = this.cropView;
    CarouselItem carouselItem = cropView.item;
    if (carouselItem != null) {
      // The stored rotation is normalized into 0–359, so −90 becomes ((−90 % 360) + 360) % 360 =
      // 270.
      carouselItem.rotation = ((angle % 360) + 360) % 360;
      carouselItem.offsetX = 0.0f;
      carouselItem.offsetY = 0.0f;
      cropView.invalidate();
    }
    // The label shows the signed angle, not the normalized one.
    StringBuilder sb = new StringBuilder("\u5f53\u524d\u89d2\u5ea6\uff1a");
    sb.append(angle);
    sb.append("\u00b0");
    this.angleLabel.setText(sb.toString());
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}

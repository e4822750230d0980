/*
 * Click handler for a photo options dialog that dismisses the dialog first, then either opens the
 * community profile screen or starts picking media, depending on mode and the toCommunity flag.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

public final class PhotoPickClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Dialog dialog;
    public final boolean toCommunity;

    public PhotoPickClickListener(MainActivity activity, Dialog dialog,
                           boolean toCommunity, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.toCommunity = toCommunity;
    }

    @Override public void onClick(View ignored) {
        MainActivity activity = this.activity;
        Dialog dialog = this.dialog;
        boolean toCommunity = this.toCommunity;
        dialog.dismiss();
        // Mode 0 opens the community profile; any other mode starts the gallery picker.
        if (mode == 0) {
            // With toCommunity false, mode 0 only closes the dialog.
            if (toCommunity) {
                Intent intent = new Intent(activity, CommunityActivity.class);
                intent.putExtra("com.zalvivex.community.OPEN_SECTION", "profile");
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            return;
        }
        if (toCommunity) {
            // The flag is set before launching and reset if starting the picker throws, for
            // example when no app handles the request.
            activity.pickingMedia = true;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The wildcard type plus EXTRA_MIME_TYPES asks the gallery for both images and videos,
            // multiple selection is allowed, and 1201 identifies the result.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                activity.startActivityForResult(intent, 1201);
            } catch (Exception e) {
                activity.pickingMedia = false;
                Toast.makeText(activity, "当前系统图库暂不支持混合选择，请更新系统图库后重试",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Without the community flag, the activity's own pickImage flow is used.
            activity.pickImage();
        }
    }
}

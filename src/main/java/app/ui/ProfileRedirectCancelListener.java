/*
 * When a dialog is cancelled, opens the community screen on its profile section by passing the
 * section name as an intent extra. The transition animation is turned off by passing 0 for both
 * overridePendingTransition arguments.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalvivex.community.CommunityActivity;
import com.zalvivex.memory.MainActivity;

public final class ProfileRedirectCancelListener
        implements DialogInterface.OnCancelListener {

    public final MainActivity activity;

    public ProfileRedirectCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity holder = this.activity;
        Intent intent = new Intent(holder, CommunityActivity.class);
        intent.putExtra("com.zalvivex.community.OPEN_SECTION", "profile");
        holder.startActivity(intent);
        holder.overridePendingTransition(0, 0);
    }
}

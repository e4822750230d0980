package app.ui;

import android.view.View;

import com.zalvivex.memory.MainActivity;

/** Opens the auth screen with the opposite of the flag it was built with. */
public final class ToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean enabled;

    public ToggleClickListener(MainActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        boolean enabled = !this.enabled;
        activity.showAuthScreen(enabled);
    }
}

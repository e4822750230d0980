/*
 * Handles a click on a pet view by dispatching on the action given at construction: 0 opens the
 * reminder dialog, 1 calls handlePetClick, and any other value makes the pet's id the selected
 * album and re-shows the current page.
 */
package app.ui;

import android.view.View;

import com.zalvivex.memory.MainActivity;

public final class PetClickListener implements View.OnClickListener {
    public final int action;

    public final MainActivity activity;
    public final PetSnapshot item;

    public PetClickListener(MainActivity activity, PetSnapshot item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Each branch only forwards the stored pet to the activity; the listener keeps no state of
        // its own between clicks.
        switch (this.action) {
            case 0:
                final PetSnapshot petSnapshot = this.item;
                this.activity.showReminderDialog(petSnapshot);
                return;
            case 1:
                final PetSnapshot petSnapshot2 = this.item;
                this.activity.handlePetClick(petSnapshot2);
                return;
            default:
                final PetSnapshot petSnapshot3 = this.item;
                final MainActivity mainActivity = this.activity;
                final String albumId = petSnapshot3.id;
                // The id is stored on the activity and selected in profileStore before showPage
                // re-shows the current page.
                mainActivity.albumId = albumId;
                mainActivity.profileStore.select(albumId);
                mainActivity.showPage(mainActivity.currentPage);
        }
    }
}

package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Ends a committed swipe in the media viewer: the incoming slot becomes the active one, the old
 * slot is parked and the counter shows the new position.
 */
public final class SwipeCommitAction implements Runnable {
    public final int[] currentIndex, activeSlot, targetPage;
    public final int selected;
    public final ImageView[] slots;
    public final TextView counter;
    public final ArrayList uris;

    public SwipeCommitAction(int[] currentIndex, int selected, int[] activeSlot, ImageView[] slots, int[] targetPage, TextView counter, ArrayList uris) {
        this.currentIndex = currentIndex;
        this.selected = selected;
        this.activeSlot = activeSlot;
        this.slots = slots;
        this.targetPage = targetPage;
        this.counter = counter;
        this.uris = uris;
    }

    @Override
    public final void run() {
        ImageView old = slots[activeSlot[0]];
        old.setVisibility(View.INVISIBLE);
        old.setTranslationX(0f);
        old.setImageBitmap(null);
        activeSlot[0] = 1 - activeSlot[0];
        currentIndex[0] = selected;
        targetPage[0] = -1;
        counter.setText((selected + 1) + " / " + uris.size());
    }
}

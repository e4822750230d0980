/*
 * Drives the viewer dialog's two-slot horizontal image pager from raw touch events. DOWN records
 * the start point and cancels running slide animations. MOVE drags the visible slot and places the
 * neighbouring image in the other slot. UP or CANCEL either commits the swipe, snaps back, or
 * closes the dialog after a small tap. All state lives in one-element arrays shared with the
 * viewer's creator and SwipeCommitAction, so changes made here are seen there directly.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

public final class SwipePagerTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    /**
     * Holds the x and y of the last ACTION_DOWN.
     */
    public final float[] downPos;
    /**
     * [0] is the visible slot's last horizontal offset and [1] the last vertical drag; only [0]
     * drives decisions.
     */
    public final float[] translations;
    /**
     * Index of the neighbour loaded into the hidden slot, or -1 when there is none.
     */
    public final int[] targetPage;
    public final ImageView[] slots;
    /**
     * Which of the two slots is on screen; the other slot is always 1 minus this value.
     */
    public final int[] activeSlot;
    public final FrameLayout pager;
    public final int[] currentIndex;
    public final ArrayList uris;
    public final int maxDimension;
    public final TextView counter;
    public final Dialog dialog;

    public SwipePagerTouchListener(MainActivity activity, float[] downPos, float[] translations, int[] targetPage, ImageView[] slots, int[] activeSlot, FrameLayout pager, int[] currentIndex, ArrayList uris, int maxDimension, TextView counter, Dialog dialog) {
        this.activity = activity;
        this.downPos = downPos;
        this.translations = translations;
        this.targetPage = targetPage;
        this.slots = slots;
        this.activeSlot = activeSlot;
        this.pager = pager;
        this.currentIndex = currentIndex;
        this.uris = uris;
        this.maxDimension = maxDimension;
        this.counter = counter;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        // Every event returns true so the gesture
        // keeps arriving here.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                if ((event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL)) {
                    return true;
                }
                float dx = event.getX() - this.downPos[0];
                float dy = event.getY() - this.downPos[1];
                // The width is floored at 1, so a pager that has not been laid out still gives a
                // nonzero distance.
                int pageWidth = Math.max(1, this.pager.getWidth());
                int visibleSlot = this.activeSlot[0];
                View current = this.slots[visibleSlot];
                View next = this.slots[1 - visibleSlot];
                // A commit needs a neighbour, a last drag offset beyond 18% of the width, and a
                // mostly horizontal release. For example, a width of 1000 needs more than 180px.
                if (this.targetPage[0] < 0 || Math.abs(this.translations[0]) <= pageWidth * 0.18f || Math.abs(dx) <= Math.abs(dy)) {
                    MainActivity mainActivity = this.activity;
                    // Movement under 12dp on both axes counts as a tap. A tap on UP closes the
                    // viewer, while a CANCEL in that range snaps back instead.
                    if ((Math.abs(dx) < mainActivity.dpToPx(12.0f)) && (Math.abs(dy) < this.activity.dpToPx(12.0f))) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            this.dialog.dismiss();
                        } else {
                            current.animate().translationX(0.0f)
                                    .setDuration(180).start();
                            // The neighbour slides back out the way it came: after a left drag
                            // (negative offset) it returns to +pageWidth. MultiTaskRunnable mode 6
                            // then runs with that slot and targetPage.
                            next.animate()
                                    .translationX(this.translations[0] < 0.0f ? pageWidth : -pageWidth)
                                    .setDuration(180)
                                    .withEndAction(new MultiTaskRunnable(next, this.targetPage, 6))
                                    .start();
                        }
                    } else {
                        current.animate().translationX(0.0f)
                                .setDuration(180).start();
                        next.animate()
                                .translationX(this.translations[0] < 0.0f ? pageWidth : -pageWidth)
                                .setDuration(180)
                                .withEndAction(new MultiTaskRunnable(next, this.targetPage, 6))
                                .start();
                    }
                } else {
                    int selected = this.targetPage[0];
                    // The current slot leaves in the drag direction, so dragging left on a 1000px
                    // pager moves it to -1000.
                    float targetX = this.translations[0] < 0.0f ? -pageWidth : pageWidth;
                    current.animate().translationX(targetX).setDuration(180).start();
                    // SwipeCommitAction receives the chosen index and the shared index, slot,
                    // target and counter state, and runs only when the neighbour's slide ends.
                    SwipeCommitAction commit = new SwipeCommitAction(this.currentIndex, selected, this.activeSlot, this.slots, this.targetPage, this.counter, this.uris);
                    // A listener's end also comes when a new touch cancels the slide, so the page change still lands
                    next.animate().translationX(0.0f).setDuration(180).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The listener is removed first because it stays attached to this
                            // view's animator, and would otherwise run the commit again on a later
                            // animation of the slot.
                            next.animate().setListener(null);
                            commit.run();
                        }
                    }).start();
                }
            } else {
                float dx = event.getX() - this.downPos[0];
                float dy = event.getY() - this.downPos[1];
                int pageWidth = Math.max(1, this.pager.getWidth());
                // Vertical-dominant moves are ignored and leave the stored offsets unchanged.
                if (Math.abs(dx) <= Math.abs(dy)) {
                    return true;
                }
                // Dragging left (dx < 0) targets the next index and dragging right the previous
                // one. For example, index 0 dragged right gives -1, which is out of range.
                int selected = this.currentIndex[0] + (dx < 0.0f ? 1 : -1);
                boolean hit = selected >= 0 && selected < this.uris.size();
                float offsetX;
                // With a neighbour the offset follows the finger, clamped to one page width either
                // way. At an edge it moves only 24% of dx, so a 100px drag moves 24px.
                if (hit) {
                    offsetX = Math.max(-pageWidth, Math.min(pageWidth, dx));
                } else {
                    // Rubber-band effect when there is no neighbouring page
                    offsetX = dx * 0.24f;
                }
                int visibleSlot = this.activeSlot[0];
                View current = this.slots[visibleSlot];
                ImageView next = this.slots[1 - visibleSlot];
                current.setTranslationX(offsetX);
                this.translations[0] = offsetX;
                this.translations[1] = dy;
                if (hit) {
                    // The neighbour image is loaded only when the target changes, not on every
                    // MOVE.
                    if (this.targetPage[0] != selected) {
                        MainActivity mainActivity = this.activity;
                        Uri uri = (Uri) this.uris.get(selected);
                        mainActivity.loadImage(next, uri, this.maxDimension);
                    }
                    this.targetPage[0] = selected;
                    next.setVisibility(View.VISIBLE);
                    // The neighbour sits one page width beside the current slot and moves with it.
                    next.setTranslationX(offsetX + (dx < 0.0f ? pageWidth : -pageWidth));
                } else {
                    // At an edge no neighbour is shown, and -1 makes the release snap back.
                    this.targetPage[0] = -1;
                    next.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            this.downPos[0] = event.getX();
            this.downPos[1] = event.getY();
            this.translations[0] = 0.0f;
            this.targetPage[0] = -1;
            // Cancelling both slots' animations lets the new gesture start from wherever the slots
            // are now.
            this.slots[this.activeSlot[0]].animate().cancel();
            this.slots[1 - this.activeSlot[0]].animate().cancel();
        }
        return true;
    }
}

/*
 * Runs a two-slot image banner that pages through `items` in a loop, both from touch drags and
 * from a timer. At any moment one ImageView shows the current page and the other sits off-screen
 * holding the neighbour that `showPage` loaded. `onTouch` moves both views with the finger, then
 * either calls `slideTo` to finish the change or animates both views back. `scheduleAutoSlide`
 * posts this object as a Runnable, and `run` slides forward only while `isBannerVisible` holds.
 * The `animating`, `dragging` and `stagedDirection` fields are shared by all these paths and keep
 * a drag and an animation from overlapping.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

public final class BannerCarousel implements View.OnTouchListener, Runnable {
    public final MainActivity activity;
    public final FrameLayout container;
    /**
     * Exactly two views are used: `slots[activeSlot]` is on screen, and `slots[1 - activeSlot]` is
     * the spare for the next or previous page.
     */
    public final ImageView[] slots;
    public final DecelerateInterpolator interpolator;
    public final ArrayList items;
    public final int imageSize;
    public final PetSnapshot pet;
    public final TextView indicator;
    /**
     * Either 0 or 1. The spare slot is always found as `1 - activeSlot`.
     */
    public int activeSlot;
    public int pageIndex;
    /**
     * The sign of the page currently staged in the spare slot: 1 means the next page, -1 the
     * previous one.
     */
    public int stagedDirection;
    /**
     * True from the moment `slideTo` starts. While it is set, `slideTo` returns early and
     * `onTouch` swallows every event.
     */
    public boolean animating;
    public boolean dragging;
    public float touchDownX;
    public float touchDownY;
    /**
     * Horizontal finger travel since ACTION_DOWN, clamped to plus or minus the container width.
     */
    public float dragOffset;
    public long touchDownTime;

    public BannerCarousel(
        MainActivity activity,
        FrameLayout container,
        PetSnapshot pet,
        ArrayList items,
        ImageView[] slots,
        int imageSize,
        TextView indicator
    ) {
        this.activity = activity;
        this.container = container;
        this.pet = pet;
        this.items = items;
        this.slots = slots;
        this.imageSize = imageSize;
        this.indicator = indicator;
        // The same decelerating curve is shared by the slide, the commit and the snap-back
        // animations, so they all ease out alike.
        interpolator = new DecelerateInterpolator(1.35f);
    }

    /**
     * Animates the current view off-screen and the staged view to 0, taking `duration` ms. With
     * `direction > 0` the current view leaves to the left. The end action gets this carousel, the
     * direction and the outgoing view so it can finish the page change.
     */
    public void slideTo(final int direction, final long duration) {
        if (animating) {
            return;
        }
        // Staging first makes sure the spare slot holds the right page. If that page is already
        // staged, `showPage` returns without reloading it.
        showPage(direction);
        animating = true;
        // Before layout the width can be 0. Clamping it to 1 keeps the translations valid.
        final int width = Math.max(1, container.getWidth());
        final ImageView current = slots[activeSlot];
        final ImageView incoming = slots[1 - activeSlot];
        // Cancelling first stops a leftover snap-back from fighting the new animation.
        current.animate().cancel();
        incoming.animate().cancel();
        current.animate()
            .translationX(direction > 0 ? -width : width)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .start();
        incoming.animate()
            .translationX(0f)
            .setDuration(duration)
            .setInterpolator(interpolator)
            .withEndAction(new BackgroundTask2(this, direction, items, indicator, pet, current))
            .start();
    }

    /**
     * Loads the neighbouring page into the spare slot and parks it off-screen. stagedDirection records
     * which side is staged, so repeated calls for the same direction during a drag do not reload
     * the image.
     */
    public void showPage(int direction) {
        if (stagedDirection == direction) {
            return;
        }
        final int width = Math.max(1, container.getWidth());
        // Wraps in both directions. For example, with 5 items and `pageIndex` 0, direction -1
        // gives (0 - 1 + 5) % 5 = 4, the last item. `items` must not be empty, because modulo by a
        // size of 0 throws.
        final int index = (pageIndex + direction + items.size()) % items.size();
        final ImageView incoming = slots[1 - activeSlot];
        incoming.animate().cancel();
        CarouselItem item = (CarouselItem) items.get(index);
        activity.loadCarouselImage(incoming, item, imageSize);
        // Park the incoming slot just off-screen on the side it will slide in from
        incoming.setTranslationX(direction > 0 ? width : -width);
        incoming.setVisibility(View.VISIBLE);
        stagedDirection = direction;
    }

    public void scheduleAutoSlide() {
        // Removing before posting leaves at most one pending auto-slide, 5000 ms after the latest
        // call.
        container.removeCallbacks(this);
        container.postDelayed(this, 5000L);
    }

    public boolean isBannerVisible() {
        // Auto-sliding goes ahead only when the container is attached, the activity is on the
        // "home" page, and the banner's pet matches `activity.albumId`.
        return container.isAttachedToWindow() && "home".equals(activity.currentPage) && pet != null && pet.id.equals(activity.albumId);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches that arrive mid-animation are consumed, so a new drag cannot start from views
        // that are still moving.
        if (animating) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger on the banner cancels the pending auto-slide until the gesture ends.
                container.removeCallbacks(this);
                touchDownX = event.getX();
                touchDownY = event.getY();
                dragOffset = 0f;
                touchDownTime = System.currentTimeMillis();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - touchDownX;
                float deltaY = event.getY() - touchDownY;
                if (!dragging) {
                    // Movement under 7 dp on both axes still counts as a possible tap, so no drag
                    // starts yet.
                    if ((Math.abs(deltaX) < activity.dpToPx(7.0f) && Math.abs(deltaY) < activity.dpToPx(7.0f))) {
                        return true;
                    }
                    // Mostly vertical movement: let the parent scroll instead
                    if (Math.abs(deltaY) > Math.abs(deltaX)) {
                        scheduleAutoSlide();
                        // Returns false without marking a drag, so the event is not consumed here,
                        // and the timer is re-armed.
                        return false;
                    }
                    dragging = true;
                    // Once a horizontal drag is confirmed, the parent is stopped from taking the
                    // gesture over, for example to scroll.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                int moveWidth = Math.max(1, container.getWidth());
                dragOffset = Math.max(-moveWidth, Math.min(moveWidth, deltaX));
                // Dragging left (negative offset) reveals the next page (1), and dragging right
                // reveals the previous one (-1).
                int direction = dragOffset < 0f ? 1 : -1;
                showPage(direction);
                final ImageView current = slots[activeSlot];
                final ImageView incoming = slots[1 - activeSlot];
                current.setTranslationX(dragOffset);
                // The incoming view stays glued one width beside the current one. For example,
                // with width 1000 and offset -300, the next page sits at 700.
                incoming.setTranslationX(direction > 0 ? dragOffset + moveWidth : dragOffset - moveWidth);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives the parent back its right to intercept whatever the outcome.
                view.getParent().requestDisallowInterceptTouchEvent(false);
                if (!dragging) {
                    scheduleAutoSlide();
                    // A gesture that never became a drag is treated as a tap on ACTION_UP only.
                    // ACTION_CANCEL just re-arms the timer.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        view.performClick();
                    }
                    return true;
                }
                int settleWidth = Math.max(1, container.getWidth());
                long elapsed = Math.max(1L, System.currentTimeMillis() - touchDownTime);
                // Average speed in px/s over the whole gesture. For example, 150 px in 100 ms
                // gives 1500 px/s. `elapsed` is at least 1 to avoid dividing by zero.
                float velocity = Math.abs(dragOffset) * 1000f / elapsed;
                // The page change is kept only on ACTION_UP, and only when the drag covers 18% of
                // the width or moves faster than 620 dp/s. With width 1000, a 200 px drag commits.
                // ACTION_CANCEL always snaps back.
                boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP
                    && (Math.abs(dragOffset) >= settleWidth * 0.18f || velocity >= activity.dpToPx(620.0f));
                if (commit) {
                    int nextDirection = dragOffset < 0f ? 1 : -1;
                    float remaining = Math.max(0f, settleWidth - Math.abs(dragOffset));
                    // The duration scales with the distance still to cover, clamped to 140–320 ms.
                    // For example, 800 px left of 1000 gives 320 × 0.8 = 256 ms.
                    long carryDuration = Math.max(140L, Math.min(320L, (long) (320f * remaining / settleWidth)));
                    dragging = false;
                    slideTo(nextDirection, carryDuration);
                    return true;
                }
                // Not far or fast enough: snap back to the current page
                final ImageView currentImage = slots[activeSlot];
                final ImageView incomingImage = slots[1 - activeSlot];
                int bounceWidth = Math.max(1, container.getWidth());
                // If nothing was staged, the spare view is parked to the right.
                int bounceDirection = stagedDirection == 0 ? 1 : stagedDirection;
                currentImage.animate().cancel();
                incomingImage.animate().cancel();
                currentImage.animate()
                    .translationX(0f)
                    .setDuration(220L)
                    .setInterpolator(interpolator)
                    .start();
                // The spare view returns to its off-screen side over 220 ms. The end action
                // receives this carousel and that view.
                incomingImage.animate()
                    .translationX(bounceDirection > 0 ? bounceWidth : -bounceWidth)
                    .setDuration(220L)
                    .setInterpolator(interpolator)
                    .withEndAction(new MultiTaskRunnable(this, incomingImage, 10))
                    .start();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public void run() {
        // The timer stops here when the banner is off-screen or on another page. This method does
        // not post itself again.
        if (!isBannerVisible()) {
            return;
        }
        // A drag or slide already in progress wins, so this tick is skipped.
        if (!animating && !dragging) {
            showPage(1);
            slideTo(1, 520L);
        }
    }
}

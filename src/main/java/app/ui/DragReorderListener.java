/*
 * Touch handler that lets the user drag one card in a vertical list to reorder carousel pages. It
 * shares one-element arrays with its creator: startY holds the finger's raw Y at touch-down, and
 * dragState holds the index of the card being dragged, or -1. While the finger moves, the handler
 * only translates the card. On release it picks the nearest card slot, reorders and saves the page
 * list through the activity, moves the card view in its container and renumbers the page labels.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;

public final class DragReorderListener implements View.OnTouchListener {
    public final float[] startY;
    public final ArrayList cards;
    public final LinearLayout draggedView;
    public final int[] dragState;
    public final ScrollView scrollView;
    public final ArrayList pages;
    public final PetSnapshot owner;
    public final LinearLayout container;
    public final MainActivity activity;

    public DragReorderListener(MainActivity activity, float[] startY, ArrayList cards, LinearLayout draggedView, int[] dragState, ScrollView scrollView, ArrayList pages, PetSnapshot owner, LinearLayout container) {
        this.activity = activity;
        this.startY = startY;
        this.cards = cards;
        this.draggedView = draggedView;
        this.dragState = dragState;
        this.scrollView = scrollView;
        this.pages = pages;
        this.owner = owner;
        this.container = container;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        MainActivity activity = this.activity;
        // Records the start point but returns false, leaving the touch unconsumed for other
        // handlers.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.startY[0] = event.getRawY();
            return false;
        } else {
            ArrayList cards = this.cards;
            LinearLayout draggedView = this.draggedView;
            int fromIndex = cards.indexOf(draggedView);
            // Nothing happens unless dragState marks this very card as dragging; once it is reset
            // to -1, every later event returns false.
            if (fromIndex >= 0 && this.dragState[0] == fromIndex) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    draggedView.setTranslationY(event.getRawY() - this.startY[0]);
                    return true;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // ACTION_CANCEL keeps toIndex equal to fromIndex, so the card only snaps back.
                    int toIndex = fromIndex;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Drop target is the card whose vertical center is closest to the finger;
                        // the dragged card's own slot is measured without its drag offset
                        int[] location = new int[2];
                        draggedView.getLocationOnScreen(location);
                        // Example: finger at raw Y 500, own slot center at 480 (20 away), another
                        // card centered at 620 (120 away). The own slot wins and the order stays
                        // unchanged.
                        float closestDistance = Math.abs(event.getRawY() - (location[1] - draggedView.getTranslationY() + draggedView.getHeight() / 2.0F));
                        toIndex = fromIndex;

                        for (int index = 0; index < cards.size(); ++index) {
                            if (index != fromIndex) {
                                View card = (View) cards.get(index);
                                card.getLocationOnScreen(location);
                                float top = (float) location[1];
                                float centerY = (float) card.getHeight() / 2.0F + top;
                                float distance = Math.abs(event.getRawY() - centerY);
                                if (distance < closestDistance) {
                                    toIndex = index;
                                    closestDistance = distance;
                                }
                            }
                        }
                    }

                    // Visual drag state is cleared and the scroll view may intercept touches again
                    // before any reordering happens.
                    draggedView.animate().translationY(0.0F).setDuration(120L).start();
                    draggedView.setAlpha(1.0F);
                    draggedView.setElevation(0.0F);
                    this.dragState[0] = -1;
                    this.scrollView.requestDisallowInterceptTouchEvent(false);
                    if (toIndex != fromIndex) {
                        ArrayList pages = this.pages;
                        CarouselItem item = (CarouselItem) pages.remove(fromIndex);
                        // After the removal the list is one shorter, and the clamp keeps the index
                        // valid. With three pages, moving 0 to 2 removes page 0 and inserts at
                        // min(2, 2), the end.
                        pages.add(Math.max(0, Math.min(toIndex, pages.size())), item);
                        // The reordered pages are saved under the owner's id before any view
                        // changes.
                        activity.saveCarousel(this.owner.id, pages);
                        // Layout params are captured before removal so the view is re-added with
                        // the same params.
                        ViewGroup.LayoutParams layoutParams = draggedView.getLayoutParams();
                        cards.remove(fromIndex);
                        cards.add(toIndex, draggedView);
                        LinearLayout container = this.container;
                        container.removeView(draggedView);
                        // The offset of 2 keeps card i at container child i + 2, leaving the first
                        // two children in place.
                        container.addView(draggedView, toIndex + 2, layoutParams);

                        // Renumber the page labels after the move
                        for (int index = 0; index < cards.size(); ++index) {
                            // Expects the label at child 0 of the card's child 1; cards with
                            // another structure are skipped. The text uses the new 1-based
                            // position.
                            View card = (View) cards.get(index);
                            if (card instanceof ViewGroup) {
                                View header = ((ViewGroup) card).getChildAt(1);
                                if (header instanceof ViewGroup && ((ViewGroup) header).getChildCount() > 0) {
                                    View label = ((ViewGroup) header).getChildAt(0);
                                    if (label instanceof TextView) {
                                        ((TextView) label).setText("\u7b2c " + (index + 1) + " \u5f20");
                                    }
                                }
                            }
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}

/*
 * Lets the user drag a tab along a horizontal tab bar and drop it at a new position. Drag state
 * lives in MainActivity, where dragStartX and currentKey are shared by every tab's listener. On
 * release, the drop index comes from the bar's children, the entry is moved in owner.profileStore,
 * and showPage rebuilds the home page.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class TabDragListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final PetSnapshot tab;
    public final LinearLayout tabView;
    public final LinearLayout tabBar;

    public TabDragListener(MainActivity activity, PetSnapshot tab, LinearLayout tabView, LinearLayout tabBar) {
        this.activity = activity;
        this.tab = tab;
        this.tabView = tabView;
        this.tabBar = tabBar;
    }

    @Override
    public final boolean onTouch(android.view.View view, MotionEvent event) {
            MainActivity owner = activity;
                // DOWN stores the finger's raw X in owner.dragStartX. MOVE and UP act only for
                // the tab whose name equals owner.currentKey, dragging it by the offset from that
                // point.
                if (event.getAction()==MotionEvent.ACTION_DOWN) owner.dragStartX = event.getRawX(); else if (tab.id.equals(owner.currentKey)&&event.getAction()==MotionEvent.ACTION_MOVE) { tabView.setTranslationX(event.getRawX()-owner.dragStartX); return true; } else if (tab.id.equals(owner.currentKey)&&(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL)) {
                    // The target is the first child whose horizontal centre lies right of the
                    // finger, or the last index otherwise. With three 100 px children starting at
                    // 0, x = 160 gives 2, because 160 is not below 50 or 150 but is below 250.
                    int[] loc=new int[2]; tabBar.getLocationOnScreen(loc); float x=event.getRawX()-loc[0]; int target=tabBar.getChildCount()-1; for(int k=0;k<tabBar.getChildCount();k++){View c=tabBar.getChildAt(k); if(x<c.getLeft()+c.getWidth()/2f){target=k;break;}}
                    // The offset and alpha are reset and currentKey is cleared, which ends the
                    // drag before the list changes.
                    tabView.setTranslationX(0); tabView.setAlpha(1); owner.currentKey="";
                    // Move the dragged tab to the drop position and persist the new order.
                    SyncStore store = owner.profileStore; String name = tab.id; ArrayList<PetSnapshot> list = store.getAll(); PetSnapshot found = null;
                    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) { PetSnapshot item = (PetSnapshot) iterator.next(); if (item.id.equals(name)) { found = item; break; } }
                    // The index is clamped after removal, so a drop past the last child appends
                    // the entry at the end.
                    if (found != null) { list.remove(found); list.add(Math.max(0, Math.min(target, list.size())), found); store.setAll(list); }
                    // Returning true consumes the release. DOWN falls through to false, so taps
                    // still reach other handlers.
                    owner.showPage("home"); return true;
                }
                return false;
            }
        }

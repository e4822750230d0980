/*
 * Starts a drag reorder of a member on long press. It records the member's id as the activity's
 * current key, dims the row and shows a drag hint.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

public final class ReorderLongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public final PetSnapshot item;

    public final LinearLayout row;

    public ReorderLongClickListener(MainActivity activity, PetSnapshot member, LinearLayout row) {
        this.activity = activity;
        this.item = member;
        this.row = row;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        mainActivity.currentKey = this.item.id;
        // The row stays dimmed to 62% opacity; nothing here restores it.
        this.row.setAlpha(0.62f);
        Toast.makeText(mainActivity, "左右拖动可调整成员顺序", Toast.LENGTH_SHORT).show();
        // Returning true marks the long press as handled, so no ordinary click follows it.
        return true;
    }
}

package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyDismissListener implements DialogInterface.OnKeyListener {
    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returns true only for KEYCODE_BACK, swallowing the back key; all other keys pass
        // through.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}

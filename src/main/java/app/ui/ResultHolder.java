package app.ui;

import java.util.ArrayList;

/**
 * A mutable result holder. The constructor starts the list and the three strings empty, so they
 * are never null, while code starts at 0 and success at false.
 */
public final class ResultHolder {

    public int code;
    public final ArrayList items;
    public boolean success;
    public String message;
    public String cursor;
    public String nextCursor;

    public ResultHolder() {
        items   = new ArrayList();
        message = "";
        cursor  = "";
        nextCursor = "";
    }
}

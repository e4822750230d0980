/*
 * Holds one page of results with a cursor and a more-remaining flag. A null list or cursor becomes
 * an empty list or empty string.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ItemList extends ApiResult {
  public final List items;
  public final String cursor;
  public final boolean hasMore;

  public ItemList(boolean ok, String message, ArrayList items,
      String cursor, boolean hasMore) {
    super(ok, message);
    this.items = items == null ? new ArrayList() : items;
    this.cursor = cursor == null ? "" : cursor;
    this.hasMore = hasMore;
  }
}

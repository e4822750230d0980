/*
 * Orders posts, post-comment pairs or diary entries newest first, with the element type chosen by
 * mode. Modes 0 to 4 all compare Post.createdAt, mode 5 compares the comment's createdAt in a
 * PostCommentPair, and any other mode compares DiaryEntry.date. Arguments are cast without checks,
 * so a list whose type does not match the mode throws ClassCastException.
 */
package app.ui;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object object1, Object object2) {
        switch (this.mode) {
            case 0: {
                Post first = (Post) object1;
                Post second = (Post) object2;
                // The arguments are reversed for descending order: createdAt 100 against 200
                // returns positive, so the newer post sorts first.
                return Long.compare(second.createdAt, first.createdAt);
            }
            case 1: {
                Post first = (Post) object1;
                Post second = (Post) object2;
                return Long.compare(second.createdAt, first.createdAt);
            }
            case 2: {
                Post first = (Post) object1;
                Post second = (Post) object2;
                return Long.compare(second.createdAt, first.createdAt);
            }
            case 3: {
                Post first = (Post) object1;
                Post second = (Post) object2;
                return Long.compare(second.createdAt, first.createdAt);
            }
            case 4: {
                Post first = (Post) object1;
                Post second = (Post) object2;
                return Long.compare(second.createdAt, first.createdAt);
            }
            case 5: {
                PostCommentPair first = (PostCommentPair) object1;
                PostCommentPair second = (PostCommentPair) object2;
                return Long.compare(second.comment.createdAt, first.comment.createdAt);
            }
            default: {
                DiaryEntry first = (DiaryEntry) object1;
                DiaryEntry second = (DiaryEntry) object2;
                // Relies on the natural ordering of date, reversed, so later entries sort first.
                return second.date.compareTo(first.date);
            }
        }
    }
}

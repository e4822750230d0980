package app.ui;

/** A shop sub-category ("need" filter): id, the top-level category key it sits under, name and subtitle. */
public final class CategoryItem {
    public final String id;
    public final String parentId;
    public final String name;
    public final String subtitle;

    public CategoryItem(String id, String parentId, String name, String subtitle) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.subtitle = subtitle;
    }
}

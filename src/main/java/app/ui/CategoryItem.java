package app.ui;

/**
 * A shop sub-category ("need" filter): id, the top-level category key it sits under, name and
 * subtitle. ShopView reads id as brandId and the parent key as categoryKey.
 */
public final class CategoryItem {
    public final String id;
    public final String name;
    public final String subtitle;
    public final String brandId, categoryKey;

    public CategoryItem(String id, String parentId, String name, String subtitle) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        brandId = id;
        categoryKey = parentId;
    }
}

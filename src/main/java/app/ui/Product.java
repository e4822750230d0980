/*
 * Immutable holder of one shop product. The constructor stores the ten parsed values and then
 * fills each alias field from one of them, so the two names of a field hold the same value from
 * construction on.
 */
package app.ui;

import java.util.ArrayList;

/**
 * One shop product as parsed by ShopCatalog.parseProduct; never changed after parsing. The shop
 * screens read some fields under a second name, so those aliases are final copies.
 */
public final class Product {
    public final String id;
    public final String categoryId;
    public final String name;
    public final String price;
    public final String summary;
    public final ArrayList<String> badges;
    public final String coverImageUrl;
    public final ArrayList<String> detailImageUrls;
    public final String introduction;
    public final String purchaseUrl;
    public final String groupKey, title, imageUrl, description, taobaoUrl, url;
    public final ArrayList<String> tags, detailImages;

    public Product(String id, String categoryId, String name, String price, String summary, ArrayList<String> badges,
                   String coverImageUrl, ArrayList<String> detailImageUrls, String introduction, String purchaseUrl) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.price = price;
        this.summary = summary;
        this.badges = badges;
        this.coverImageUrl = coverImageUrl;
        this.detailImageUrls = detailImageUrls;
        this.introduction = introduction;
        this.purchaseUrl = purchaseUrl;
        groupKey = categoryId;
        title = name;
        imageUrl = coverImageUrl;
        description = introduction;
        taobaoUrl = url = purchaseUrl;
        // tags and detailImages are the very list objects passed in, not copies. A later change to
        // one of those lists therefore shows through both names, even though the fields themselves
        // are final.
        tags = badges;
        detailImages = detailImageUrls;
    }
}

/*
 * Builds an Android shop page in code: a header, a row of category boxes, a four-column grid of
 * brands for the selected category, and a two-column list of product cards drawn from the catalog
 * pair loaded at construction. The fields selectedCategory, selectedBrand and catalog are the
 * shared state. buildContent reads them on each call and rebuilds the whole tree, and
 * updateSelectedBrand keeps selectedBrand valid for the current category. Tapping a card or the
 * header star opens a dialog: a product detail view that is filled from a cached copy first and
 * then handed to a background task, or a favorites list filtered through favorites. The create*
 * helpers give every view the same palette, rounded font and rounded-corner backgrounds.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class ShopView extends FrameLayout {
    /**
     * Shared palette used by every helper below. The fields are public static, so other classes
     * can use the same colors.
     */
    public static final int colorBackground = Color.rgb(255, 249, 236);
    public static final int colorCard = Color.rgb(255, 253, 248);
    public static final int colorSelected = Color.rgb(249, 235, 219);
    public static final int colorText = Color.rgb(77, 64, 57);
    public static final int colorSubtext = Color.rgb(122, 105, 96);
    public static final int colorBorder = Color.rgb(214, 200, 186);
    public static final int colorAccent = Color.rgb(190, 61, 56);
    public static final int colorGold = Color.rgb(247, 207, 98);
    public static final int colorSelectedBorder = Color.rgb(215, 165, 126);

    /**
     * Parallel arrays: CATEGORY_KEYS[i] is matched against selectedCategory and product or brand
     * keys, and CATEGORY_LABELS[i] is the text shown for that same index, so both must keep the
     * same length and order.
     */
    public static final String[] CATEGORY_KEYS = new String[]{"cat", "dog", "exotic", "plant"};
    public static final String[] CATEGORY_LABELS = new String[]{"猫", "狗", "异宠", "盆栽"};

    public final Activity activity;
    public final MediaCache imageLoader;
    public final SyncStore favorites;
    /**
     * Used for every TextView through createText. Titles reuse it with Typeface.BOLD instead of
     * creating a second typeface.
     */
    public final Typeface roundedTypeface = Typeface.create("sans-serif-rounded", Typeface.NORMAL);

    /**
     * Starts at the first category key. It is matched by equals against CATEGORY_KEYS, brand
     * categoryKey and product groupKey, so a value outside CATEGORY_KEYS selects no category box.
     */
    public String selectedCategory = "cat";
    /**
     * An empty string means no brand filter. updateSelectedBrand replaces it with the first brand
     * of the category whenever the current value is not one of that category's brands.
     */
    public String selectedBrand = "";
    public MemoryStore catalog;
    public boolean destroyed;

    public ShopView(Activity activity) {
        super(activity);
        this.activity = activity;
        imageLoader = new MediaCache(activity);
        favorites = new SyncStore(activity);
        // The catalog must be loaded before updateSelectedBrand, because that method reads
        // catalog.first.
        catalog = ShopCatalog.getCatalog(activity);
        // Children such as card elevation shadows may draw into the padding area instead of being
        // clipped at it.
        setClipToPadding(false);
        updateSelectedBrand();
        buildContent();
        // The refresh is queued only after the first buildContent, so the page is already built
        // from the catalog returned by getCatalog before any refresh work starts.
        ShopCatalog.enqueueRefresh(activity, new RefreshCallback(2, this));
    }

    /**
     * Removes all children first, so calling it again replaces the page instead of stacking a
     * second copy. The layout is a FrameLayout root holding a ScrollView with one vertical column,
     * padded 18dp on three sides and 30dp at the bottom.
     */
    public final void buildContent() {
        removeAllViews();
        FrameLayout root = new FrameLayout(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport lets this column stretch to at least the scroll view's height, so a short
        // page (for example an empty product list) still fills the screen.
        LinearLayout content = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(18), dp(18), dp(30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = createText("严选商城", 29, colorText, Gravity.START);
        title.setTypeface(roundedTypeface, Typeface.BOLD);
        titles.addView(title);
        titles.addView(createText("为每一位家庭成员认真挑选", 13, colorSubtext, Gravity.START),
                createMargins(-2, 5, 0));
        // Zero width with weight 1 gives the titles all the width left over after the fixed 44dp
        // star button and its 10dp margin.
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));

        TextView favoriteButton = createText("☆", 22, colorSubtext, Gravity.CENTER);
        favoriteButton.setContentDescription("我的收藏");
        favoriteButton.setBackground(createRoundedBackground(colorCard, colorBorder, 1, 22));
        favoriteButton.setElevation(dp(1));
        favoriteButton.setOnClickListener(new FavoritesClickListener(this, 1));
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        favoriteParams.leftMargin = dp(10);
        header.addView(favoriteButton, favoriteParams);
        content.addView(header);

        LinearLayout categoryRow = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
        // Each category gets an equal-width box: width 0 and weight 1, 78dp high, with a 7dp gap
        // before every box except the first. The selected key gets the selected fill, border and a
        // bold label.
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            final String key = CATEGORY_KEYS[i];
            boolean selected = key.equals(selectedCategory);
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setBackground(createRoundedBackground(selected ? colorSelected : colorCard,
                    selected ? colorSelectedBorder : colorBorder, 1, 18));
            CategoryIconView icon = new CategoryIconView(activity, key);
            box.setContentDescription(CATEGORY_LABELS[i]);
            box.addView(icon, new LinearLayout.LayoutParams(-1, dp(38)));
            TextView label = createText(CATEGORY_LABELS[i], 13, colorText, Gravity.CENTER);
            label.setTypeface(roundedTypeface, selected ? Typeface.BOLD : Typeface.NORMAL);
            box.addView(label, new LinearLayout.LayoutParams(-1, dp(28)));
            box.setOnClickListener(new MainMenuClickListener(this, key, 8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(78), 1);
            if (i > 0) params.leftMargin = dp(7);
            categoryRow.addView(box, params);
        }
        // createMargins takes the height in pixels and the margins in dp, so the height is
        // converted here with dp(78) while 14 and 0 are passed raw.
        content.addView(categoryRow, createMargins(dp(78), 14, 0));

        TextView brandTitle = createText("按需求挑选", 20, colorText, Gravity.START);
        brandTitle.setTypeface(roundedTypeface, Typeface.BOLD);
        content.addView(brandTitle, createMargins(-2, 15, 6));
        // The brand list is computed once and reused below for the product title lookup and for
        // the product header's top margin.
        ArrayList<CategoryItem> brands = brandsInSelectedCategory();
        if (!brands.isEmpty()) {
            GridLayout brandGrid = new GridLayout(activity);
            // Brand boxes are placed by index: column i % 4, row i / 4. For example, the sixth
            // brand (i = 5) lands in column 1 of row 1. Width 0 with column weight 1 splits each
            // row into four equal columns.
            brandGrid.setColumnCount(4);
            for (int i = 0; i < brands.size(); i++) {
                final CategoryItem brand = brands.get(i);
                boolean selected = brand.brandId.equals(selectedBrand);
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER);
                box.setPadding(dp(2), dp(3), dp(2), dp(3));
                box.setBackground(createRoundedBackground(selected ? colorSelected : colorCard,
                        selected ? colorSelectedBorder : colorBorder, 1, 14));
                TextView name = createText(brand.name, 13, colorText, Gravity.CENTER);
                // Name and subtitle are each limited to one line with an end ellipsis, so every
                // brand box keeps the fixed 50dp height.
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                box.addView(name, new LinearLayout.LayoutParams(-1, dp(23)));
                TextView subtitle = createText(brand.subtitle, 11, colorSubtext, Gravity.CENTER);
                subtitle.setMaxLines(1);
                subtitle.setEllipsize(TextUtils.TruncateAt.END);
                box.addView(subtitle, new LinearLayout.LayoutParams(-1, dp(19)));
                box.setOnClickListener(new MainMenuClickListener(this, brand, 9));
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                p.width = 0;
                p.height = dp(50);
                p.columnSpec = GridLayout.spec(i % 4, 1, 1);
                p.rowSpec = GridLayout.spec(i / 4);
                p.setMargins(dp(3), 0, dp(3), dp(7));
                brandGrid.addView(box, p);
            }
            content.addView(brandGrid);
        }

        ArrayList<Product> products = new ArrayList<Product>();
        // catalog.second is read as the product list. A product's groupKey is compared with the
        // brand id when a brand is selected, and with the category key otherwise.
        for (Product product : (List<Product>) catalog.second) {
            if (!TextUtils.isEmpty(selectedBrand)) {
                if (selectedBrand.equals(product.groupKey)) products.add(product);
            } else if (selectedCategory.equals(product.groupKey)) {
                products.add(product);
            }
        }
        LinearLayout productHeader = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
        // Only the brands of the selected category are searched. If selectedBrand belongs to
        // another category, the title falls through to the category label.
        String productTitle = null;
        if (!TextUtils.isEmpty(selectedBrand)) {
            for (CategoryItem brand : brands) {
                if (selectedBrand.equals(brand.brandId)) {
                    productTitle = brand.name + "推荐";
                    break;
                }
            }
        }
        // Without a matching brand, the title falls back to the category label.
        if (productTitle == null) {
            productTitle = "商品推荐";
            for (int i = 0; i < CATEGORY_KEYS.length; i++) {
                if (CATEGORY_KEYS[i].equals(selectedCategory)) {
                    productTitle = CATEGORY_LABELS[i] + "推荐";
                    break;
                }
            }
        }
        TextView productTitleView = createText(productTitle, 19, colorText, Gravity.START);
        productTitleView.setTypeface(roundedTypeface, Typeface.BOLD);
        productHeader.addView(productTitleView, new LinearLayout.LayoutParams(0, dp(42), 1));
        // The count is the size of the filtered list, not of the whole catalog. The 90dp fixed box
        // on the right leaves the title the remaining width.
        productHeader.addView(createText("共 " + products.size() + " 件",
                        12, colorSubtext, Gravity.END),
                new LinearLayout.LayoutParams(dp(90), dp(42)));
        // The top gap is 7dp when a brand grid sits above and 5dp when it is absent.
        content.addView(productHeader, createMargins(dp(42), brands.isEmpty() ? 5 : 7, 5));

        if (products.isEmpty()) {
            TextView empty = createText("该分类未上架商品", 14, colorSubtext, Gravity.CENTER);
            empty.setPadding(0, dp(48), 0, dp(56));
            content.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        } else {
            LinearLayout grid = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
            // Products are laid out two per row with equal weights. With an odd count, for example
            // 5 products, the third row holds one card plus an empty View, so the last card keeps
            // half width instead of stretching across the row.
            for (int i = 0; i < products.size(); i += 2) {
                LinearLayout row = DialogFactory.layoutWithGravity(activity, Gravity.TOP);
                row.addView(buildProductCard(products.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1);
                rightParams.leftMargin = dp(9);
                if (i + 1 < products.size()) {
                    row.addView(buildProductCard(products.get(i + 1)), rightParams);
                } else {
                    row.addView(new View(activity), rightParams);
                }
                grid.addView(row, createMargins(-2, 0, 10));
            }
            content.addView(grid);
        }
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // The page is capped at 760dp wide and centered, so on wide screens the content does not
        // stretch past that width.
        addView(root, new FrameLayout.LayoutParams(Math.min(dp(760),
                getResources().getDisplayMetrics().widthPixels), -1, Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Builds one product card: an image box with a ratio of 1.22 and center-crop, an optional tag
     * pill, a title of at most two lines, and a row with the formatted price and a favorite star.
     * Both the card and the star get an ItemClickListener for the same product, created with
     * different trailing numbers.
     */
    public final LinearLayout buildProductCard(final Product product) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(7), dp(7), dp(7), dp(7));
        card.setBackground(createRoundedBackground(colorCard, colorBorder, 1, 17));
        card.setOnClickListener(new ItemClickListener(this, product, 0));

        AspectFrameLayout image = createImageBox(product.imageUrl, 1.22f, true);
        // Tags are joined with " · " into one ellipsized pill at the top-left of the image, placed
        // inside the image box's FrameLayout so it overlays the picture.
        if (!product.tags.isEmpty()) {
            TextView tag = createText(TextUtils.join(" · ", product.tags), 9, colorText, Gravity.CENTER);
            tag.setMaxLines(1);
            tag.setEllipsize(TextUtils.TruncateAt.END);
            tag.setPadding(dp(7), 0, dp(7), 0);
            tag.setBackground(createRoundedBackground(colorCard, 0, 0, 10));
            FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, dp(23), Gravity.START | Gravity.TOP);
            tp.leftMargin = dp(7);
            tp.topMargin = dp(7);
            image.addView(tag, tp);
        }
        card.addView(image, new LinearLayout.LayoutParams(-1, -2));

        TextView title = createText(product.title, 13, colorText, Gravity.START | Gravity.CENTER_VERTICAL);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // A 40dp minimum height keeps one-line and two-line titles the same height, so the price
        // rows of the two cards in a row stay aligned.
        title.setMinHeight(dp(40));
        card.addView(title, createMargins(-2, 7, 0));

        LinearLayout priceRow = new LinearLayout(activity);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView price = createText(formatPrice(product.price), 18, colorAccent,
                Gravity.START | Gravity.CENTER_VERTICAL);
        price.setTypeface(roundedTypeface, Typeface.BOLD);
        priceRow.addView(price, new LinearLayout.LayoutParams(0, dp(38), 1));
        // The star shows favorite state at build time only. It is filled and accent-colored when
        // favorites reports the id, and outlined otherwise.
        boolean favorite = favorites.isFavorite(product.id);
        TextView favoriteStar = createText(favorite ? "★" : "☆", 25,
                favorite ? colorAccent : colorSubtext, Gravity.CENTER);
        favoriteStar.setOnClickListener(new ItemClickListener(this, product, 1));
        priceRow.addView(favoriteStar, new LinearLayout.LayoutParams(dp(38), dp(38)));
        card.addView(priceRow);
        return card;
    }

    /**
     * Opens the detail dialog at once, using the cached product for this id when loadCachedProduct
     * returns one and the passed product otherwise. It then passes the dialog and its holder to a
     * DialogResultHandler for the later update.
     */
    public final void showProductDetail(final Product current) {
        final String productId = current.id;
        Product cached = ShopCatalog.loadCachedProduct(activity, productId);
        final Product initial = cached != null ? cached : current;
        final Dialog dialog = DialogFactory.createDialog(activity, 1);
        final FrameLayout holder = new FrameLayout(activity);
        // The holder is filled before setContentView, so the dialog shows complete content from
        // its first frame.
        populateDetail(holder, dialog, initial);
        dialog.setContentView(holder);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog window takes 94% of the screen width, capped at 760dp, and 92% of the
            // screen height. The transparent window background lets the panel's rounded corners
            // show.
            window.setLayout(Math.min(dp(760), (int) (getResources().getDisplayMetrics().widthPixels * 0.94f)),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.92f));
        }
        DialogResultHandler handler = new DialogResultHandler(this, dialog, holder, 1);
        // With no product id, no background task is started. The handler is called right away with
        // null and the method returns.
        if (TextUtils.isEmpty(productId)) {
            handler.notifyIfShowing(null);
            return;
        }
        Context context = activity.getApplicationContext();
        // The background task gets the application context rather than the activity, together with
        // the product id and the handler.
        ShopCatalog.executor.execute(new TaskRunnable2(productId, context, handler, 7));
    }

    /**
     * Clears modalHolder before adding the new panel, so it can be called again on the same holder
     * and dialog to replace the shown product in place. The panel keeps a fixed header with the
     * close button above a scrolling body.
     */
    public final void populateDetail(final FrameLayout modalHolder, final Dialog dialog, Product product) {
        modalHolder.removeAllViews();
        LinearLayout modal = createPanel();

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createText("商品详情", 20, colorText, Gravity.START);
        title.setTypeface(roundedTypeface, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        header.addView(buildCloseButton(dialog), new LinearLayout.LayoutParams(dp(42), dp(42)));
        modal.addView(header);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        content.setPadding(0, dp(7), 0, dp(7));
        scroll.addView(content);

        content.addView(createImageBox(product.imageUrl, 1.48f, true),
                new LinearLayout.LayoutParams(-1, -2));
        TextView productTitle = createText(product.title, 21, colorText, Gravity.START);
        productTitle.setTypeface(roundedTypeface, Typeface.BOLD);
        content.addView(productTitle, createMargins(-2, 14, 0));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView price = createText(formatPrice(product.price), 24, colorAccent,
                Gravity.START | Gravity.CENTER_VERTICAL);
        price.setTypeface(roundedTypeface, Typeface.BOLD);
        row.addView(price, new LinearLayout.LayoutParams(0, dp(48), 1));
        boolean favorite = favorites.isFavorite(product.id);
        TextView star = createText(favorite ? "★" : "☆", 29,
                favorite ? colorAccent : colorSubtext, Gravity.CENTER);
        // The star's listener is given the holder and dialog along with the product.
        star.setOnClickListener(new ActionClickListener(this, product, modalHolder, dialog, 9));
        row.addView(star, new LinearLayout.LayoutParams(dp(52), dp(48)));
        content.addView(row, createMargins(dp(48), 5, 0));

        content.addView(createText("商品淘宝链接", 12, colorSubtext, Gravity.START),
                createMargins(-2, 10, 5));
        String url = product.purchaseUrl;
        // With an empty purchase URL, the box shows placeholder text in place of the link.
        TextView link = createText(TextUtils.isEmpty(url) ? "暂无购买链接" : url,
                12, colorSubtext, Gravity.START | Gravity.CENTER_VERTICAL);
        // The link text is selectable and focusable in touch mode, so the user can copy part of
        // the URL by hand.
        link.setTextIsSelectable(true);
        link.setFocusableInTouchMode(true);
        link.setPadding(dp(12), dp(9), dp(12), dp(9));
        link.setBackground(createRoundedBackground(colorCard, colorBorder, 1, 13));
        content.addView(link, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout linkActions = new LinearLayout(activity);
        TextView copy = createTab("复制链接", false);
        TextView openTaobao = createTab("复制链接并跳转淘宝", true);
        // Without a URL, both action tabs are dimmed to 45% alpha but still get listeners. hasUrl
        // is passed in so each listener knows whether a link exists.
        final boolean hasUrl = !TextUtils.isEmpty(url);
        copy.setAlpha(hasUrl ? 1f : 0.45f);
        openTaobao.setAlpha(hasUrl ? 1f : 0.45f);
        copy.setOnClickListener(new LinkActionListener(this, hasUrl, product, 0));
        openTaobao.setOnClickListener(new LinkActionListener(this, hasUrl, product, 1));
        linkActions.addView(copy, new LinearLayout.LayoutParams(0, dp(46), 1));
        // The second tab has weight 1.35 against 1 for the first, so it gets about 57% of the
        // width left after its 8dp margin.
        LinearLayout.LayoutParams open = new LinearLayout.LayoutParams(0, dp(46), 1.35f);
        open.leftMargin = dp(8);
        linkActions.addView(openTaobao, open);
        content.addView(linkActions, createMargins(dp(46), 10, 0));

        String description = product.description;
        // The introduction heading and text are added only when the description is non-empty.
        if (!TextUtils.isEmpty(description)) {
            TextView intro = createText("商品介绍", 17, colorText, Gravity.START);
            intro.setTypeface(roundedTypeface, Typeface.BOLD);
            content.addView(intro, createMargins(-2, 17, 6));
            TextView desc = createText(description, 13, colorText, Gravity.START);
            desc.setLineSpacing(dp(4), 1f);
            content.addView(desc);
        }

        // Each detail image uses FIT_CENTER and a box ratio of 0.75. The first image gets no top
        // margin and later images get 12dp.
        List<String> images = product.detailImages;
        if (!images.isEmpty()) {
            TextView details = createText("商品详情", 17, colorText, Gravity.START);
            details.setTypeface(roundedTypeface, Typeface.BOLD);
            content.addView(details, createMargins(-2, 18, 7));
            for (int i = 0; i < images.size(); i++) {
                content.addView(createImageBox(images.get(i), 0.75f, false),
                        createMargins(-2, i == 0 ? 0 : 12, 0));
            }
        }
        // Height 0 with weight 1 makes the scroll area take whatever height is left below the
        // header inside the panel.
        modal.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        modalHolder.addView(modal, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds a plain untitled Dialog listing every catalog product that favorites reports, each as
     * a row with a thumbnail, title, price and a remove button. The list is computed once when the
     * dialog opens.
     */
    public final void showFavorites() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout modal = createPanel();

        LinearLayout header = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
        TextView title = createText("我的收藏", 21, colorText, Gravity.START);
        title.setTypeface(roundedTypeface, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        header.addView(buildCloseButton(dialog), new LinearLayout.LayoutParams(dp(42), dp(42)));
        modal.addView(header);

        LinearLayout content = DialogFactory.newLinearLayout(activity, LinearLayout.VERTICAL);
        ArrayList<Product> favoriteProducts = new ArrayList<Product>();
        // Only products in the current catalog are listed. A favourited id that is missing from
        // catalog.second does not appear.
        for (Product product : (List<Product>) catalog.second) {
            if (favorites.isFavorite(product.id)) favoriteProducts.add(product);
        }
        if (favoriteProducts.isEmpty()) {
            TextView empty = createText("还没有收藏商品", 14, colorSubtext, Gravity.CENTER);
            content.addView(empty, new LinearLayout.LayoutParams(-1, dp(150)));
        } else {
            for (final Product product : favoriteProducts) {
                LinearLayout item = DialogFactory.layoutWithGravity(activity, Gravity.CENTER_VERTICAL);
                item.setPadding(dp(8), dp(7), dp(8), dp(7));
                item.setBackground(createRoundedBackground(colorCard, colorBorder, 1, 14));
                AspectFrameLayout thumb = createImageBox(product.imageUrl, 1.22f, true);
                item.addView(thumb, new LinearLayout.LayoutParams(dp(70), dp(57)));
                LinearLayout textCol = new LinearLayout(activity);
                textCol.setOrientation(LinearLayout.VERTICAL);
                TextView itemTitle = createText(product.title, 13, colorText, Gravity.START);
                itemTitle.setMaxLines(2);
                textCol.addView(itemTitle);
                textCol.addView(createText(formatPrice(product.price), 13, colorAccent, Gravity.START));
                LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(0, -2, 1);
                middle.leftMargin = dp(10);
                item.addView(textCol, middle);
                TextView cancel = createText("取消收藏", 11, colorSubtext, Gravity.CENTER);
                cancel.setBackground(createRoundedBackground(colorBackground, colorBorder, 1, 12));
                // The two FavoriteClickListener calls differ only in argument order, which selects
                // the constructor. Swapping the order swaps which one the button and the row get.
                cancel.setOnClickListener(new FavoriteClickListener(this, product, dialog));
                item.addView(cancel, new LinearLayout.LayoutParams(dp(72), dp(36)));
                item.setOnClickListener(new FavoriteClickListener(this, dialog, product));
                content.addView(item, createMargins(dp(76), 8, 0));
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The scroll area is 84dp per favorite, held between 150dp and 430dp. For example, 0 items
        // give 150dp, 3 items give 252dp, and 6 items (504dp) are capped at 430dp.
        int height = Math.min(dp(430), Math.max(dp(150), favoriteProducts.size() * dp(84)));
        modal.addView(scroll, new LinearLayout.LayoutParams(-1, height));
        showDialog(dialog, modal, 0.9f);
    }

    /**
     * Used for the favorites dialog; the detail dialog sizes its window itself. The width is
     * widthFactor of the screen, capped at 720dp, and the height wraps the content. The window is
     * sized only after show(), and only when getWindow() is non-null.
     */
    public final void showDialog(Dialog dialog, LinearLayout modal, float widthFactor) {
        dialog.setContentView(modal);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(Math.min(dp(720), (int) (getResources().getDisplayMetrics().widthPixels * widthFactor)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns a round × button whose DismissClickListener is bound to the given dialog, for use in
     * each dialog header.
     */
    public final TextView buildCloseButton(final Dialog dialog) {
        TextView close = createText("×", 27, colorSubtext, Gravity.CENTER);
        close.setContentDescription("关闭");
        close.setBackground(createRoundedBackground(colorCard, colorBorder, 1, 20));
        close.setOnClickListener(new DismissClickListener(dialog, 10));
        return close;
    }

    /**
     * A dark tab has a gold fill, a 2dp text-colored border and bold text. A light tab has the
     * card fill, a 1dp normal border and regular text.
     */
    public final TextView createTab(String text, boolean dark) {
        TextView tab = createText(text, 13, colorText, Gravity.CENTER);
        tab.setTypeface(roundedTypeface, dark ? Typeface.BOLD : Typeface.NORMAL);
        tab.setBackground(createRoundedBackground(dark ? colorGold : colorCard,
                dark ? colorText : colorBorder, dark ? 2 : 1, 14));
        return tab;
    }

    /**
     * Shared dialog panel: vertical, with padding, a background-colored fill and a 2dp
     * text-colored border with 23dp corners.
     */
    public final LinearLayout createPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(16), dp(18), dp(16));
        panel.setBackground(createRoundedBackground(colorBackground, colorText, 2, 23));
        return panel;
    }

    /**
     * Returns a framed image placeholder whose aspectRatio is read from ratio but never set below
     * 0.2. The "no image" label is added after the ImageView, so it is drawn on top of it. When
     * url is empty, no load is started and the label stays visible.
     */
    public final AspectFrameLayout createImageBox(String url, float ratio, boolean crop) {
        AspectFrameLayout box = new AspectFrameLayout(activity, 1);
        box.aspectRatio = Math.max(0.2f, ratio);
        box.setBackground(createRoundedBackground(Color.rgb(247, 239, 230), colorBorder, 1, 14));
        // Clipping to the outline cuts the image to the background's rounded corners.
        box.setClipToOutline(true);
        ImageView image = new ImageView(activity);
        image.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        TextView empty = createText("暂无图片", 12, colorSubtext, Gravity.CENTER);
        box.addView(image, new FrameLayout.LayoutParams(-1, -1));
        box.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        if (!TextUtils.isEmpty(url)) {
            // The requested load width is the screen width capped at 760dp, the same cap as the
            // page, so images are not fetched wider than they can be shown.
            int target = Math.min(getResources().getDisplayMetrics().widthPixels, dp(760));
            imageLoader.loadImage(image, url, target,
                    new UserListTask(empty, crop, image, box, 2));
        }
        return box;
    }

    /**
     * Colors are in ARGB ints and sizes in dp. A strokeDp of 0 or less draws no border, which is
     * how the tag pill gets a borderless background.
     */
    public final GradientDrawable createRoundedBackground(int fill, int stroke, int strokeDp, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Width always matches the parent. height is passed straight through as pixels or a layout
     * constant such as -2 (wrap content), while topDp and bottomDp are converted with dp.
     */
    public final LinearLayout.LayoutParams createMargins(int height, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = dp(topDp);
        params.bottomMargin = dp(bottomDp);
        return params;
    }

    /**
     * Every label shares the rounded typeface and turns off the font's extra top and bottom
     * padding, so text sits more tightly inside the fixed heights set by the callers.
     */
    public final TextView createText(String text, float sp, int color, int gravity) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setGravity(gravity);
        view.setTypeface(roundedTypeface);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Keeps the current brand when it is among the selected category's brands. Otherwise it picks
     * the first brand, or an empty string when the category has none. For example, with brands [a,
     * b] and selectedBrand "x", the result is "a".
     */
    public final void updateSelectedBrand() {
        ArrayList<CategoryItem> brands = brandsInSelectedCategory();
        for (CategoryItem brand : brands) {
            if (brand.brandId.equals(selectedBrand)) return;
        }
        selectedBrand = brands.isEmpty() ? "" : brands.get(0).brandId;
    }

    public final ArrayList<CategoryItem> brandsInSelectedCategory() {
        ArrayList<CategoryItem> brands = new ArrayList<CategoryItem>();
        // catalog.first is read as the brand list; a brand appears under the category whose key
        // equals its categoryKey.
        for (CategoryItem item : (List<CategoryItem>) catalog.first) {
            if (selectedCategory.equals(item.categoryKey)) brands.add(item);
        }
        return brands;
    }

    /**
     * The result is truncated, not rounded. For example, dp(1) at density 1.5 gives 1.5, which
     * becomes 1 pixel.
     */
    public final int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Normalizes a raw price string. Surrounding spaces and both the half-width ¥ and full-width ￥
     * signs are removed, and null, blank or sign-only input returns the placeholder text. Whole
     * numbers drop the decimals and other numbers get two decimals: " ¥12.0 " becomes "¥12", and
     * "12.5" becomes "¥12.50".
     */
    public static String formatPrice(String raw) {
        String value = raw == null ? "" : raw.trim().replace("¥", "").replace("￥", "");
        if (TextUtils.isEmpty(value)) return "价格待公布";
        try {
            double number = Double.parseDouble(value);
            // A tolerance of 0.0001 treats values like 12.00001 as whole, giving "¥12".
            if (Math.abs(number - Math.rint(number)) < 0.0001) return "¥" + (long) Math.rint(number);
            // Locale.CHINA keeps the decimal separator a dot whatever the device locale is.
            return "¥" + String.format(Locale.CHINA, "%.2f", number);
        } catch (Exception e) {
            // Text that is not a number is shown as is after the sign, so "abc" becomes "¥abc".
            return "¥" + value;
        }
    }

    // The names the shop listeners also use for the members above.
    public final void handleAction() { showFavorites(); }
    public final void loadProducts() { buildContent(); }
    public final void renderFilters() { updateSelectedBrand(); }
    /**
     * This three-argument overload rebuilds an open detail dialog in place through populateDetail,
     * which clears the holder first.
     */
    public final void showProductDetail(FrameLayout holder, Dialog dialog, Product product) { populateDetail(holder, dialog, product); }

    @Override
    public final void onDetachedFromWindow() {
        // Sets destroyed before stopping work. shutdownNow interrupts running tasks and drops
        // queued ones on the executor read from imageLoader.prefs, and then the normal detach
        // runs.
        destroyed = true;
        ((ExecutorService) imageLoader.prefs).shutdownNow();
        super.onDetachedFromWindow();
    }
}

/*
 * Applies the result of a media import on the UI thread, where it shows toasts and changes views.
 * It first clears the activity's busy flag. An empty URI list is reported as a failure. Otherwise
 * the URIs go to one of three places: the pending cover URI, the carousel list, or the general
 * media selection. The cover is then refreshed.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class MediaImportResultTask implements Runnable {

    public final MainActivity activity;

    public final ArrayList uris;

    /**
     * Only element 0 is read, as the failure text; a null or empty value falls back to the default
     * message.
     */
    public final String[] errorMessage;

    public final boolean coverOnly;

    public final boolean forCarousel;

    public final String carouselKey;

    /**
     * requested and remainingSlots are only compared to decide whether to warn that the carousel
     * limit cut the import short.
     */
    public final ArrayList requested;

    public final int remainingSlots;

    public MediaImportResultTask(MainActivity mainActivity, ArrayList arrayList, String[] messages, boolean coverOnly, boolean forCarousel, String carouselKey, ArrayList requested, int remainingSlots) {
        this.activity = mainActivity;
        this.uris = arrayList;
        this.errorMessage = messages;
        this.coverOnly = coverOnly;
        this.forCarousel = forCarousel;
        this.carouselKey = carouselKey;
        this.requested = requested;
        this.remainingSlots = remainingSlots;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // Cleared first, so the activity accepts new work on the failure path too.
        mainActivity.busy = false;
        ArrayList uris = this.uris;
        // An empty list means nothing was imported; refreshCover() is not called in this case.
        if (uris.isEmpty()) {
            String[] messages = this.errorMessage;
            Toast.makeText(mainActivity, TextUtils.isEmpty(messages[0]) ? "媒体导入失败，请换一个文件重试" : messages[0], Toast.LENGTH_LONG).show();
        } else {
            if (this.coverOnly) {
                // Only the first URI is used; any others in the list are ignored in cover-only
                // mode.
                mainActivity.pendingUri = (Uri) uris.get(0);
            } else if (this.forCarousel) {
                mainActivity.pickingCarousel = false;
                // New items are appended to the loaded carousel list, and newItems collects
                // just the new ones for showCarouselItem.
                ArrayList carouselItems = mainActivity.loadCarousel(this.carouselKey);
                ArrayList newItems = new ArrayList<>();
                Iterator uris2 = uris.iterator();
                while (uris2.hasNext()) {
                    CarouselItem item = new CarouselItem((Uri) uris2.next());
                    carouselItems.add(item);
                    newItems.add(item);
                }
                // Example: 4 files requested with 2 slots left shows the warning; the test uses
                // the requested count, not the number actually imported.
                if (this.requested.size() > this.remainingSlots) {
                    Toast.makeText(mainActivity, "轮播图最多 5 张，已按剩余位置导入", Toast.LENGTH_SHORT).show();
                }
                mainActivity.showCarouselItem(this.carouselKey, carouselItems, newItems, 0);
            } else {
                mainActivity.selectedMedia.addAll(uris);
                // The pending URI becomes the first item of the whole selection, so an earlier
                // selection keeps its first item when more media is added.
                mainActivity.pendingUri = (Uri) mainActivity.selectedMedia.get(0);
                TextView hintView = mainActivity.emptyHintView;
                if (hintView != null) {
                    hintView.setText(mainActivity.mediaSummaryText());
                }
                int vCount = 0;
                Iterator uris3 = uris.iterator();
                while (uris3.hasNext()) {
                    if (MainActivity.isVideoByName((Uri) uris3.next())) {
                        vCount++;
                    }
                }
                // Anything not recognised as a video by name counts as a photo. Example: 3 URIs
                // with 1 video gives the text "已添加 2 张照片、1 个视频".
                int pCount = uris.size() - vCount;
                StringBuilder sb = new StringBuilder("已添加 ");
                if (pCount > 0) {
                    sb.append(pCount);
                    sb.append(" 张照片");
                }
                if (pCount > 0 && vCount > 0) {
                    sb.append("、");
                }
                if (vCount > 0) {
                    sb.append(vCount);
                    sb.append(" 个视频");
                }
                Toast.makeText(mainActivity, sb.toString(), Toast.LENGTH_SHORT).show();
            }
            // Runs after each of the three non-empty branches.
            mainActivity.refreshCover();
        }
    }
}

/*
 * Copies picked media into app storage or reports the outcome of a sync import, depending on which
 * constructor built the task. In copy mode, run reads each Uri through the content resolver and
 * copies it into a member_images file under a random name. Outside sync and include-all modes it
 * enforces a 120 MB cap per video and a 200 MB cap on all media of one entry, counting media
 * already selected. Any broken limit undoes every copy made in this run. The resulting list and
 * limit message go to MediaImportResultTask on the UI thread. In report mode, run updates the
 * activity's sync status, shows a toast, and redraws the current page.
 */
package app.ui;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * One task class serves two jobs: mode decides which branch run takes, and items and maxCount
 * change meaning with it.
 */
public final class MediaImportTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean syncMode;
    public final boolean includeAll;
    /**
     * Holds an ArrayList of Uri in mode 1 and an ImportRequest in mode 0; run casts it according
     * to mode.
     */
    public final Object items;
    public final String text;
    /**
     * In mode 1, the count of leading Uris to import, which must not exceed the list size because
     * get(index) is called for each index; in mode 0, the fallback sync percent.
     */
    public final int maxCount;

    public MediaImportTask(MainActivity activity, boolean syncMode, boolean includeAll, int maxCount, ArrayList<Uri> items, String text) {
        this.mode = 1;
        this.activity = activity;
        this.syncMode = syncMode;
        this.includeAll = includeAll;
        this.items = items;
        this.text = text;
        this.maxCount = maxCount;
    }

    public MediaImportTask(MainActivity activity, boolean syncMode, boolean includeAll, ImportRequest request, String text, int fallbackSyncPercent) {
        this.mode = 0;
        this.activity = activity;
        this.syncMode = syncMode;
        this.includeAll = includeAll;
        this.items = request;
        this.text = text;
        this.maxCount = fallbackSyncPercent;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // Returns before touching toasts or status views once the activity is finishing or
                // destroyed.
                if (this.activity.isFinishing() || this.activity.isDestroyed()) {
                    return;
                }
                ImportRequest request = (ImportRequest) items;
                if (!this.syncMode) {
                    int currentSyncPercent = this.activity.shareStore.getSyncProgress(request.shareId);
                    // The shown percent is the larger of the fallback and stored progress, capped
                    // at 99 so a failed import never reads as complete: fallback 40 and stored 55
                    // give 55, stored 120 gives 99.
                    int showUploadingPercent = Math.min(99, Math.max(this.maxCount, currentSyncPercent));
                    this.activity.updateSyncStatus(showUploadingPercent, request.shareId, "导入失败，将自动重试  " + showUploadingPercent + "%");
                    Toast.makeText(this.activity, this.text, Toast.LENGTH_SHORT).show();
                } else if (this.includeAll) {
                    // The transfer is marked completed only when the request carries a transfer
                    // id; the status still moves to 100 either way.
                    if (!TextUtils.isEmpty(request.transferId)) {
                        this.activity.shareStore.markTransferCompleted(request.shareId, request.transferId);
                    }
                    this.activity.updateSyncStatus(100, request.shareId, "全部历史数据已同步");
                    Toast.makeText(this.activity, this.text, Toast.LENGTH_SHORT).show();
                }
                // Runs on every path of this branch, including sync mode without includeAll, where
                // no status or toast is shown.
                this.activity.showPage(this.activity.currentPage);
                return;
            default:
                ArrayList<Uri> importedMedia = new ArrayList<>();
                // One-element array so the limit message can be handed to MediaImportResultTask; empty
                // means no limit was hit.
                String[] limitMessageHolder = {""};
                // Bytes counted toward the 200 MB cap, seeded only when limits apply, that is,
                // outside sync and include-all modes.
                long importedTotalBytes = 0;
                if (!this.syncMode && !this.includeAll) {
                    for (Uri mediaUri : this.activity.selectedMedia) {
                        // Negative lengths, which mean unknown, count as zero so they cannot lower
                        // the total.
                        importedTotalBytes += Math.max(0L, MainActivity.fileLengthOf(mediaUri));
                    }
                }
                // Stops at the first item that breaks a size limit.
                for (int index = 0; index < this.maxCount; index++) {
                    ArrayList<Uri> uris = (ArrayList) this.items;
                    Uri uri = uris.get(index);
                    boolean isVideo = this.activity.isVideoUri(uri);
                    // Stays -1 when the descriptor is missing or reports no length.
                    long sourceSize = -1L;
                    try (AssetFileDescriptor descriptor = this.activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                        if (descriptor != null && descriptor.getLength() >= 0L) {
                            sourceSize = descriptor.getLength();
                        }
                    } catch (Exception unused) {
                        // Unknown size; the copied file is checked instead.
                        sourceSize = -1L;
                    }
                    // This first check uses the reported size, so an oversized video is refused
                    // before any bytes are copied.
                    if (!this.syncMode && !this.includeAll && isVideo && sourceSize > 120L * 1024L * 1024L) {
                        limitMessageHolder[0] = "单个视频不能超过 120MB";
                        break;
                    } else if (this.syncMode || this.includeAll || sourceSize < 0L || importedTotalBytes + sourceSize <= 200L * 1024L * 1024L) {
                        File directory = new File(this.activity.getFilesDir(), "member_images");
                        // If the directory can neither be found nor created, this item is skipped
                        // and the loop goes on.
                        if (!directory.exists() && !directory.mkdirs()) {
                            continue;
                        }
                        String mimeType = this.activity.getContentResolver().getType(uri);
                        boolean videoFile = this.activity.isVideoUri(uri);
                        String extension = mimeType == null ? "" : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        // A missing extension, or one that is not 2 to 6 letters or digits, falls
                        // back to mp4 for video and jpg otherwise.
                        if (TextUtils.isEmpty(extension) || !extension.matches("[A-Za-z0-9]{2,6}")) {
                            extension = videoFile ? "mp4" : "jpg";
                        }
                        // The random UUID keeps names unique, so repeated imports of the same
                        // source never overwrite each other.
                        File targetFile = new File(directory, (videoFile ? "video_" : "image_") + UUID.randomUUID() + "." + extension.toLowerCase(Locale.ROOT));
                        Uri copiedUri = null;
                        try (InputStream inputStream = this.activity.getContentResolver().openInputStream(uri)) {
                            try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                                // A null stream skips this item without setting copiedUri.
                                if (inputStream == null) {
                                    continue;
                                }
                                // Copies in 16 KiB chunks until read returns -1 at end of stream.
                                byte[] buffer = new byte[16384];
                                int read;
                                while ((read = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, read);
                                }
                                outputStream.flush();
                                copiedUri = Uri.fromFile(targetFile);
                            }
                        } catch (Exception ignored) {
                            // A failed copy deletes the partial file, and the item is then
                            // skipped.
                            copiedUri = null;
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }
                        }
                        if (copiedUri == null) {
                            continue;
                        }
                        // The second check uses the real copied size, which also covers sources
                        // whose size was unknown before copying.
                        long copiedSize = MainActivity.fileLengthOf(copiedUri);
                        if (!this.syncMode && !this.includeAll && isVideo && copiedSize > 120L * 1024L * 1024L) {
                            // A copy over a limit is deleted before stopping, so no oversized file
                            // stays in storage.
                            this.activity.deleteMemberImage(copiedUri);
                            limitMessageHolder[0] = "单个视频不能超过 120MB";
                            break;
                        } else if (this.syncMode || this.includeAll || importedTotalBytes + copiedSize <= 200L * 1024L * 1024L) {
                            importedMedia.add(copiedUri);
                            if (!this.syncMode && !this.includeAll) {
                                importedTotalBytes += copiedSize;
                            }
                        } else {
                            this.activity.deleteMemberImage(copiedUri);
                            limitMessageHolder[0] = "一篇纪念中的照片和视频合计不能超过 200MB";
                            break;
                        }
                    } else {
                        limitMessageHolder[0] = "一篇纪念中的照片和视频合计不能超过 200MB";
                        break;
                    }
                }
                // Limits are all-or-nothing: once any message is set, every file copied in this
                // run is deleted and the list is emptied.
                if (!TextUtils.isEmpty(limitMessageHolder[0])) {
                    for (Uri importedUri : importedMedia) {
                        this.activity.deleteMemberImage(importedUri);
                    }
                    importedMedia.clear();
                }
                // The result is built here and posted with runOnUiThread, because
                // MediaImportResultTask receives the list, the message holder, the flags and the
                // original items.
                this.activity.runOnUiThread(new MediaImportResultTask(
                        this.activity,
                        importedMedia,
                        limitMessageHolder,
                        this.syncMode,
                        this.includeAll,
                        this.text,
                        (ArrayList) this.items,
                        this.maxCount
                ));
                return;
        }
    }
}

/*
 * Runs one of three jobs, chosen by the kind it was built with, and is meant to be posted as a
 * Runnable: it shows a length error on a text field, updates a download progress bar and its
 * label, or imports a zipped sync package from a shared member. The import matches the request to
 * an active share invite and unpacks the package into a temporary cache directory, with size
 * limits. It then merges the manifest's profile, diary entries, deletions, reminders and carousel
 * into the activity's stores, using timestamp and device-id tie-breaks. Finally it deletes the
 * package and reports the result, either through a server acknowledgement callback or by posting a
 * task to the UI thread.
 */
package app.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvivex.memory.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 shows a field error, 1 updates progress, and any other value
     * runs the shared-sync import.
     */
    public final int kind;
    /**
     * Must match the kind: an EditText for 0, a ProgressBar for 1, and the MainActivity for the
     * import, since run() and importSharedSync() cast it without checks.
     */
    public final KeyEvent.Callback target;
    /**
     * For kind 0 this is the text prefixed to the error, for 1 the TextView label, and for the
     * import the ImportRequest.
     */
    public final Object arg;
    /**
     * The character limit for kind 0 and the percentage for kind 1; for the import it is passed
     * through unchanged to the result callback or task.
     */
    public final int value;

    /**
     * Generic constructor: kind selects the action in run(), callback is the view or activity it
     * works on, arg the argument and value the count or result value.
     */
    public SyncRunnable(KeyEvent.Callback callback, Object arg, int value, int kind) {
        this.kind = kind;
        this.target = callback;
        this.arg = arg;
        this.value = value;
    }

    /**
     * Shortcut for the progress branch: it fixes kind to 1 and stores the label in arg, where
     * run() expects it.
     */
    public SyncRunnable(ProgressBar progressBar, int progress, TextView label) {
        this.kind = 1;
        this.target = progressBar;
        this.value = progress;
        this.arg = label;
    }

    /**
     * Applies a received shared-member sync package, then reports the result.
     */
    private void importSharedSync() {
        // Both casts throw ClassCastException if this runnable was built with a kind that does not
        // match its target and arg types.
        MainActivity activity = (MainActivity) this.target;
        ImportRequest importRequest = (ImportRequest) this.arg;
        String shareId = importRequest.shareId;
        // Linear search for the invite whose id equals the request's shareId; when any share is
        // stored, shareId must be non-null because equals is called on it.
        Iterator it = activity.shareStore.loadShares().iterator();
        ShareInvite shareInvite = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ShareInvite candidate = (ShareInvite) it.next();
            if (shareId.equals(candidate.id)) {
                shareInvite = candidate;
                break;
            }
        }
        int partIndex = importRequest.partIndex;
        File packageFile = importRequest.packageFile;
        // An empty message means nothing is reported at the end. It stays empty when the invite is
        // missing or inactive, the stage directory cannot be made, the manifest is absent or has
        // an unsupported version, the memberId is rejected, the member directory cannot be made,
        // or there is neither a stored member nor a profile.
        String message = "";
        if (shareInvite != null && "active".equals(shareInvite.status)) {
            // The random UUID gives each import its own staging directory, so two imports never
            // write media into the same place.
            File stageDir = new File(activity.getCacheDir(), "member-sync-stage-" + UUID.randomUUID());
            if (!stageDir.mkdirs()) {
                message = "";
            } else {
                HashMap mediaFiles = new HashMap<>();
                try {
                    // Reads the whole archive in a single pass, so the manifest may appear before
                    // or after the media entries; only directory entries, manifest.json and
                    // media/<digits> entries are handled, and all others are skipped.
                    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(packageFile))) {
                        byte[] buffer = new byte[32768];
                        long totalBytes = 0;
                        JSONObject manifest = null;
                        while (true) {
                            ZipEntry nextEntry = zipInputStream.getNextEntry();
                            if (nextEntry == null) {
                                break;
                            }
                            if (nextEntry.isDirectory()) {
                                continue;
                            }
                            if ("manifest.json".equals(nextEntry.getName())) {
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                while (true) {
                                    int read = zipInputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    } else if (read != 0) {
                                        // Manifest bytes count toward the shared total as well, so
                                        // the 512 MiB overall cap covers the manifest plus every
                                        // media file.
                                        totalBytes += (long) read;
                                        // The manifest is buffered in memory only up to 2 MiB
                                        // (2097152 bytes); one more byte throws, and the outer
                                        // catch turns that into the failure message.
                                        if (byteArrayOutputStream.size() + read <= 2097152) {
                                            byteArrayOutputStream.write(buffer, 0, read);
                                        } else {
                                            throw new IllegalStateException("manifest too large");
                                        }
                                    }
                                }
                                // If the archive holds more than one manifest.json, the last one
                                // read replaces the earlier ones.
                                manifest = new JSONObject(byteArrayOutputStream.toString("UTF-8"));
                            } else if (nextEntry.getName().matches("^media/[0-9]{1,5}$")) {
                                // The regex allows 1 to 5 digits, so parseInt cannot overflow.
                                // substring(6) strips "media/", so "media/00012" becomes 12 and is
                                // stored under key "12"; "media/12" and "media/012" therefore map
                                // to the same file, and the later entry overwrites it.
                                int mediaIndex = Integer.parseInt(nextEntry.getName().substring(6));
                                File mediaFile = new File(stageDir, "media-" + mediaIndex);
                                FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
                                long fileBytes = 0;
                                while (true) {
                                    try {
                                        int read = zipInputStream.read(buffer);
                                        if (read < 0) {
                                            break;
                                        } else if (read != 0) {
                                            fileBytes += (long) read;
                                            totalBytes += (long) read;
                                            // Per-file cap of 480 MiB (503316480) and overall cap
                                            // of 512 MiB (536870912). The check runs before the
                                            // write, so a chunk that crosses either limit is never
                                            // written.
                                            if (fileBytes > 503316480 || totalBytes > 536870912) {
                                                throw new IllegalStateException("sync payload too large");
                                            }
                                            fileOutputStream.write(buffer, 0, read);
                                        }
                                    } catch (Throwable writeError) {
                                        try {
                                            fileOutputStream.close();
                                        } catch (Throwable closeError) {
                                            writeError.addSuppressed(closeError);
                                        }
                                        throw writeError;
                                    }
                                }
                                fileOutputStream.close();
                                mediaFiles.put(String.valueOf(mediaIndex), mediaFile);
                            }
                            // Moves the stream past any unread bytes of the current entry before
                            // getNextEntry() is called again.
                            zipInputStream.closeEntry();
                        }
                        // A package without a manifest gets version 0 and falls through with an
                        // empty message, so nothing is applied or reported.
                        int protocolVersion = manifest == null ? 0 : manifest.optInt("protocolVersion", 0);
                        if (protocolVersion == 1 || protocolVersion == 2) {
                            long clientUpdatedAt = manifest.optLong("clientUpdatedAt", 0L);
                            // The scope defaults to "full". It keys the last-applied timestamp
                            // together with shareId, so each scope of a share keeps its own
                            // high-water mark.
                            String scope = manifest.optString("scope", "full");
                            // A package without entry changes that is not newer than the last applied one is skipped
                            if (!manifest.has("entries") && !manifest.has("deletedEntries")
                                    && clientUpdatedAt <= activity.shareStore.prefs.getLong(
                                            "last_applied_" + shareId + "_" + scope, 0L)) {
                                message = "\u5df2\u6536\u5230\u5171\u4eab\u6210\u5458\u7684\u6700\u65b0\u8bb0\u5f55";
                            } else {
                                // If the invite has no memberId yet, any valid memberId is
                                // accepted here; the invite is then bound to it further down,
                                // which locks later packages to that member.
                                String memberId = manifest.optString("memberId", "").trim();
                                // The memberId must be non-empty, at most 80 characters after
                                // trimming and the invite's own member, or nothing is applied.
                                if (!TextUtils.isEmpty(memberId) && memberId.length() <= 80
                                        && (TextUtils.isEmpty(shareInvite.memberId) || memberId.equals(shareInvite.memberId))) {
                                    File imagesDir = new File(activity.getFilesDir(), "member_images");
                                    if (!imagesDir.exists()) {
                                        imagesDir.mkdirs();
                                    }
                                    // Characters other than ASCII letters, digits and hyphens are
                                    // stripped from the shareId. The timestamp, part index and an
                                    // 8-character UUID prefix keep the directory unique; for
                                    // example, share "ab/c", time 1700 and part 0 give
                                    // shared_abc_1700_0_<8 chars>.
                                    File memberDir = new File(imagesDir, "shared_" + shareId.replaceAll("[^a-zA-Z0-9-]", "")
                                            + "_" + clientUpdatedAt + "_" + partIndex + "_"
                                            + UUID.randomUUID().toString().substring(0, 8));
                                    if (memberDir.mkdirs()) {
                                        // Returns a map from manifest media keys to stored Uris;
                                        // the keys read below are "profile/avatar",
                                        // "entries/<id>/..." prefixes and carousel mediaKey
                                        // values.
                                        HashMap mediaUris = MainActivity.importMediaBackup(manifest.optJSONArray("media"), mediaFiles, memberDir);
                                        // Set before the merge and always cleared in the matching
                                        // finally, so it is true only while the stores are being
                                        // changed.
                                        activity.isDirty = true;
                                        try {
                                            JSONObject profile = manifest.optJSONObject("profile");
                                            PetSnapshot pet = activity.profileStore.findMember(memberId);
                                            // With no stored member and no profile, nothing is
                                            // merged, the last-applied time is not recorded, and
                                            // the message stays empty.
                                            if (pet != null || profile != null) {
                                                if (profile != null) {
                                                    // A new member gets every field from the package,
                                                    // even empty ones; an existing member is only
                                                    // updated for non-empty values.
                                                    boolean isNew = pet == null;
                                                    if (isNew) {
                                                        pet = new PetSnapshot();
                                                    }
                                                    pet.id = memberId;
                                                    String name = MainActivity.truncateText(profile.optString("name"), 80);
                                                    String category = profile.optString("category");
                                                    // Any category outside the three accepted values is
                                                    // replaced with a fixed default, so a missing
                                                    // category also gets that default.
                                                    if (!"\u72d7".equals(category) && !"\u76c6\u683d".equals(category) && !"\u5f02\u5ba0".equals(category)) {
                                                        category = "\u732b";
                                                    }
                                                    String birthday = MainActivity.truncateText(profile.optString("birthday"), 20);
                                                    String arrivalDate = MainActivity.truncateText(profile.optString("arrivalDate"), 20);
                                                    String gender = MainActivity.truncateText(profile.optString("gender"), 16);
                                                    String weight = MainActivity.truncateText(profile.optString("weight"), 24);
                                                    String breed = MainActivity.truncateText(profile.optString("breed"), 80);
                                                    // Existing profiles keep their values where the package sends none
                                                    if (isNew || !TextUtils.isEmpty(name)) {
                                                        pet.name = name;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(category)) {
                                                        pet.category = category;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(birthday)) {
                                                        pet.birthday = birthday;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(arrivalDate)) {
                                                        pet.arrivalDate = arrivalDate;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(gender)) {
                                                        pet.gender = gender;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(weight)) {
                                                        pet.weight = weight;
                                                    }
                                                    if (isNew || !TextUtils.isEmpty(breed)) {
                                                        pet.breed = breed;
                                                    }
                                                    Uri uri = (Uri) mediaUris.get("profile/avatar");
                                                    // A new member with no avatar in the package stores
                                                    // an empty string rather than leaving the field
                                                    // unset.
                                                    if (isNew || uri != null) {
                                                        pet.avatar = uri == null ? "" : uri.toString();
                                                    }
                                                    activity.profileStore.saveMember(pet);
                                                }
                                                if (manifest.has("entries")) {
                                                    JSONArray entries = manifest.optJSONArray("entries");
                                                    if (entries != null) {
                                                        for (int i = 0; i < entries.length(); i++) {
                                                            JSONObject entry = entries.optJSONObject(i);
                                                            if (entry == null) {
                                                                continue;
                                                            }
                                                            DiaryEntry diaryEntry = new DiaryEntry();
                                                            // The id is truncated to 80 characters before use,
                                                            // and entries whose id ends up empty are skipped.
                                                            diaryEntry.id = MainActivity.truncateText(entry.optString("id"), 80);
                                                            if (TextUtils.isEmpty(diaryEntry.id)) {
                                                                continue;
                                                            }
                                                            // Each imported entry belongs to this member; the
                                                            // deletion pass below only removes entries whose
                                                            // albumId matches.
                                                            diaryEntry.albumId = memberId;
                                                            diaryEntry.kind = MainActivity.truncateText(entry.optString("type"), 24);
                                                            diaryEntry.title = MainActivity.truncateText(entry.optString("title"), 200);
                                                            diaryEntry.date = MainActivity.truncateText(entry.optString("date"), 30);
                                                            diaryEntry.content = MainActivity.truncateText(entry.optString("note"), 10000);
                                                            diaryEntry.icon = MainActivity.truncateText(entry.optString("emoji"), 16);
                                                            // A missing updatedAt falls back to the package's
                                                            // clientUpdatedAt, and negative values are clamped
                                                            // to 0.
                                                            diaryEntry.updatedAt = Math.max(0L, entry.optLong("updatedAt", clientUpdatedAt));
                                                            diaryEntry.deviceId = MainActivity.truncateText(entry.optString("modifiedBy"), 80);
                                                            DiaryEntry findEntry = activity.entryStore.findEntry(diaryEntry.id);
                                                            MemoryStore memoryStore = activity.entryStore;
                                                            String entryId = diaryEntry.id;
                                                            DeletedEntry deletedEntry = null;
                                                            Iterator tombstones = memoryStore.loadTombstones().iterator();
                                                            while (true) {
                                                                if (!tombstones.hasNext()) {
                                                                    break;
                                                                }
                                                                DeletedEntry candidate = (DeletedEntry) tombstones.next();
                                                                if (entryId.equals(candidate.id)) {
                                                                    deletedEntry = candidate;
                                                                    break;
                                                                }
                                                            }
                                                            // A tombstone only counts when it was recorded for this share
                                                            if (deletedEntry != null && (TextUtils.isEmpty(shareId) || !deletedEntry.pendingShareIds.contains(shareId))) {
                                                                deletedEntry = null;
                                                            }
                                                            if (deletedEntry != null) {
                                                                String deletedBy = deletedEntry.deviceId;
                                                                String modifiedBy = diaryEntry.deviceId;
                                                                // The entry is skipped when the deletion is newer,
                                                                // or on equal times when deletedBy sorts at or after
                                                                // modifiedBy. For example, deletedAt 100, updatedAt
                                                                // 100, deletedBy "b" and modifiedBy "a" give compare
                                                                // > 0, so the deletion wins.
                                                                int compare = Long.compare(deletedEntry.deletedAt, diaryEntry.updatedAt);
                                                                if (compare == 0) {
                                                                    if (deletedBy == null) {
                                                                        deletedBy = "";
                                                                    }
                                                                    if (modifiedBy == null) {
                                                                        modifiedBy = "";
                                                                    }
                                                                    compare = deletedBy.compareTo(modifiedBy);
                                                                }
                                                                if (compare >= 0) {
                                                                    continue;
                                                                }
                                                            }
                                                            if (findEntry != null) {
                                                                String modifiedBy = diaryEntry.deviceId;
                                                                String existingModifiedBy = findEntry.deviceId;
                                                                // The incoming entry replaces a stored one only if
                                                                // it is strictly newer, or on equal times if its
                                                                // deviceId sorts strictly after the stored one; an
                                                                // exact tie keeps the stored entry.
                                                                int compare = Long.compare(diaryEntry.updatedAt, findEntry.updatedAt);
                                                                if (compare == 0) {
                                                                    if (modifiedBy == null) {
                                                                        modifiedBy = "";
                                                                    }
                                                                    if (existingModifiedBy == null) {
                                                                        existingModifiedBy = "";
                                                                    }
                                                                    compare = modifiedBy.compareTo(existingModifiedBy);
                                                                }
                                                                if (compare <= 0) {
                                                                    continue;
                                                                }
                                                            }
                                                            // Combines the stored entry's media with this
                                                            // package's media under the "entries/<id>/" prefix.
                                                            // An empty result is stored as "" instead of a
                                                            // joined list.
                                                            ArrayList uris = MainActivity.mergeUris(findEntry, activity.uriListFor(mediaUris, "entries/" + diaryEntry.id + "/"));
                                                            diaryEntry.mediaUris = uris.isEmpty() ? "" : MainActivity.joinUris(uris);
                                                            String id = diaryEntry.id;
                                                            ArrayList tombstoneList = memoryStore.loadTombstones();
                                                            // Once an entry is accepted, any tombstone the
                                                            // filter matches for this id is dropped, and the
                                                            // list is only rewritten when something was removed.
                                                            if (tombstoneList.removeIf(new ItemFilter(2, id))) {
                                                                memoryStore.saveTombstones(tombstoneList);
                                                            }
                                                            activity.entryStore.upsertEntry(diaryEntry);
                                                        }
                                                    }
                                                }
                                                if (manifest.has("deletedEntries")) {
                                                    JSONArray deletedEntries = manifest.optJSONArray("deletedEntries");
                                                    for (int i = 0; deletedEntries != null && i < deletedEntries.length(); i++) {
                                                        JSONObject item = deletedEntries.optJSONObject(i);
                                                        // A null item, or an id with no stored entry, is
                                                        // skipped.
                                                        DiaryEntry existing = item == null ? null : activity.entryStore.findEntry(item.optString("id"));
                                                        if (existing == null || !memberId.equals(existing.albumId)) {
                                                            continue;
                                                        }
                                                        // A deletion wins over the stored entry as a tombstone does: when later,
                                                        // or on equal times when deletedBy sorts at or after modifiedBy.
                                                        int compare = Long.compare(item.optLong("deletedAt", 0L), existing.updatedAt);
                                                        if (compare == 0) {
                                                            // optString returns "" for a missing deletedBy, and
                                                            // a null stored deviceId is compared as "".
                                                            compare = item.optString("deletedBy").compareTo(existing.deviceId == null ? "" : existing.deviceId);
                                                        }
                                                        if (compare >= 0) {
                                                            // Reloads the full list, removes the entry by id and
                                                            // saves it back, so each accepted deletion costs one
                                                            // load and one save.
                                                            ArrayList<DiaryEntry> kept = activity.entryStore.loadEntries();
                                                            kept.removeIf(e -> e.id.equals(existing.id));
                                                            activity.entryStore.saveEntries(kept);
                                                        }
                                                    }
                                                }
                                                if (manifest.has("reminders")) {
                                                    ArrayList current = activity.loadReminders(memberId);
                                                    // Starts from a copy of the member's current
                                                    // reminders, so reminders absent from the package
                                                    // are kept.
                                                    ArrayList reminders = new ArrayList<>(current);
                                                    JSONArray reminderArray = manifest.optJSONArray("reminders");
                                                    if (reminderArray != null) {
                                                        for (int i = 0; i < reminderArray.length(); i++) {
                                                            JSONObject item = reminderArray.optJSONObject(i);
                                                            if (item != null) {
                                                                Reminder reminder = new Reminder();
                                                                reminder.id = MainActivity.truncateText(item.optString("id"), 80);
                                                                // Any type other than "fixed", including a missing
                                                                // one, becomes "interval".
                                                                reminder.type = "fixed".equals(item.optString("type")) ? "fixed" : "interval";
                                                                reminder.value = MainActivity.truncateText(item.optString("value"), 30);
                                                                reminder.content = MainActivity.truncateText(item.optString("content"), 500);
                                                                // A missing or negative nextDueAt becomes 0.
                                                                reminder.nextDueAt = Math.max(0L, item.optLong("nextDueAt", 0L));
                                                                if (!TextUtils.isEmpty(reminder.id)) {
                                                                    // Removes any stored reminder the filter matches for
                                                                    // the incoming one, then appends it, so updated
                                                                    // reminders move to the end of the list.
                                                                    reminders.removeIf(new ItemFilter(5, reminder));
                                                                    reminders.add(reminder);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    activity.saveReminders(memberId, reminders);
                                                }
                                                if (manifest.has("carousel")) {
                                                    ArrayList carousel = new ArrayList<>();
                                                    JSONArray carouselArray = manifest.optJSONArray("carousel");
                                                    if (carouselArray != null) {
                                                        // At most 5 items are kept; items whose mediaKey has
                                                        // no imported Uri are skipped and do not count
                                                        // toward the limit.
                                                        for (int i = 0; i < carouselArray.length() && carousel.size() < 5; i++) {
                                                            JSONObject item = carouselArray.optJSONObject(i);
                                                            if (item != null) {
                                                                Uri uri = (Uri) mediaUris.get(item.optString("mediaKey"));
                                                                if (uri != null) {
                                                                    CarouselItem carouselItem = new CarouselItem(uri);
                                                                    // Normalises the rotation into 0..359; for example,
                                                                    // -90 gives (-90 + 360) % 360 = 270, and 450 gives
                                                                    // 90.
                                                                    carouselItem.rotation = (item.optInt("rotation", 0) % 360 + 360) % 360;
                                                                    // Zoom is clamped to 1..4 and the offsets to -1..1,
                                                                    // with defaults of 1, 0 and 0 when missing.
                                                                    carouselItem.zoom = (float) Math.max(1.0, Math.min(4.0, item.optDouble("zoom", 1.0)));
                                                                    carouselItem.offsetX = (float) Math.max(-1.0, Math.min(1.0, item.optDouble("offsetX", 0.0)));
                                                                    carouselItem.offsetY = (float) Math.max(-1.0, Math.min(1.0, item.optDouble("offsetY", 0.0)));
                                                                    carousel.add(carouselItem);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Only replace the carousel when the package does not shrink it
                                                    if (carousel.size() >= activity.loadCarousel(memberId).size()) {
                                                        activity.saveCarousel(memberId, carousel);
                                                    }
                                                }
                                                // Binds the invite to this member and records
                                                // clientUpdatedAt per share and scope; the skip
                                                // check on later packages reads that value.
                                                shareInvite.memberId = memberId;
                                                shareInvite.memberName = pet.name;
                                                shareInvite.status = "active";
                                                activity.shareStore.saveInvite(shareInvite);
                                                activity.shareStore.setLastApplied(shareId, scope, clientUpdatedAt);
                                                // Selects the imported member only when no member is
                                                // selected or the selected one no longer exists.
                                                if (TextUtils.isEmpty(activity.albumId)
                                                        || activity.profileStore.findMember(activity.albumId) == null) {
                                                    activity.albumId = memberId;
                                                    activity.profileStore.selectMember(memberId);
                                                }
                                                message = "\u5df2\u6536\u5230\u5171\u4eab\u6210\u5458\u7684\u6700\u65b0\u8bb0\u5f55";
                                            }
                                        } finally {
                                            // Runs even when a store call throws, so the flag is
                                            // cleared before the outer catch sets the failure
                                            // message.
                                            activity.isDirty = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    message = "\u5171\u4eab\u8bb0\u5f55\u63a5\u6536\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                } finally {
                    // The staging directory is removed on success and on failure; the cache
                    // directory is passed as the bound for the recursive delete.
                    MainActivity.deleteRecursivelyWithin(stageDir, activity.getCacheDir());
                }
            }
        }
        // The received package file is deleted once processing ends, whether or not anything was
        // applied.
        packageFile.delete();
        if (!TextUtils.isEmpty(message)) {
            // Success is detected by the message prefix shared with the success text used in both
            // success branches; the failure text does not start with it.
            boolean succeeded = message.startsWith("\u5df2\u6536\u5230");
            // For example, partIndex 2 with partCount 3 gives 3 >= 3, so this is the last part.
            boolean lastPart = partIndex + 1 >= importRequest.partCount;
            int resultValue = this.value;
            // A successful part is acknowledged to the server only when it has a transferId and
            // the session is logged in; SyncAckCallback then takes over reporting, and this method
            // returns without posting the UI task.
            if (succeeded && !TextUtils.isEmpty(importRequest.transferId)
                    && activity.session != null && activity.session.isLoggedIn()) {
                if (lastPart) {
                    // Shows 99% before the server acknowledges the last part.
                    activity.updateSyncStatus(99, shareId, "\u6b63\u5728\u786e\u8ba4\u540c\u6b65\u7ed3\u679c  99%");
                }
                activity.apiClient.reportSyncResult(activity.session.getToken(), importRequest.shareId,
                        importRequest.transferId, importRequest.partIndex,
                        new SyncAckCallback(activity, lastPart, importRequest, message, resultValue));
                return;
            }
            // Without a server acknowledgement, the result is handed to the UI thread directly
            // with the same success, last-part and value data.
            activity.runOnUiThread(new MediaImportTask(activity, succeeded, lastPart, importRequest, message, resultValue));
        }
    }

    @Override
    public final void run() {
        Object argument = this.arg;
        int count = this.value;
        KeyEvent.Callback view = this.target;
        switch (this.kind) {
            case 0: {
                ((EditText) view).setError((String) argument + "\u6700\u591a\u8f93\u5165 " + count + " \u4e2a\u5b57\u7b26");
                return;
            }
            case 1: {
                ProgressBar progressBar = (ProgressBar) view;
                // Switches off indeterminate mode first, otherwise the progress value would not be
                // shown.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(count);
                ((TextView) argument).setText("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\u2026 " + count + "%");
                return;
            }
            default:
                // The import performs file and store I/O in this call, and reports back to the UI
                // thread itself through runOnUiThread or the acknowledgement callback.
                importSharedSync();
                return;
        }
    }
}

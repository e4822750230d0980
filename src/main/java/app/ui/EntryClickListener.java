/*
 * Click handler whose constructor picks one of two modes. Mode 0 disables a resend button and
 * hands the work to a ResendTask on the activity's executor. Mode 1 checks the title and the sizes
 * of the selected media, then builds a DiaryEntry from the dialog inputs. It clears any tombstone
 * for that entry's id, upserts the entry into the activity's MemoryStore, queues a sync change and
 * redraws the current page. The shared Object fields hold different types in each mode and are
 * cast back in onClick.
 */
package app.ui;

import android.app.Dialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvivex.memory.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public final class EntryClickListener implements View.OnClickListener {
    /**
     * 0 means resend and 1 means save; onClick uses this value to decide how to cast payload,
     * attachments and inputs.
     */
    public final int mode;

    /**
     * In mode 1 this is the album kind written to the entry, and it also picks the entry's icon.
     * In mode 0 it is the album id passed to ResendTask.
     */
    public final String albumType;
    /**
     * In mode 1 this is the source DiaryEntry, or null for a new entry; in mode 0 it is the send
     * button.
     */
    public final Object payload;
    public final Dialog dialog;
    /**
     * In mode 1 this is the Calendar holding the chosen time; in mode 0 it is the String[] attrs.
     */
    public final Object attachments;
    /**
     * In mode 1 this is the content EditText; in mode 0 it is the long[] of photo ids.
     */
    public final Object inputs;

    public final MainActivity activity;
    public final EditText titleInput;

    // mode 1: save memory entry
    public EntryClickListener(MainActivity context, EditText titleInput, DiaryEntry entry, String albumType, Calendar timeHolder, EditText activityInput, Dialog dialog) {
        mode = 1;
        this.activity = context;
        this.titleInput = titleInput;
        this.payload = entry;
        this.albumType = albumType;
        this.dialog = dialog;
        this.attachments = timeHolder;
        this.inputs = activityInput;
    }

    // mode 0: resend failed upload
    public EntryClickListener(Dialog dialog, EditText pendingList, TextView sendBtn, MainActivity context, String albumId, long[] photoIds, String[] attrs) {
        mode = 0;
        this.activity = context;
        this.payload = sendBtn;
        this.albumType = albumId;
        this.dialog = dialog;
        this.attachments = attrs;
        this.inputs = photoIds;
        this.titleInput = pendingList;
    }

    @Override
    public final void onClick(View v) {
        MainActivity ctx = activity;
        String albumId = albumType;

        if (mode == 0) {
            TextView sendBtn = (TextView) payload;
            // A disabled button means a resend is already queued, so repeated taps start only one
            // ResendTask until the button is enabled again.
            if (!sendBtn.isEnabled()) return;
            sendBtn.setEnabled(false);
            sendBtn.setText("正在重新发送…");
            ctx.executor.execute(new ResendTask(dialog, titleInput, sendBtn, ctx, albumId, (long[]) inputs, (String[]) attachments));
            return;
        }

        String title = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleInput.setError("请写一个标题");
            return;
        }
        ArrayList<Uri> uris = ctx.selectedMedia;
        long mediaSize = 0; String mediaMsg = null;
        // Sizes are checked in selection order and the loop stops at the first problem; a negative
        // length from fileLengthOf counts as 0. A video over 125829120 bytes (120 MiB) fails on
        // its own. Otherwise the running total must stay at or below 209715200 bytes (200 MiB):
        // three 80 MiB photos fail at the third, at 240 MiB.
        for (Uri uri : uris) {
            long len = Math.max(0, MainActivity.fileLengthOf(uri));
            if (MainActivity.isVideoByName(uri) && len > 125829120L) { mediaMsg = "单个视频不能超过 120MB"; break; }
            mediaSize += len;
            if (mediaSize > 209715200L) { mediaMsg = "一篇纪念中的照片和视频合计不能超过 200MB"; break; }
        }
        if (!TextUtils.isEmpty(mediaMsg)) { Toast.makeText(ctx, mediaMsg, Toast.LENGTH_LONG).show(); return; }
        DiaryEntry src = (DiaryEntry) payload;
        DiaryEntry newEntry = new DiaryEntry();
        // Of the copied fields only id survives, because the lines below overwrite every other
        // field. An edit therefore keeps the entry's id, and upsertEntry replaces the stored row
        // in place.
        if (src != null) {
            newEntry.id = src.id;
            newEntry.kind = src.kind;
            newEntry.title = src.title;
            newEntry.date = src.date;
            newEntry.content = src.content;
            newEntry.icon = src.icon;
            newEntry.mediaUris = src.mediaUris;
            newEntry.albumId = src.albumId;
            newEntry.updatedAt = src.updatedAt;
            newEntry.deviceId = src.deviceId;
        }
        if (src == null) newEntry.id = UUID.randomUUID().toString();
        newEntry.kind = albumId;
        newEntry.title = title;
        // The date text is the Calendar held in attachments, formatted with the activity's
        // timeFormat.
        newEntry.date = ctx.timeFormat.format(((Calendar) attachments).getTime());
        newEntry.content = ((EditText) inputs).getText().toString().trim();
        newEntry.icon = "album".equals(albumId) ? "🐾" : "🎈";
        newEntry.mediaUris = MainActivity.joinUris(uris);
        newEntry.albumId = ctx.albumId;
        MemoryStore store = ctx.entryStore;
        newEntry.updatedAt = System.currentTimeMillis();
        // This is the store's per-install device id, which the MemoryStore(Context) constructor
        // creates and persists.
        newEntry.deviceId = (String) store.second;
        String entryId = newEntry.id;
        ArrayList<DeletedEntry> tombstones = store.loadTombstones();
        // Tombstones are written back only when removeIf dropped at least one match; otherwise the
        // tombstone storage is left untouched.
        if (tombstones.removeIf(new ItemFilter(2, entryId))) {
            store.saveTombstones(tombstones);
        }
        store.upsertEntry(newEntry);
        // The change key is "album:" followed by the entry id, queued under the entry's albumId.
        ctx.queueChange(newEntry.albumId, "album:" + newEntry.id);
        // The dialog closes only after a successful save, so the validation failures above leave
        // it open for correction.
        dialog.dismiss();
        ctx.showPage(ctx.currentPage);
        PetSnapshot pet = ctx.getSelectedMember();
        Toast.makeText(ctx, "已保存到" + (pet == null ? "成员" : pet.name) + "的时光册", Toast.LENGTH_SHORT).show();
    }
}

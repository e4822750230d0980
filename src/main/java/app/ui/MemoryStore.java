/*
 * General holder whose meaning depends on kind and on which constructor ran. Kind 1 keeps diary
 * entries, deletion tombstones and a persistent device id in SharedPreferences. Kind 0 holds two
 * remote service objects, kind 3 pairs a LocalWebPayManager with its LocalDataInfo for the
 * post-download step, and kind 2 holds two read-only list copies. Each method casts first and
 * second to its own expected types, so it works only on a store built for that purpose. Entries
 * and tombstones are stored as newline-separated rows of pipe-separated, URL-safe Base64 fields,
 * so user text containing pipes or newlines cannot break the layout.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.android.phone.mrpc.core.ab;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemoryStore {

    private static final String PREF_NAME = "zalvivex_memories";
    private static final String KEY_ENTRIES = "entries_v2";
    private static final String KEY_TOMBSTONES = "entry_tombstones_v1";
    private static final String KEY_DEVICE_ID = "sync_device_id_v1";

    /**
     * Shared store through which uploadLogs reaches BugTrackMessageService. It must hold a kind-0
     * store before uploadLogs gets to its upload step.
     */
    public static MemoryStore instance;
    public static DataReportResult lastReportResult;
    public final int kind;
    /**
     * first and second are untyped slots whose meaning is set by the constructor; each method
     * below states the cast it applies.
     */
    public Object first;
    public Object second;

    public MemoryStore(int kind) {
        this.kind = kind;
    }

    public MemoryStore(Context context) {
        kind = 1;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        first = prefs;
        // The device id is generated once and persisted, so every later construction on the same
        // install reuses it.
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        second = id;
        // This writes an empty string under the entries key, so later loads see the key as present
        // and return an empty list.
        if (!prefs.contains(KEY_ENTRIES)) {
            saveEntries(new ArrayList<DiaryEntry>());
        }
        // 回填同步元数据
        ArrayList<DiaryEntry> entries = loadEntries();
        // Rows with fewer than nine or ten fields load with updatedAt 0 or an empty deviceId. They
        // receive the current time and this install's id, and the list is rewritten only when some
        // row changed.
        long backfillNow = System.currentTimeMillis();
        boolean dirty = false;
        for (DiaryEntry e : entries) {
            if (e.updatedAt <= 0) { e.updatedAt = backfillNow; dirty = true; }
            if (TextUtils.isEmpty(e.deviceId)) { e.deviceId = (String) second; dirty = true; }
        }
        if (dirty) saveEntries(entries);
    }

    public MemoryStore(Context context, String url) {
        kind = 0;
        first = null;
        second = null;
        ab params = new ab();
        // The url is handed to the ab object's a method. The h object built on the context then
        // produces the two service objects that go into first and second.
        params.a(url);
        com.alipay.android.phone.mrpc.core.h rpcFactory = new com.alipay.android.phone.mrpc.core.h(context);
        first = (BugTrackMessageService) rpcFactory.a(BugTrackMessageService.class, params);
        second = (DataReportService) rpcFactory.a(DataReportService.class, params);
    }

    public MemoryStore(Object first, Serializable second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public MemoryStore(LocalWebPayManager manager, LocalDataInfo info) {
        kind = 3;
        this.second = manager;
        this.first = info;
    }

    /**
     * Each list is copied before being wrapped read-only, so later changes to the caller's lists
     * do not show here, and the stored lists cannot be modified.
     */
    public MemoryStore(List firstList, List secondList) {
        kind = 2;
        first = Collections.unmodifiableList(new ArrayList<>(firstList));
        second = Collections.unmodifiableList(new ArrayList<>(secondList));
    }

    // 上传最近一份非当天的日志，随后删除已处理的旧日志；上传失败时保留该份日志
    public static void uploadLogs(MemoryStore store) throws JSONException {
        synchronized (store) {
            // Here first must be the log directory; a missing directory, a non-directory or an
            // empty directory returns at once.
            File logDir = (File) store.first;
            if (logDir == null || !logDir.exists() || !logDir.isDirectory() || logDir.list().length == 0) {
                return;
            }
            ArrayList<String> names = new ArrayList<>();
            for (String name : logDir.list()) {
                names.add(name);
            }
            // Names are sorted as strings, so with yyyyMMdd.log names the last one is the newest
            // day.
            Collections.sort(names);
            String target = names.get(names.size() - 1);
            int count = names.size();
            Date now = Calendar.getInstance().getTime();
            // If the newest file is today's log, it is neither uploaded nor deleted: target moves
            // to the second newest and count drops by one. If today's log is the only file,
            // nothing happens.
            if (target.equals(new SimpleDateFormat("yyyyMMdd").format(now) + ".log")) {
                if (names.size() < 2) {
                    return;
                }
                target = names.get(names.size() - 2);
                count--;
            }
            String content = SecurePrefs.readTextFile(logDir.getAbsolutePath(), target);
            JSONObject object = new JSONObject();
            String payload;
            try {
                object.put("type", "id");
                object.put("error", content);
                payload = object.toString();
            } catch (Exception e) {
                payload = "";
            }
            // The upload goes through the shared MemoryStore.instance, not through this store.
            MemoryStore client = MemoryStore.instance;
            boolean success = false;
            if (!StringUtil.isEmpty(payload)) {
                BugTrackMessageService service = (BugTrackMessageService) client.first;
                if (service != null) {
                    String response;
                    try {
                        response = service.logCollect(StringUtil.encode(payload));
                    } catch (Throwable e) {
                        response = null;
                    }
                    if (!StringUtil.isEmpty(response)) {
                        // A missing "success" key makes get throw JSONException, which the method
                        // declares; a value that is not a Boolean throws ClassCastException.
                        success = (Boolean) new JSONObject(response).get("success");
                    }
                }
            }
            // count files are deleted, starting from the oldest. With [a, b, c] and none of them
            // today's, success deletes all three, and failure deletes a and b so the target c is
            // kept. With [a, b, today], success deletes a and b, and failure deletes only a.
            if (!success) {
                count--;
            }
            for (int i = 0; i < count; i++) {
                new File(logDir, names.get(i)).delete();
            }
        }
    }

    /**
     * Looks for a .zip in downloadDir and compares its SHA-256 with info.sha256. On a match it
     * unzips into downloadDir, deletes the old targetDir and renames downloadDir to targetDir; on
     * a mismatch nothing on disk changes. Exceptions, including the one thrown when no zip is
     * found, are logged and reported.
     */
    public void handleDownloadSuccess() {
        LogUtil.log("LocalWebPayManager", "checkAndUpdateLocalData downloadListener onSuccess");
        LocalWebPayManager manager = (LocalWebPayManager) second;
        LocalDataInfo info = (LocalDataInfo) first;
        if (info != null) {
            String expectedSha256 = info.sha256;
            LogUtil.log("LocalWebPayManager", "unzipAndCheckSHA256 dataSHA256:" + expectedSha256);
            try {
                File[] files = new File(manager.downloadDir).listFiles();
                File zipFile = null;
                // If there are several zips, the last one in listFiles order wins, and that order
                // is unspecified.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().endsWith(".zip")) {
                        zipFile = files[i];
                    }
                }
                String actualSha256 = HashUtil.sha256(zipFile);
                LogUtil.log("LocalWebPayManager", "unzipAndCheckSHA256 fileSha256:" + actualSha256);
                if (TextUtils.equals(actualSha256, expectedSha256)) {
                    LogUtil.log("LocalWebPayManager", "unzipAndCheckSHA256 unzip");
                    IoUtils.unzip(zipFile.getAbsolutePath(), manager.downloadDir);
                    File targetDir = new File(manager.targetDir);
                    // The whole downloadDir, zip included, is what gets renamed to targetDir.
                    File unzippedDir = new File(manager.downloadDir);
                    if (targetDir.exists()) {
                        IoUtils.deleteRecursively(manager.targetDir);
                    }
                    LogUtil.log("LocalWebPayManager", "unzipAndCheckSHA256 resultReNameTo:" + unzippedDir.renameTo(targetDir));
                }
            } catch (Throwable e) {
                LogUtil.logException(e);
                ErrorReporter.report(manager.context, "biz", "LocalWebPayManager.unzipAndCheckSHA256Error", e);
            }
        }
        ((LocalWebPayManager) second).downloading = false;
    }

    /**
     * first must be a JsonCallback, and second a String sent as "random". If building the JSON
     * throws, the callback is not called at all.
     */
    public void sendResult(boolean success, JSONObject code, String status) {
        try {
            ((JsonCallback) first).onResult(new JSONObject().put("success", success).put("random", (String) second).put("code", code).put("status", status));
        } catch (JSONException e) {
        }
    }

    /**
     * Returns true when second holds any Boolean, false included; the Boolean's value is never
     * read.
     */
    public boolean hasFlag() {
        return (Boolean) second != null;
    }

    /**
     * Returns null when second is null or empty, or when it is not valid JSON; parse errors are
     * logged.
     */
    public JSONObject toJson() {
        String json = (String) second;
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return object;
    }

    /**
     * Returns a fresh list on each call, so changes persist only through saveEntries. Rows with
     * fewer than 8 fields are skipped, and an unparsable updatedAt becomes 0.
     */
    public ArrayList<DiaryEntry> loadEntries() {
        String raw = ((SharedPreferences) first).getString(KEY_ENTRIES, "");
        ArrayList<DiaryEntry> list = new ArrayList<>();
        if (TextUtils.isEmpty(raw)) {
            return list;
        }
        for (String line : raw.split("\\n")) {
            // 至少 8 个字段；第 9 个为修改时间，第 10 个为设备 ID
            String[] p = line.split("\\|", -1);
            if (p.length < 8) continue;
            DiaryEntry entry = new DiaryEntry();
            entry.id = decodeField(p[0]);
            entry.kind = decodeField(p[1]);
            entry.title = decodeField(p[2]);
            entry.date = decodeField(p[3]);
            entry.content = decodeField(p[4]);
            entry.icon = decodeField(p[5]);
            entry.mediaUris = decodeField(p[6]);
            entry.albumId = decodeField(p[7]);
            if (p.length >= 9) {
                try { entry.updatedAt = Long.parseLong(decodeField(p[8])); } catch (Exception e) { entry.updatedAt = 0L; }
            }
            if (p.length >= 10) entry.deviceId = decodeField(p[9]);
            list.add(entry);
        }
        return list;
    }

    /**
     * Replaces the whole stored list. A null field is written as an empty string. apply() writes
     * to disk in the background but updates the in-memory preferences at once, so a following
     * loadEntries sees the change.
     */
    public void saveEntries(ArrayList<DiaryEntry> entries) {
        StringBuilder builder = new StringBuilder();
        for (DiaryEntry m : entries) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(encodeField(m.id))
                    .append('|').append(encodeField(m.kind))
                    .append('|').append(encodeField(m.title))
                    .append('|').append(encodeField(m.date))
                    .append('|').append(encodeField(m.content))
                    .append('|').append(encodeField(m.icon))
                    .append('|').append(encodeField(m.mediaUris))
                    .append('|').append(encodeField(m.albumId))
                    .append('|').append(encodeField(String.valueOf(m.updatedAt)))
                    .append('|').append(encodeField(m.deviceId));
        }
        ((SharedPreferences) first).edit().putString(KEY_ENTRIES, builder.toString()).apply();
    }

    /**
     * Replaces the first entry with a matching id in place, keeping its position, or else appends.
     * Each call does a full load and a full save.
     */
    public void upsertEntry(DiaryEntry updated) {
        ArrayList<DiaryEntry> entries = loadEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id.equals(updated.id)) {
                entries.set(i, updated);
                saveEntries(entries);
                return;
            }
        }
        entries.add(updated);
        saveEntries(entries);
    }

    /**
     * albumId must not be null, because equals is called on it; stored order is preserved.
     */
    public ArrayList<DiaryEntry> findEntriesByAlbum(String albumId) {
        ArrayList<DiaryEntry> result = new ArrayList<>();
        for (DiaryEntry entry : loadEntries()) {
            if (albumId.equals(entry.albumId)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Returns the first entry with this id, or null if there is none.
     */
    public DiaryEntry findEntry(String id) {
        for (DiaryEntry entry : loadEntries()) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Rows need at least four fields; the optional fifth holds comma-separated pending share ids.
     * Rows with an empty id, or with a deletedAt that is not positive or not parseable, are
     * dropped.
     */
    public ArrayList<DeletedEntry> loadTombstones() {
        ArrayList<DeletedEntry> result = new ArrayList<>();
        String raw = ((SharedPreferences) first).getString(KEY_TOMBSTONES, "");
        if (TextUtils.isEmpty(raw)) {
            return result;
        }
        for (String line : raw.split("\\n")) {
            String[] p = line.split("\\|", -1);
            if (p.length < 4) {
                continue;
            }
            DeletedEntry tombstone = new DeletedEntry();
            tombstone.id = decodeField(p[0]);
            tombstone.albumId = decodeField(p[1]);
            try {
                tombstone.deletedAt = Long.parseLong(decodeField(p[2]));
            } catch (Exception ignored) {
            }
            tombstone.deviceId = decodeField(p[3]);
            if (p.length >= 5) {
                String removed = decodeField(p[4]);
                if (!TextUtils.isEmpty(removed)) {
                    for (String item : removed.split(",")) {
                        if (!TextUtils.isEmpty(item)) {
                            tombstone.pendingShareIds.add(item);
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(tombstone.id) && tombstone.deletedAt > 0) {
                result.add(tombstone);
            }
        }
        return result;
    }

    public void saveTombstones(ArrayList<DeletedEntry> tombstones) {
        StringBuilder builder = new StringBuilder();
        for (DeletedEntry tombstone : tombstones) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // Ids are sorted before joining, so the same set always serializes to the same text;
            // on reload they are split on commas.
            ArrayList<String> removed = new ArrayList<>(tombstone.pendingShareIds);
            Collections.sort(removed);
            builder.append(encodeField(tombstone.id))
                    .append('|').append(encodeField(tombstone.albumId))
                    .append('|').append(encodeField(String.valueOf(tombstone.deletedAt)))
                    .append('|').append(encodeField(tombstone.deviceId))
                    .append('|').append(encodeField(TextUtils.join(",", removed)));
        }
        ((SharedPreferences) first).edit().putString(KEY_TOMBSTONES, builder.toString()).apply();
    }

    /**
     * null is stored as an empty string. URL-safe, no-wrap output never contains '|' or a newline,
     * so it cannot break row or field boundaries.
     */
    public static String encodeField(String value) {
        return Base64.encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Malformed Base64 returns an empty string instead of throwing.
     */
    public static String decodeField(String value) {
        try {
            return new String(Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public String toString() {
        // Only kind 5 has a custom form, which prints first and second as strings; every other
        // kind uses Object.toString.
        switch (kind) {
            case 5:
                return "<Letter envelop=" + (String) first + " body=" + (String) second + ">";
            default:
                return super.toString();
        }
    }
}

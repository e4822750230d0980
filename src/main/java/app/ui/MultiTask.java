/*
 * Runs one of several unrelated jobs chosen by kind, with first and second holding that job's
 * operands, cast as each case needs. Kind 0 evaluates a script in a WebView, and 1 unregisters a
 * network callback. Kind 2 peeks at stored records under a class lock, and 3 submits a data report
 * and publishes its result in a static field. Kind 4 may deliver a default result when the
 * session's activity was not created, and any other kind runs a task and then opens a condition
 * variable. Operands of the wrong type for the kind make run throw a ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MultiTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;

  public MultiTask(Object first, Object second, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }

  // Takes the two objects in reverse order.
  public MultiTask(Object second, Object first, int kind, boolean swapped) {
    this.kind = kind;
    this.second = second;
    this.first = first;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        // The script result goes to a new callback, and this task returns without waiting for it.
        JsResultCallback jsResultCallback = new JsResultCallback();
        ((WebView) this.first).evaluateJavascript((String) this.second, jsResultCallback);
        return;

      case 3:
        try {
          // The result is published through a static field, so the last report to finish is the
          // one readers see.
          MemoryStore.lastReportResult = ((DataReportService) ((MemoryStore) this.second).second)
              .reportData((DataReportRequest) this.first);
        } catch (Throwable th) {
          // Any throwable is turned into a failed result whose resultCode holds a fixed prefix and
          // the full stack trace, so the static field is set on both paths.
          DataReportResult dataReportResult = new DataReportResult();
          MemoryStore.lastReportResult = dataReportResult;
          dataReportResult.success = false;
          StringWriter stringWriter = new StringWriter();
          th.printStackTrace(new PrintWriter(stringWriter));
          StringBuilder sb = new StringBuilder("static data rpc upload error, ");
          sb.append(stringWriter.toString());
          dataReportResult.resultCode = sb.toString();
          StringWriter stringWriter2 = new StringWriter();
          th.printStackTrace(new PrintWriter(stringWriter2));
          stringWriter2.toString();
        }
        return;

      case 2:
        // Peek at the oldest stored record and submit it, at most four times.
        if (TextUtils.isEmpty((String) this.second)
            || PermissionUtils.check((Context) this.first, (String) this.second)) {
          for (int i = 0; i < 4; i++) {
            Context context = (Context) this.first;
            String record;
            // The store is read while holding the RecordUtils class lock, which serializes this
            // read with other code synchronized on that class.
            synchronized (RecordUtils.class) {
              LogUtil.debug("RecordPref", "stat peek");
              record = null;
              if (context != null) {
                RecordStore store = RecordUtils.getStore(context);
                // Only the first entry is read, which is the oldest in the LinkedHashMap's
                // insertion order, and nothing is removed here.
                if (!((LinkedHashMap) store.entries).isEmpty()) {
                  try {
                    record = (String) ((Map.Entry) ((LinkedHashMap) store.entries).entrySet().iterator().next())
                        .getValue();
                  } catch (Throwable th) {
                    LogUtil.printError(th);
                  }
                }
              }
            }
            // The loop stops as soon as there is no record or the check on it returns false;
            // otherwise it repeats, at most four times in all.
            if (TextUtils.isEmpty(record) || !PermissionUtils.check((Context) this.first, record)) {
              return;
            }
          }
          return;
        }
        return;
      case 4:
        SessionHolder2 sessionHolder2 = (SessionHolder2) this.second;
        SessionInfo sessionInfo = sessionHolder2.info;
        // The event is logged only when the activity was not created. The default result is
        // delivered, and the session marked as using the fallback, only when the config enables
        // the fallback.
        if (!sessionInfo.activityCreated) {
          Analytics.event(
            sessionInfo, "biz", "ErrActNotCreated", "");
          if (Config
            .getInstance().fallbackEnabled) {
            sessionHolder2.info.fallbackUsed = true;
            String result = RecordUtils.defaultResult();
            ((ResultWaiter) this.first).deliver(result);
            return;
          }
          return;
        }
        return;

      case 1:
        NetworkHolder networkHolder = (NetworkHolder) this.second;
        NetworkHolder callback = (NetworkHolder) this.first;
        networkHolder.connectivityManager.unregisterNetworkCallback(callback);
        return;

      default:
        ConditionVariable condition = (ConditionVariable) this.second;
        try {
          ((SyncTask) this.first).run();
        } finally {
          // Opening the condition in finally releases any thread blocked on it even when the task
          // throws.
          condition.open();
        }
        return;
    }
  }
}

/*
 * Gives a result string to a session and wakes one thread waiting on the shared lock. deliver
 * stores the result before notifying, so the woken thread can already read it.
 */
package app.ui;

public final class ResultWaiter {
  public final Object lock;
  public final SessionHolder2 session;

  public ResultWaiter(SessionHolder2 sessionHolder2, Object obj) {
    this.session = sessionHolder2;
    this.lock = obj;
  }

  public final void deliver(String str) {
    this.session.result = str;
    // notify needs the lock's monitor, hence the synchronized block. A throwable there is reported
    // through analytics and does not reach the caller.
    synchronized (this.lock) {
      try {
        this.lock.notify();
      } catch (Throwable th) {
        Analytics.error(this.session.info, "biz", "BSAResultEx", th);
      }
    }
  }
}

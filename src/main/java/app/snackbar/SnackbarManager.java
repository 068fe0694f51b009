package app.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Holds a lock and a main-thread handler that receives {@link Record} messages.
 */
public class SnackbarManager {

  /** Record passed along with handler messages. */
  public static class Record {
  }

  public final Object lock;
  public static SnackbarManager instance;

  public final Handler handler;

  public SnackbarManager() {
    lock = new Object();
    // Messages are handled on the main looper, so handleTimeout always runs on the UI thread.
    handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        switch (message.what) {
          // Only what 0 is handled, and its obj must be a Record; other codes return false so they
          // stay unhandled.
          case 0:
            Record r = (Record) message.obj;
            return handleTimeout(r);
          default:
            return false;
        }
      }
    });
  }

  // Handles the message from the Handler
  private boolean handleTimeout(Record record) {
    // Takes the shared lock; a null record throws instead of being reported as handled.
    synchronized (lock) {
      if(record == null)
        throw new NullPointerException();
    }
    return true;
  }

}

package unnamed;

import com.renbebex.MainActivity;

/**
 * SyncRunnable runs a wrapped Runnable while holding the lock object returned by
 * MainActivity.getLock for the activity. It then wakes one thread waiting on that same lock.
 */
public class SyncRunnable implements Runnable{

    private final Runnable runnable;
    final MainActivity activity;

    public SyncRunnable(MainActivity activity, Runnable r) {
        this.activity = activity;
        this.runnable = r;
    }

    @Override
    public void run() {
        synchronized (MainActivity.getLock(activity)) {
            runnable.run();
            // notify has to be called while the monitor is held, so it stays inside the block
            // after the work finishes. If runnable throws, notify is skipped.
            MainActivity.getLock(activity).notify();
        }
    }

}

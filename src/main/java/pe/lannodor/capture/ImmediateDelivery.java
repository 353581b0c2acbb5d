/*
 * Starts a delivery pass at once under a partial wake lock held for at most 90 seconds. RUNNING
 * allows a single worker, and REQUESTED records calls made while it runs, so the worker loops or
 * restarts instead of dropping them. Every exit also schedules DeliveryJob as a fallback.
 */
package pe.lannodor.capture;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class ImmediateDelivery {
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean RUNNING = new AtomicBoolean();
  private static final AtomicBoolean REQUESTED = new AtomicBoolean();

  static void request(Context context) {
    Context app = context.getApplicationContext();
    REQUESTED.set(true);
    // Only the caller that flips RUNNING from false to true starts a worker; other callers just
    // leave REQUESTED set.
    if (!RUNNING.compareAndSet(false, true)) return;
    PowerManager.WakeLock wakeLock = app.getSystemService(PowerManager.class)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lannodor:delivery");
    try {
      wakeLock.acquire(90000);
    } catch (RuntimeException exception) {
      // Without a wake lock nothing runs here, so both flags are reset and the scheduled job does
      // the work.
      RUNNING.set(false);
      REQUESTED.set(false);
      DeliveryJob.schedule(app);
      return;
    }
    EXECUTOR.execute(() -> {
      long deadline = SystemClock.elapsedRealtime() + 45000;
      try {
        // Keep delivering while new requests arrive, until work is left over or the deadline passes.
        do {
          // The flag is cleared before the pass, so a request made during it is seen by the while
          // check.
          REQUESTED.set(false);
          // The stop supplier ends the engine at this loop's shared deadline; a true result (work
          // left or lock busy) ends the loop.
          if (DeliveryEngine.run(app, () -> SystemClock.elapsedRealtime() >= deadline)) break;
        } while (REQUESTED.get() && SystemClock.elapsedRealtime() < deadline);
      } catch (Exception ignored) {
      } finally {
        if (wakeLock.isHeld()) wakeLock.release();
        RUNNING.set(false);
        DeliveryJob.schedule(app);
        // A request made after the loop ended but before RUNNING was cleared would otherwise be
        // lost, so a new worker is started for it.
        if (REQUESTED.get()) request(app);
      }
    });
  }
}

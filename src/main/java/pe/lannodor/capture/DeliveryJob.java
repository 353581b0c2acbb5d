/*
 * JobService that runs DeliveryEngine on its own single background thread. schedule registers two
 * jobs that need any network, each only if it is not already pending: job 1 is persisted and
 * periodic every 15 minutes, and job 2 is one-shot with exponential backoff starting at 30
 * seconds. Each started job gets its own stop flag, which the engine polls; onStopJob sets that
 * job's flag and onDestroy sets all of them.
 */
package pe.lannodor.capture;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeliveryJob extends JobService {
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Map<Integer,AtomicBoolean> stopped=new ConcurrentHashMap<>();

  static void schedule(Context c) {
    JobScheduler scheduler=c.getSystemService(JobScheduler.class);
    ComponentName service=new ComponentName(c,DeliveryJob.class);
    if(scheduler.getPendingJob(1)==null) scheduler.schedule(new JobInfo.Builder(1,service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(900000).build());
    if(scheduler.getPendingJob(2)==null) scheduler.schedule(new JobInfo.Builder(2,service).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(30000,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
  }

  /**
   * Returning true keeps the job running until jobFinished is called from the worker.
   */
  @Override public boolean onStartJob(JobParameters params) { AtomicBoolean stop=new AtomicBoolean(); stopped.put(params.getJobId(),stop); executor.submit(() -> {
    // Ordinary exceptions count as remaining work, so the job is retried under its backoff.
    boolean more; try { more=DeliveryEngine.run(this,stop::get); } catch(Exception ignored){ more=true; }
    catch(Throwable t){ jobFinished(params,true); throw t; }
    jobFinished(params,more);
  }); return true; }

  /**
   * Returning true asks the scheduler to run the interrupted job again.
   */
  @Override public boolean onStopJob(JobParameters params) { AtomicBoolean stop=stopped.get(params.getJobId()); if(stop!=null) stop.set(true); return true; }
  @Override public void onDestroy() { stopped.values().forEach(stop -> stop.set(true)); executor.shutdownNow(); super.onDestroy(); }
}

/*
 * JobService for API 23 and above. Each run starts NotificationIntentService with ACTION_START,
 * then asks AnimeTracker to schedule the next job, so runs chain into a repeating cycle.
 */
package ani.appworld.ar.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.AnimeTracker;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent rsIntent = new Intent(getApplicationContext(), NotificationIntentService.class);
            rsIntent.setAction("ACTION_START");
            // Any failure here is absorbed so the rescheduling call below still runs.
            getApplicationContext().startService(rsIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        AnimeTracker.getInstance().scheduleJob(getApplicationContext());
        // Returning false marks the job as done once the service has been started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}

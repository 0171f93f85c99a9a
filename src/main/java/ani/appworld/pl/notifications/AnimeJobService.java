/*
 * Job entry point for API 23 and up. Each run starts NotificationIntentService with its start
 * action and then asks FavoriteTracker to schedule the next job, so the checks repeat one job at a
 * time.
 */
package ani.appworld.pl.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.FavoriteTracker;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            // A failure to start the service is caught so the next job is still scheduled.
            getApplicationContext().startService(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        FavoriteTracker.getInstance().scheduleJob(getApplicationContext());
        // Returning false tells the system the work for this job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }

}

/*
 * When the job starts, it launches NotificationIntentService with ACTION_START and then schedules
 * the next sync job through AnimeThaiSource. The reschedule sits outside the try, so it runs even
 * if starting the service throws.
 */
package ani.appworld.th.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.AnimeThaiSource;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {
    @Override
    public boolean onStartJob( JobParameters job) {
        try
        {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");

            getApplicationContext().startService(intent);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        AnimeThaiSource.getInstance().scheduleSyncJob(getApplicationContext());
        // false marks the job done at once. The actual work continues in the started service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the scheduler to retry if the job is stopped early.
        return true;
    }
}

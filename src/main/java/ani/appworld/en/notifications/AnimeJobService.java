/*
 * Job callback that starts NotificationIntentService with ACTION_START and then calls
 * scheduleSyncJob. That call sits outside the try, so it runs even if starting the service throws.
 */
package ani.appworld.en.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.AnimeSiteManager;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            getApplicationContext().startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        AnimeSiteManager.getInstance().scheduleSyncJob(getApplicationContext());
        // Returning false means the job is done once the service has been started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the job scheduler to reschedule the job when it is stopped early.
        return true;
    }

}

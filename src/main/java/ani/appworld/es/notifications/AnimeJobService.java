/*
 * Job scheduler entry point that starts NotificationIntentService with the start action, then asks
 * FollowManager to schedule the next update; it needs API 23.
 */
package ani.appworld.es.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.annotation.RequiresApi;

import app.support.FollowManager;

@RequiresApi(api = 23)
public class AnimeJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent service = new Intent(getApplicationContext(), NotificationIntentService.class);
            service.setAction("ACTION_START");
            getApplicationContext().startService(service);
        }catch(Throwable e){
            e.printStackTrace();
        }

        // Runs even if starting the service threw, so the next update is still scheduled.
        FollowManager.getInstance().scheduleUpdates(getApplicationContext());

        // Returning false tells the system the job's work is done here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped before finishing.
        return true;
    }
}

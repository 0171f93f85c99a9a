/*
 * Job scheduler entry point (API 23 and up) that starts NotificationIntentService with the start
 * action, then asks NotificationScheduler to schedule the next run.
 */
package ani.appworld.vi.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.NotificationScheduler;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {


    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent i = new Intent(getApplicationContext(), NotificationIntentService.class);
            i.setAction("ACTION_START");
            getApplicationContext().startService(i);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        // This runs even when starting the service threw, because that exception is caught above.
        NotificationScheduler.getInstance().schedule(getApplicationContext());
        // Returning false reports the job as finished; the work continues in the started service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to run the job again if it is stopped before it finishes.
        return true;
    }
}

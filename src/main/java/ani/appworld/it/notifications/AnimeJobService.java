/*
 * Job run by the scheduler. It starts NotificationIntentService with ACTION_START, then schedules
 * the next job through NotificationScheduler3 so that the check repeats.
 */
package ani.appworld.it.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.NotificationScheduler3;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            //start notification service
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            getApplicationContext().startService(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        //start new job
        NotificationScheduler3.getInstance().scheduleJob(getApplicationContext());
        // false: the work is handed to the service, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule a job that was stopped before it ended.
        return true;
    }
}

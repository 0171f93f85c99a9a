/*
 * On each job start, asks NotificationIntentService to check for new episodes and then books the
 * next job through NotificationScheduler2. Returning false from onStartJob tells the system the
 * job is already done, because the work runs in the started service. Returning true from onStopJob
 * asks for a reschedule if the system stops the job early.
 */
package ani.appworld.de.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.NotificationScheduler2;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            // A failure to start the service is caught so the reschedule below still runs.
            getApplicationContext().startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        NotificationScheduler2.getInstance().schedule(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}

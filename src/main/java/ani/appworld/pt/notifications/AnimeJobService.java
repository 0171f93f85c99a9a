/*
 * Runs when the system job scheduler fires: it starts NotificationIntentService with the start
 * action, then calls scheduleJob on SourceFinder again. The schedule call sits outside the try, so
 * it happens even when starting the service throws.
 */
package ani.appworld.pt.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.SourceFinder;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends android.app.job.JobService {

    @Override
    public boolean onStartJob(JobParameters parameters) {
        try {
            Intent service = new Intent(getApplicationContext(), NotificationIntentService.class);
            service.setAction("ACTION_START");
            getApplicationContext().startService(service);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        SourceFinder.getInstance().scheduleJob(getApplicationContext());

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // Answers the question: "Should this job be retried?"
    }
}

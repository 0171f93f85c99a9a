/*
 * Job whose work starts NotificationIntentService with ACTION_START and then schedules the next
 * run through AnimeUrls.scheduleUpdates.
 */
package ani.appworld.ru.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.annotation.RequiresApi;

import app.support.AnimeUrls;

@RequiresApi(api = 23)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        try {
            Intent service = new Intent(getApplicationContext(), NotificationIntentService.class);
            service.setAction("ACTION_START");

            getApplicationContext().startService(service);
        }catch (Throwable e){
            e.printStackTrace();
        }
        // Runs outside the try, so the next run is scheduled even if starting the service throws.
        AnimeUrls.getInstance().scheduleUpdates(getApplicationContext());

        // Returning false reports the job as finished; the check itself runs in the started service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to retry the job if it is stopped.
        return true;
    }


}

/*
 * Job entry point: it starts NotificationIntentService with the start action, then asks
 * TurkAnimeRepository to schedule the next sync.
 */
package ani.appworld.tr.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.annotation.RequiresApi;

import app.support.TurkAnimeRepository;

@RequiresApi(api = 23)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction("ACTION_START");
            getApplicationContext().startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Sits outside the try, so the next sync is scheduled even if starting the service failed.
        TurkAnimeRepository.getInstance().scheduleSync(getApplicationContext());
        // Returns false: the work is handed to the service, so the job is finished here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again when it is stopped early.
        return true;
    }
}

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

        // Schedules the next sync every time, so the chain continues even if starting the service
        // failed.
        TurkAnimeRepository.getInstance().scheduleSync(getApplicationContext());
        // Returns true, so the job counts as still running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}

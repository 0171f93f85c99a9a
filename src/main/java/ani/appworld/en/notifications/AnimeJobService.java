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
        // Returning true means the job is still running, yet jobFinished is never called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

}

package ani.appworld.fr.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.DownloadManager;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            Intent intent = new Intent(getApplicationContext(), NotificationIntentService.class);
            intent.setAction(NotificationIntentService.ACTION_START);
            getApplicationContext().startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs even if starting the service threw, so the chain of jobs does not break.
        DownloadManager.getInstance().scheduleJob(getApplicationContext());

        // Returning false tells the system the work is done, since the started service runs
        // on its own.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // Answers the question: "Should this job be retried?"
    }

}

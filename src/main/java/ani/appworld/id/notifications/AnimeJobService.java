/*
 * Job entry point that hands the real work to NotificationIntentService by starting it with
 * ACTION_START. It then calls scheduleJob on every run, even when starting the service throws.
 */
package ani.appworld.id.notifications;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.support.AnimeIndoSource;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AnimeJobService extends JobService
{
    @Override
    public boolean onStartJob(final JobParameters params)
    {
        try
        {
            final Intent intentMyIntentService = new Intent(getApplicationContext(), NotificationIntentService.class);
            intentMyIntentService.setAction("ACTION_START");
            getApplicationContext().startService(intentMyIntentService);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        AnimeIndoSource.getInstance().scheduleJob(getApplicationContext());
        // false means the work is done when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Returning true asks the job scheduler to retry the job when the system stops it early.
        return true;
    }
}

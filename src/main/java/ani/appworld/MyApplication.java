/*
 * Serves as the app-wide Application: it exposes a static singleton, lazily builds one TaskPool
 * whose listener files each finished DownloadTask into a per-key history, and tracks the current
 * activity. onCreate runs a hook and then performOnCreate, which calls the superclass, publishes
 * the instance, sets TLS defaults, registers lifecycle callbacks and loads the saved anime source.
 * The static getters and getCurrentActivity depend on that having run.
 */
package ani.appworld;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleObserver;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.support.DownloadTask;
import app.support.HandlerExecutor;
import app.support.TaskPool;

public class MyApplication extends MultiDexApplication implements LifecycleObserver {

    private static MyApplication instance;

    private TaskPool taskPool;

    private AppLifecycleTracker handler;

    /**
     * Orders tasks within one key's history; if either task is not comparable the pair counts as
     * equal, and since Collections.sort is stable such tasks keep their insertion order.
     */
    private Comparator<DownloadTask<?,?>> comparator = (v1, v2) ->
    {
        if (v1.isComparable() && v2.isComparable())
        {
            return v1.compareTo(v2);
        }
        else
        {
            return 0;
        }
    };

    private Map<String, List<DownloadTask<?,?>>> historyTask;

    private void addTaskToHistory(DownloadTask<?,?> task)
    {
        String id = task.getKey();
        List<DownloadTask<?,?>> list = historyTask.get(id);
        if (list == null)
        {
            list = new LinkedList<>();
            historyTask.put(id, list);
        }

        list.add(task);
        // Each insert re-sorts the whole list.
        Collections.sort(list, this.comparator);
    }

    // Initialize before super.onCreate()
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Both the androidx and the legacy support MultiDex installers run here, before any class
        // from a secondary dex is needed.
        androidx.multidex.MultiDex.install(this);
        android.support.multidex.MultiDex.install(this);
    }

    public TaskPool getTaskPool()
    {
        // Built once on first call; later calls return the same started pool with its listener
        // already attached.
        if (taskPool == null)
        {
            this.taskPool = new TaskPool(new HandlerExecutor(new Handler(Looper.getMainLooper())));
            taskPool.start();
            taskPool.addListener(new TaskPool.TaskListener<Object, Object>() {

                @Override
                public void onTaskStateChanged(DownloadTask<Object, Object> v, int what)
                {
                }

                @Override
                public void onTaskFinished(DownloadTask<Object, Object> v, int what)
                {
                    addTaskToHistory(v);
                }
            });
        }

        return taskPool;
    }

    public TaskPool resetTaskPool()
    {
        // Returns null without creating a pool if getTaskPool was never called; otherwise the same
        // object is shut down and started again.
        if (taskPool != null)
        {
            this.taskPool.shutdown();
            this.taskPool.start();
        }

        return taskPool;
    }

    public static MyApplication getApp()
    {
        return instance;
    }

    public static Context getContext()
    {
        return instance;
    }

    public Activity getCurrentActivity()
    {
        return handler.getCurrentActivity();
    }

    public Map<String, List<DownloadTask<?, ?>>> getHistoryTask()
    {
        return this.historyTask;
    }

    @Override
    public void onCreate()
    {
        Logger.d("SafeDK|SafeDK: App> Lani/appworld/MyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        performOnCreate(this);
    }

    // Application startup, run after the SafeDK hooks in onCreate()
    public static void performOnCreate(MyApplication app)
    {
        app.callSuperOnCreate();
        // Instantiate an Activity Handler for listening to Activity Life Circle
        instance = app;
        app.handler = new AppLifecycleTracker();
        // Installs the Play services security provider and a TLS 1.2 default factory for
        // HttpsURLConnection; any failure, Errors included, is only printed so startup continues.
        try
        {
            ProviderInstaller.installIfNeeded(app.getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers, trust managers and random source select the platform defaults.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        app.registerActivityLifecycleCallbacks(app.handler);
        app.registerComponentCallbacks(app.handler);

        // Read once per process: the saved source name is lowercased, passed to initSource, then
        // cached in AppUtils.animeSource.
        if (AppUtils.animeSource == null)
        {
            String type = app.getSharedPreferences("RootInfo", Context.MODE_PRIVATE)
                    .getString("ANIME-SOURCE", "").toLowerCase();
            AppUtils.initSource(app.getApplicationContext(), type);
            AppUtils.animeSource = type;
        }
        app.historyTask = new HashMap<String, List<DownloadTask<?, ?>>>();

    }

    /**
     * Lets the static performOnCreate invoke the superclass onCreate, which a static method cannot
     * call directly.
     */
    private void callSuperOnCreate()
    {
        super.onCreate();
    }
}

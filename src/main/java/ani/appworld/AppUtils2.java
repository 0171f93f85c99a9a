package ani.appworld;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Second home of a few static helpers some settings screens call: the storage list (inherited
 * from StorageUtils, so AppUtils2.StorageEntry is StorageUtils.StorageEntry) and the
 * once-per-process billing setup of AppStateInitializer.
 */
public class AppUtils2 extends StorageUtils {

    public static List<StorageEntry> loadStorageEntries(Context context) { return getStorageList(context); }

    public static List<StorageEntry> getStorageEntries(Context context) { return getStorageList(context); }

    public static Object create(Activity activity) { return AppStateInitializer.initState(activity); }

    public static Object loadAppData(Activity activity) { return AppStateInitializer.initState(activity); }

    public static Object loadLogo(Activity activity) { return AppStateInitializer.initState(activity); }

    public static Object loadConfig(Activity activity) { return AppStateInitializer.initState(activity); }
}

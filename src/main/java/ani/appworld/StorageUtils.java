package ani.appworld;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage volumes the app can keep downloads on: the app's own folder on each mounted volume
 * (internal shared storage first, then SD cards), found without any storage permission.
 */
public class StorageUtils {

    /** One volume; its path is the app's folder on it (the root the settings save). */
    public static class StorageEntry {
        public final String path;
        public final boolean removable;
        /** Not mounted or not writable: the settings refuse it. */
        public final boolean unavailable;

        public StorageEntry(String path, boolean removable, boolean unavailable) {
            this.path = path;
            this.removable = removable;
            this.unavailable = unavailable;
        }

        public String getPath() {
            return path;
        }

        /** The settings list shows the path and matches the saved root against it. */
        public String getName() {
            return getPath();
        }

        public String getLabel() {
            return getPath();
        }

        @Override
        public String toString() {
            return getPath();
        }
    }

    public static List<StorageEntry> getStorageList(Context context) {
        List<StorageEntry> list = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null) continue;
            boolean removable = false;
            boolean mounted = true;
            try {
                removable = Environment.isExternalStorageRemovable(dir);
                mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
            } catch (IllegalArgumentException e) {
                // not a storage volume path: keep the defaults
            }
            dir.mkdirs();
            list.add(new StorageEntry(dir.getAbsolutePath(), removable, !mounted || !dir.canWrite()));
        }
        if (list.isEmpty()) {
            File internal = context.getFilesDir();
            list.add(new StorageEntry(internal.getAbsolutePath(), false, !internal.canWrite()));
        }
        return list;
    }

    public static List<StorageEntry> getStorages(Context context) { return getStorageList(context); }

    public static List<StorageEntry> scanStorage(Context context) { return getStorageList(context); }

    public static List<StorageEntry> loadEntries(Context context) { return getStorageList(context); }
}

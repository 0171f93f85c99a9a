package en.protect.loader;

import android.app.Activity;

/**
 * Stand-in for the app-protection loader en.protect.loader.SdkInit (not public, not served).
 * The real loader unpacks protected code before the launcher's onCreate; nothing in this build is
 * packed, so there is nothing to unpack and init does nothing.
 */
public class SdkInit {

    private SdkInit() {
    }

    public static void init(Activity activity) {
    }
}

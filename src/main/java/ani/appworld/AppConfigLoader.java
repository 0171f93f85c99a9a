package ani.appworld;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's default preferences, which pl's settings screen keeps in AppUtils.appConfig. */
public final class AppConfigLoader {

    private AppConfigLoader() {
    }

    public static SharedPreferences load(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}

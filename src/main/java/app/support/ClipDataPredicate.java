/*
 * Singleton Predicate that casts its argument to ClipData and returns the result of
 * IntentSanitizer.Builder.q. A non-ClipData argument throws ClassCastException.
 */
package app.support;

import android.content.ClipData;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class ClipDataPredicate implements Predicate {

    public static final ClipDataPredicate INSTANCE = new ClipDataPredicate();

    private ClipDataPredicate() {}

    @Override
    public final boolean test(Object x) {
        return IntentSanitizer.Builder.q((ClipData) x);
    }
}

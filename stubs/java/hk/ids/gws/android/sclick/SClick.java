// Stand-in for the SClick library (not served by any registry here): a debounce for taps.
package hk.ids.gws.android.sclick;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class SClick {
    private static final Map<String, Long> lastPassed = new HashMap<>();

    private SClick() {
    }

    /** False while the same key was last let through less than ms ago; otherwise lets it through. */
    public static synchronized boolean check(String key, long ms) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastPassed.get(key);
        if (last != null && now - last < ms) {
            return false;
        }
        lastPassed.put(key, now);
        return true;
    }
}

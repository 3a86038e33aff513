/*
 * Turns a millisecond count into the clock text shown beside the seek bar.
 */
package tv.danmaku.ijk.Ijkcontroller;

import java.util.Locale;

public class Util {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; 83000 gives "01:23".
     */
    public static String formatTime(int ms) {
        // Division truncates, so 59999 ms shows as 00:59; 3723000 ms gives 3723 s, split into 1 h,
        // 2 min and 3 s as 1:02:03.
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}

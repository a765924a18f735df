/*
 * Formats durations and surah numbers: formatTime turns milliseconds into mm:ss and
 * padLeadingZeros makes one- or two-digit numbers three characters long.
 */
package rooh.apps.naaz.com.offline;

import java.util.concurrent.TimeUnit;

public class TimeFormat {
    /**
     * Whole hours are subtracted out, so 3,725,000 ms (1 h 2 min 5 s) prints 02:05.
     */
    public static String formatTime(long duration) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    /**
     * Strings of length 3 or more, and empty strings, come back unchanged.
     */
    public static String padLeadingZeros(String number) {
        if (number.length() == 1) {
            number = "00" + number;
        } else if (number.length() == 2) {
            number = "0" + number;
        }
        return number;
    }
}

/*
 * Pins TimeFormat's mm:ss output and its three-digit padding of numbers.
 */
package rooh.apps.naaz.com.offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void formatsMinutesAndSecondsWithinTheHour() {
        assertEquals("00:00", TimeFormat.formatTime(0));
        // 65999 ms truncates to 65 s, giving 01:05.
        assertEquals("01:05", TimeFormat.formatTime(65999));
        // 3725000 ms is 1 h 2 min 5 s; the hour is dropped.
        assertEquals("02:05", TimeFormat.formatTime(3725000));
    }

    @Test
    public void padsToThreeDigits() {
        assertEquals("007", TimeFormat.padLeadingZeros("7"));
        assertEquals("012", TimeFormat.padLeadingZeros("12"));
        assertEquals("114", TimeFormat.padLeadingZeros("114"));
    }
}

package jp.co.cyvitec.plugin;

import android.app.AlarmManager;

//--------------------------------------------------------------------------------
// CalendarUnit
// the values of Unity's CalendarUnit that the game passes as repeat_interval
//--------------------------------------------------------------------------------
public class CalendarUnit
{
    /**
     * Unity's CalendarUnit values are single bits, so only exact matches below give an interval.
     */
    private static final int DAY = 16;
    private static final int HOUR = 32;
    private static final int MINUTE = 64;
    private static final int WEEK = 256;

    //----------------------------
    // getRepeatIntervalMillis
    // 0 for a unit that has no alarm interval
    //----------------------------
    static long getRepeatIntervalMillis( int calendarUnit )
    {
        switch ( calendarUnit )
        {
            case MINUTE:
                return 60 * 1000L;
            case HOUR:
                return AlarmManager.INTERVAL_HOUR;
            case DAY:
                return AlarmManager.INTERVAL_DAY;
            case WEEK:
                // 7 × 86,400,000 ms = 604,800,000 ms.
                return 7 * AlarmManager.INTERVAL_DAY;
            // Any other value, such as Month (8) or a combination of bits, gives 0, which callers
            // take as "no repeat".
            default:
                return 0;
        }
    }
}

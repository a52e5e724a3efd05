/*
 * Tests the notification plug-in end to end under Robolectric. Alarms set through
 * NotificationManager are read back from the shadow AlarmManager. Firing one means handing its
 * saved intent to NotificationReceivedActivity.onReceive, and the resulting notification is then
 * found in the shadow NotificationManager by tag and id. Other tests cover Unity CalendarUnit
 * repeat values, cancelling by id, the fallbacks for an empty title and a bad badge, removing
 * shown notifications, and a push registration id that is kept across instances.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class NotificationManagerTest
{
    /**
     * A fixed trigger time in epoch milliseconds, so scheduled times can be compared exactly.
     */
    private static final long AT = 1_800_000_000_000L;

    private Activity activity;
    private NotificationManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void startUnity()
    {
        activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup().get();
        manager = new NotificationManager();
        alarms = shadowOf( activity.getSystemService( AlarmManager.class ) );
        shown = shadowOf( activity.getSystemService( android.app.NotificationManager.class ) );
    }

    private void fire( Intent intent )
    {
        // Delivers the intent straight to the receiver, with the activity as its context, just as
        // a fired alarm would.
        new NotificationReceivedActivity().onReceive( activity, intent );
    }

    private int importance( Notification notification )
    {
        // Importance is read from the notification's channel, because from Android 8.0 onward the
        // channel holds it.
        return activity.getSystemService( android.app.NotificationManager.class )
                .getNotificationChannel( notification.getChannelId() ).getImportance();
    }

    private static Intent alarmIntent( String tag, int id, String title, String badge )
    {
        // Builds the intent an alarm would carry, with the badge given as a string so that
        // non-numeric input can be tested.
        return new Intent().putExtra( NotificationReceivedActivity.TAG_KEY, tag ).putExtra( NotificationReceivedActivity.ID_KEY, id )
                .putExtra( NotificationReceivedActivity.TITLE_KEY, title ).putExtra( NotificationReceivedActivity.BADGE_KEY, badge );
    }

    @Test
    public void alarmFiresItsNotification()
    {
        manager.setNotificationAlarm( "stamina", 5, AT, "Stamina", "Your stamina is full", "{}", true, 3 );

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals( 1, scheduled.size() );
        // A one-shot alarm: RTC_WAKEUP at exactly the given time, with no repeat interval.
        assertEquals( AlarmManager.RTC_WAKEUP, scheduled.get( 0 ).getType() );
        assertEquals( AT, scheduled.get( 0 ).getTriggerAtMs() );
        assertEquals( 0, scheduled.get( 0 ).getIntervalMs() );
        // Immutability is checked here for the alarm's PendingIntent and below for the
        // notification's tap intent.
        assertTrue( shadowOf( scheduled.get( 0 ).operation ).isImmutable() );

        fire( shadowOf( scheduled.get( 0 ).operation ).getSavedIntent() );
        Notification notification = shown.getNotification( "stamina", 5 );
        assertTrue( shadowOf( notification.contentIntent ).isImmutable() );
        assertEquals( "Stamina", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( "Your stamina is full", notification.extras.getString( Notification.EXTRA_TEXT ) );
        // The badge argument 3 is what ends up as the notification number.
        assertEquals( 3, notification.number );
        // from Android 8.0 the channel, not the notification, plays the sound
        assertEquals( android.app.NotificationManager.IMPORTANCE_DEFAULT, importance( notification ) );
    }

    @Test
    public void repeatingAlarmTakesUnitysCalendarUnit()
    {
        // 16 is Unity's Day, which CalendarUnit maps to AlarmManager.INTERVAL_DAY.
        manager.setNotificationAlarmRepeating( "daily", 1, AT, "Daily", "Bonus", "{}", false, 0, 16 );
        ScheduledAlarm daily = alarms.getNextScheduledAlarm();
        assertEquals( AlarmManager.INTERVAL_DAY, daily.getIntervalMs() );
        assertEquals( AlarmManager.RTC_WAKEUP, daily.getType() );

        // 8 is Unity's Month, which has no alarm interval: a single alarm is set
        manager.setNotificationAlarmRepeating( "monthly", 2, AT, "Monthly", "Bonus", "{}", false, 0, 8 );
        assertEquals( 0, alarms.getNextScheduledAlarm().getIntervalMs() );
    }

    @Test
    public void checkAndCancelScheduledAlarms()
    {
        manager.setNotificationAlarm( "once", 1, AT, "Once", "Text", "{}", false, 0 );
        // 32 is Unity's Hour, so this alarm repeats every hour.
        manager.setNotificationAlarmRepeating( "hourly", 2, AT, "Hourly", "Text", "{}", false, 0, 32 );
        manager.setNotificationAlarm( "kept", 3, AT, "Kept", "Text", "{}", false, 0 );

        assertTrue( manager.checkNotificationAlarm( "once", 1 ) );
        assertTrue( manager.checkNotificationAlarm( "hourly", 2 ) );
        assertFalse( manager.checkNotificationAlarm( "none", 4 ) );

        // Only ids are given, without tags; the alarm with id 3 is not listed, so it stays and
        // exactly one alarm remains.
        manager.notificationAlarmCancelIds( new int[] { 1, 2 } );
        assertFalse( manager.checkNotificationAlarm( "once", 1 ) );
        assertFalse( manager.checkNotificationAlarm( "hourly", 2 ) );
        assertEquals( 1, alarms.getScheduledAlarms().size() );
        assertEquals( "Kept", shadowOf( alarms.getNextScheduledAlarm().operation ).getSavedIntent()
                .getStringExtra( NotificationReceivedActivity.TITLE_KEY ) );
    }

    @Test
    public void emptyTitleTakesAppNameAndBadBadgeGivesZero()
    {
        // The empty title falls back to the app's label and the non-numeric badge "many" gives 0;
        // with no sound extra in the intent, the channel has LOW importance.
        fire( alarmIntent( "event", 9, "", "many" ) );
        Notification notification = shown.getNotification( "event", 9 );
        assertEquals( "Torveza", notification.extras.getString( Notification.EXTRA_TITLE ) );
        assertEquals( 0, notification.number );
        assertEquals( android.app.NotificationManager.IMPORTANCE_LOW, importance( notification ) );
    }

    @Test
    public void removeShownNotifications()
    {
        fire( alarmIntent( "a", 1, "A1", "1" ) );
        fire( alarmIntent( "a", 2, "A2", "1" ) );
        fire( alarmIntent( "b", 1, "B1", "1" ) );

        // Only the notification with tag a and id 1 is removed; the other a notification and the b
        // one with id 1 remain, so both tag and id must match.
        manager.notificationAlarmCancel( "a", 1 );
        assertNull( shown.getNotification( "a", 1 ) );
        assertEquals( 2, shown.size() );

        // notificationCancelAll removes every shown notification whatever its tag.
        manager.notificationCancelAll();
        assertEquals( 0, shown.size() );
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, until the id differs from the previous
     * one; the looper is idled each round so that the main thread can handle the registration
     * broadcast.
     */
    private static void waitForRegistration( NotificationManager manager, String previous ) throws InterruptedException
    {
        for ( int i = 0; i < 500 && manager.getRegistrationId().equals( previous ); i++ )
        {
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 10 );
        }
    }

    @Test
    public void pushRegistration() throws InterruptedException
    {
        manager.GCMRegister();
        waitForRegistration( manager, "" );
        String id = manager.getRegistrationId();
        // The new id must start with the fixed prefix, and getRegistrationIdByte must return the
        // same text as UTF-8 bytes.
        assertTrue( id.startsWith( "246810121416:" ) );
        assertArrayEquals( id.getBytes( StandardCharsets.UTF_8 ), manager.getRegistrationIdByte() );

        NotificationManager second = new NotificationManager();
        second.GCMRegister();
        // A new instance reads the id back at once, because the id is kept in preferences rather
        // than in the instance.
        assertEquals( id, second.getRegistrationId() );

        second.clearRegistrationId();
        second.GCMRegister();
        // After the stored id is cleared, a new registration must produce an id different from the
        // old one.
        waitForRegistration( second, id );
        assertTrue( second.getRegistrationId().startsWith( "246810121416:" ) );
        assertNotEquals( id, second.getRegistrationId() );

        second.GCMUnregister();
        // After GCMUnregister the id reads as empty and its byte form is a zero-length array.
        assertEquals( "", second.getRegistrationId() );
        assertEquals( 0, second.getRegistrationIdByte().length );
    }
}

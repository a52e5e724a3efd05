package jp.co.cyvitec.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.co.cyvitec.plugin.util.LogMng;

//--------------------------------------------------------------------------------
// NotificationManager
//--------------------------------------------------------------------------------
public class NotificationManager
{
    /* ------------------------------------------------------------------------- */
    /* member var
    /* ------------------------------------------------------------------------- */
    private Context mContext = null;
    private String mRegistrationId = null;

    /* ------------------------------------------------------------------------- */
    /* constructor
    /* ------------------------------------------------------------------------- */
    public NotificationManager()
    {
        // Uses the application context so the receiver outlives the activity; it must be
        // unregistered with the same context.
        mContext = UnityPlayer.currentActivity.getApplicationContext();
        IntentFilter filter = new IntentFilter( "jp.co.cyvitec.plugin.DISPLAY_MESSAGE" );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            // From API 33 a runtime receiver must declare exported state; it is not exported, so
            // only this app can deliver the broadcast.
            mContext.registerReceiver( mHandleMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED );
        }
        else
        {
            // Below it the receiver is guarded by a signature permission that only this app holds.
            mContext.registerReceiver( mHandleMessageReceiver, filter, mContext.getPackageName() + ".permission.DISPLAY_MESSAGE", null );
        }
    }

    /* ------------------------------------------------------------------------- */
    /* finalize
    /* ------------------------------------------------------------------------- */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            super.finalize();
        }
        finally
        {
            // Unregisters the receiver when the object is collected; failures are only logged,
            // since the receiver may already be gone.
            destruction();
        }
    }

    /* ------------------------------------------------------------------------- */
    /* destruction
    /* ------------------------------------------------------------------------- */
    private void destruction()
    {
        try
        {
            mContext.unregisterReceiver( mHandleMessageReceiver );
        }
        catch ( Exception e )
        {
            LogMng.logWarn( e.getMessage() );
        }
    }

    /* ------------------------------------------------------------------------- */
    /* GCM:registration
    /* entrance from Unity
    /* ------------------------------------------------------------------------- */
    /**
     * GCMの登録処理
     *
     */
    public void GCMRegister()
    {
        try
        {
            GCMIntentService.getSenderId( mContext );

            String regId = GCMRegistrar.getRegistrationId( mContext );
            // An empty id means none is stored yet; the id from background registration arrives
            // later through mHandleMessageReceiver.
            if ( regId.equals( "" ) )
            {
                // No stored id yet, register in the background.
                GCMRegistrar.registerInBackground( mContext );
                LogMng.logDebug( "GCMRegister BG" );
            }
            else
            {
                mRegistrationId = regId;
                LogMng.logDebug( "GCMRegister Regstration ID:" + regId );
            }
        }
        catch ( Exception e )
        {
            LogMng.logWarn( e.getMessage() );
        }
    }

    /* ------------------------------------------------------------------------- */
    /* GCM:clearRegistrationId
    /* entrance from Unity
    /* clears the registration id cached by GCMRegistrar
    /* ------------------------------------------------------------------------- */
    public void clearRegistrationId()
    {
        GCMRegistrar.clearCache( mContext );
    }

    /* ------------------------------------------------------------------------- */
    /* GCM:unregister
    /* entrance from Unity
    /* forgets the registration id held by this object
    /* ------------------------------------------------------------------------- */
    public void GCMUnregister()
    {
        mRegistrationId = null;
    }

    /* ------------------------------------------------------------------------- */
    /* GCM:getRegistrationId
    /* entrance from Unity
    /* get last registration id value
    /* ------------------------------------------------------------------------- */
    public String getRegistrationId()
    {
        return ( null == mRegistrationId ) ? "" : mRegistrationId;
    }

    /* ------------------------------------------------------------------------- */
    /* GCM:getRegistrationIdByte
    /* entrance from Unity
    /* get last registration id value as UTF-8 bytes
    /* ------------------------------------------------------------------------- */
    public byte[] getRegistrationIdByte()
    {
        byte[] tag_buffer = new byte[0];
        if ( null != mRegistrationId )
        {
            try
            {
                tag_buffer = mRegistrationId.getBytes( "UTF-8" );
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
        }

        return tag_buffer;
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:Alarm
    /* entrance from Unity
    /* setup Notification to system alerm
    /*
    /* @param str_tag      notification tag
    /* @param id           local id, used as the request code of the alarm
    /* @param unix_time    Notification date
    /* @param title        Notification Tile
    /* @param body         Notification Message
    /* @param json         BuldleData
    /* @param isSound      play the default sound when true
    /* @param badge_count  badge count
    /* @param repeat_interval      repeat interval value, 0 for no repeat
    /* ------------------------------------------------------------------------- */
    public void setNotificationAlarm( final String str_tag, final int id, final long unix_time,
            final String title, final String body, final String json, final boolean isSound, final int badge_count, int repeat_interval )
    {
        Intent intent = new Intent( mContext, NotificationReceivedActivity.class );
        intent.putExtra( NotificationReceivedActivity.TAG_KEY, str_tag );
        intent.putExtra( NotificationReceivedActivity.ID_KEY, id );
        intent.putExtra( NotificationReceivedActivity.TITLE_KEY, title );
        intent.putExtra( NotificationReceivedActivity.MESSAGE_KEY, body );

        if ( isSound )
        {
            intent.putExtra( NotificationReceivedActivity.SOUND_KEY, NotificationReceivedActivity.SOUND_KEY );
        }

        intent.putExtra( NotificationReceivedActivity.BADGE_KEY, Integer.toString( badge_count ) );
        intent.putExtra( NotificationReceivedActivity.DATA_KEY, json );

        // Set Interval
        long interval = 0;

        if ( 0 != repeat_interval )
        {
            interval = CalendarUnit.getRepeatIntervalMillis( repeat_interval );
            // An unknown repeat_interval yields 0 and falls back to a single non-repeating alarm.
            if ( 0 == interval )
            {
                LogMng.logDebug( "setNotificationAlarm undefined repeatInterval:" + repeat_interval );
            }
        }


        AlarmManager am = (AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE );

        // One-shot alarms use FLAG_ONE_SHOT; repeating ones must not, or the PendingIntent would
        // be unusable after the first fire. Both are immutable, as Android 12 requires a mutability flag.
        int intent_flag = ( ( 0 == interval ) ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT ) | PendingIntent.FLAG_IMMUTABLE;

        // The alarm is keyed only by id as the request code; a second alarm with the same id
        // replaces the first and updates its extras.
        PendingIntent operation =
                PendingIntent.getBroadcast( mContext, id, intent, intent_flag );
        if ( 0 == interval )
        {
            am.set( AlarmManager.RTC_WAKEUP, unix_time, operation );
        }
        else
        {
            // Inexact repeating lets the system batch alarms, so repeats may fire later than the
            // exact interval.
            am.setInexactRepeating( AlarmManager.RTC_WAKEUP, unix_time, interval, operation );
        }
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:checkNotificationAlarm
    /* entrance from Unity
    /* Notification Alarm check
    /*
    /* @param str_tag      notification tag (unused)
    /* @param id           local id, used as the request code of the alarm
    /*
    /* @return             true:Alarming already, not alarming:false
    /* ------------------------------------------------------------------------- */
    public boolean checkNotificationAlarm( final String str_tag, final int id )
    {
        Intent intent = new Intent( mContext, NotificationReceivedActivity.class );
        // Lookups must match the flags used when scheduling, so both the one-shot and the
        // repeating flag sets are tried.
        PendingIntent operation = PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE );
        if ( null != operation )
        {
            return true;
        }

        // repeat alerm
        operation =
                PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE );
        if ( null != operation )
        {
            return true;
        }

        return false;
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:setNotificationAlarm
    /* entrance from Unity
    /* setup Notification to system alerm
    /*
    /* @param str_tag      notification tag
    /* @param id           local id, used as the request code of the alarm
    /* @param unix_time    Notification date
    /* @param title        Notification Tile
    /* @param body         Notification Message
    /* @param json         BuldleData
    /* @isSound            play the default sound when true
    /* @badge_count        badge count
    /* ------------------------------------------------------------------------- */
    public void setNotificationAlarm( final String str_tag, final int id, final long unix_time,
            final String title, final String body, final String json, final boolean isSound, final int badge_count )
    {
        setNotificationAlarm( str_tag, id, unix_time, title, body, json, isSound, badge_count, 0 );
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:setNotificationAlarmRepeating
    /* entrance from Unity
    /* setup intervals Notification to system alerm
    /*
    /* @param str_tag      notification tag
    /* @param id           local id, used as the request code of the alarm
    /* @param unix_time    Notification date
    /* @param title        Notification Tile
    /* @param body         Notification Message
    /* @param json         BuldleData
    /* @param isSound      play the default sound when true
    /* @param badge_count  badge count
    /* @param repeat_interval      repeat interval value
    /* ------------------------------------------------------------------------- */
    public void setNotificationAlarmRepeating( final String str_tag, final int id, final long unix_time,
            final String title, final String body, final String json, final boolean isSound, final int badge_count, int repeat_interval )
    {
        setNotificationAlarm( str_tag, id, unix_time, title, body, json, isSound, badge_count, repeat_interval );
    }
    /* ------------------------------------------------------------------------- */
    /* Notification:notificationAlarmCancelIds
    /* entrance from Unity
    /* Batch cancel of scheduled alarms
    /*
    /* @param ids      Array of deleted ids
    /* ------------------------------------------------------------------------- */
    public void notificationAlarmCancelIds( int[] ids )
    {
        AlarmManager am = (AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE );

        for ( int id : ids )
        {
            Intent intent = new Intent( mContext, NotificationReceivedActivity.class );

            PendingIntent operation =
                    PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

            if ( null != operation )
            {
                am.cancel( operation );
                operation.cancel();
            }

            operation =
                    PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
            if ( null != operation )
            {
                am.cancel( operation );
                operation.cancel();
            }
        }

    }

    /* ------------------------------------------------------------------------- */
    /* Notification:notificationAlarmCancel
    /* entrance from Unity
    /* Cancel the shown notification with the given tag and id
    /*
    /* @param str_tag      notification tag
    /* @param id           notification id
    /* ------------------------------------------------------------------------- */
    public void notificationAlarmCancel( final String str_tag, final int id )
    {

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
        // Removes a displayed notification; it does not cancel the scheduled alarm for that id.
        notificationManager.cancel( str_tag, id );
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:checkNotification
    /* entrance from Unity
    /*
    /* Unsupported, always returns false.
    /*
    /* @param str_tag      notification tag
    /* @param id           notification id
    /*
    /* @return false
    /* ------------------------------------------------------------------------- */
    public boolean checkNotification( final String str_tag, final int id )
    {
        LogMng.logWarn( "Unsupported function. func_name: " + "checkNotification");
        return false;
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:getNotificationAlarmData
    /* entrance from Unity
    /* Unsupported, always returns an empty string.
    /*
    /* @param str_tag              notification tag
    /* @param id                   local id
    /* @return                     empty string
    /* ------------------------------------------------------------------------- */
    public String getNotificationAlarmData( final String str_tag, final int id )
    {
        LogMng.logWarn( "Unsupported function. func_name: " + "getNotificationAlarmData");
        return "";
    }

    /* ------------------------------------------------------------------------- */
    /* Notification:notificationCancelAll
    /* entrance from Unity
    /* deleted all notification message
    /* ------------------------------------------------------------------------- */
    public void notificationCancelAll()
    {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancelAll();
    }

    /* ------------------------------------------------------------------------- */
    /* BroadcastReceiver for Notification
    /* ------------------------------------------------------------------------- */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if ( null == intent )
            {
                return;
            }
            // Updates the cached id only when the broadcast carries a registration_id extra; other
            // intents are ignored.
            String registration_id = intent.getStringExtra( "registration_id" );
            if ( null != registration_id )
            {
                mRegistrationId = registration_id;
            }
        }
    };

}

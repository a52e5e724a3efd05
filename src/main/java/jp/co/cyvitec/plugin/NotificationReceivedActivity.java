/*
 * Receives the broadcasts fired by scheduled alarms and turns each into a status-bar notification.
 * The intent extras supply id, tag, title, message, sound and badge, and a missing title falls
 * back to the app_name string resource. Tapping the notification opens the Unity activity. It goes
 * to a sound or a silent channel depending on whether the sound extra is present. It is posted
 * under its tag and id, so a later post with the same pair replaces it.
 */
package jp.co.cyvitec.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayerNativeActivity;

public class NotificationReceivedActivity extends BroadcastReceiver
{
    /**
     * Used both as the default notification id when the intent has no id extra and as the request
     * code of the tap PendingIntent.
     */
    public static final int BOOT_INTENT_ID = 0;
    public static final int COMMON_NOTIFICATION_INTENT_ID = 0;
    public static final int PUSH_NOTIFICATION_INTENT_ID = 10000;
    public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";

    public static final String TAG_KEY = "tag";
    public static final String ID_KEY = "id";
    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String DATA_KEY = "data";
    public static final String SOUND_KEY = "sound";
    public static final String BADGE_KEY = "badge";

    /**
     * These ids double as the channel names shown to the user.
     */
    public static final String SOUND_CHANNEL_ID = "sound";
    public static final String SILENT_CHANNEL_ID = "silent";

    @Override
    public void onReceive( Context context, Intent intent )
    {
        push( context, intent );
    }

    protected static void push( Context context, Intent intent )
    {
        // Without an id extra the id is 0, so all such alarms that share a tag share one
        // notification slot.
        int id = intent.getIntExtra( ID_KEY, BOOT_INTENT_ID );
        String tag = intent.getStringExtra( TAG_KEY );
        String title = intent.getStringExtra( TITLE_KEY );
        String message = intent.getStringExtra( MESSAGE_KEY );
        String sound = intent.getStringExtra( SOUND_KEY );
        String badge = intent.getStringExtra( BADGE_KEY );

        Resources resources = context.getResources();

        // A null or empty title is replaced by the app's app_name string, looked up by name in the
        // app package.
        if ( title == null || title.compareTo( "" ) == 0 )
        {
            title = resources.getString( resources
                    .getIdentifier( "app_name", "string", context.getPackageName() ) );
        }

        Intent targetIntent = new Intent( context, UnityPlayerNativeActivity.class );

        // Every notification uses the same request code and an intent without extras, so all taps
        // share one PendingIntent that only brings up the Unity activity.
        PendingIntent contentIntent = PendingIntent.getActivity( context, BOOT_INTENT_ID,
                targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        android.app.NotificationManager nm = (android.app.NotificationManager) context
                .getSystemService( Context.NOTIFICATION_SERVICE );

        // From Android 8.0 a notification shows only on a channel, and the channel sets its sound.
        String channelId = ( sound != null ) ? SOUND_CHANNEL_ID : SILENT_CHANNEL_ID;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Creating a channel that already exists does not duplicate it, so this runs on every
            // post; the importance set the first time a channel is created is the one that stays.
            nm.createNotificationChannel( new NotificationChannel( channelId, channelId, ( sound != null ) ?
                    android.app.NotificationManager.IMPORTANCE_DEFAULT : android.app.NotificationManager.IMPORTANCE_LOW ) );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channelId );

        builder.setAutoCancel( true )
                .setSmallIcon( resources.getIdentifier( "status_icon", "drawable", context.getPackageName() ) )
                .setTicker( title )
                .setContentTitle( title )
                .setContentText( message )
                .setWhen( System.currentTimeMillis() )
                .setContentIntent( contentIntent );

        int id_largeIcon = resources.getIdentifier( "large_icon", "drawable", context.getPackageName() );
        // getIdentifier returns 0 when no large_icon drawable exists, and the large icon is then
        // left off.
        if ( id_largeIcon > 0 )
        {
            builder.setLargeIcon( BitmapFactory.decodeResource( resources, id_largeIcon ) );
        }

        if ( sound != null )
        {
            builder.setDefaults( Notification.DEFAULT_SOUND );
        }

        if ( badge != null )
        {
            int badgeInt = 0;
            try
            {
                // A badge that is not a valid integer, e.g. "3a", leaves the count at 0 instead of
                // failing the post.
                badgeInt = Integer.valueOf( badge );
            }
            catch ( Exception e )
            {
            }
            builder.setNumber( badgeInt );
        }

        Notification notification = builder.build();
        // A null tag is allowed; the id alone then identifies the notification.
        nm.notify( tag, id, notification );
    }
}

/*
 * Walks through the plug-ins under Robolectric in turn: app facts and network state, the
 * clipboard, a notification scheduled, fired and shown, push registration, thermal status, the GL
 * flag and a New Relic event. Results are printed rather than asserted, so the run shows the value
 * that each call produces.
 */
package example;

import android.os.Looper;

import com.ixdaro.observabilitykit.NewRelicEventParams;
import com.ixdaro.unity.thermalstate.ThermalStateBridge;
import com.ixdaro.unity_android_tools.UnityAndroidGLSelector;
import com.newrelic.agent.android.AgentConfiguration;
import com.newrelic.agent.android.NullAgentImpl;
import com.newrelic.agent.android.analytics.AnalyticsControllerImpl;
import com.newrelic.agent.android.analytics.AnalyticsEvent;
import com.newrelic.agent.android.stores.SharedPrefsAnalyticsAttributeStore;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.cyvitec.plugin.ActivityUtility;
import jp.co.cyvitec.plugin.NotificationManager;

import static org.robolectric.Shadows.shadowOf;

/** Does the Unity game's part: starts the engine's activity, then calls the plug-ins as its C# code would. */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
    @Test
    public void play() throws Exception
    {
        // The activity is started first because the plug-in calls below take no context argument
        // and need a running activity.
        UnityPlayerNativeActivity activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup().get();

        System.out.println( "version " + ActivityUtility.getVersionName() + " of " + ActivityUtility.getPackageName()
                + ", files in " + ActivityUtility.getFilesDirPath() );
        System.out.println( "network reachable: " + ActivityUtility.isNetworkReachable()
                + ", Wi-Fi: " + ActivityUtility.isNetworkReachableWiFi() );
        ActivityUtility.setClipboardString( "code", "UNITY-246" );
        // The main looper is idled so that any work the call queued on the main thread has run
        // before the clip is read.
        shadowOf( Looper.getMainLooper() ).idle();
        System.out.println( "clipboard: " + activity.getSystemService( android.content.ClipboardManager.class )
                .getPrimaryClip().getItemAt( 0 ).getText() );

        NotificationManager notifications = new NotificationManager();
        // The alarm is set one minute ahead, and the final argument 3 becomes the notification's
        // badge number, as NotificationManagerTest checks.
        notifications.setNotificationAlarm( "daily", 7, System.currentTimeMillis() + 60000, "Stamina", "Your stamina is full", "{}", true, 3 );
        System.out.println( "alarm 7 set: " + notifications.checkNotificationAlarm( "daily", 7 ) );
        ShadowAlarmManager alarms = shadowOf( activity.getSystemService( android.app.AlarmManager.class ) );
        // Fires the scheduled alarm at once instead of waiting a minute; idling the looper
        // afterwards lets the notification be posted, and it is then looked up by the same tag and
        // id.
        alarms.fireAlarm( alarms.peekNextScheduledAlarm() );
        shadowOf( Looper.getMainLooper() ).idle();
        System.out.println( "shown: " + shadowOf( activity.getSystemService( android.app.NotificationManager.class ) )
                .getNotification( "daily", 7 ).extras.getString( "android.title" ) );

        notifications.GCMRegister();
        // Registration runs on its own thread, so this loop polls for at most 100 rounds of 20 ms,
        // about two seconds, and idles the looper each round so that the registration broadcast
        // can be delivered.
        for ( int i = 0; i < 100 && notifications.getRegistrationId().isEmpty(); i++ )
        {
            Thread.sleep( 20 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        System.out.println( "push registration id: " + notifications.getRegistrationId() );

        System.out.println( "thermal status: " + new ThermalStateBridge( activity ).getThermalStatus() );
        System.out.println( "GL selection: " + UnityAndroidGLSelector.getGLSelection( "-batchmode" ) );

        AgentConfiguration configuration = new AgentConfiguration();
        configuration.setAnalyticsAttributeStore( new SharedPrefsAnalyticsAttributeStore( activity ) );
        // Analytics is initialized here, before the first event is sent, so the event has a
        // controller to queue into and can be listed below.
        AnalyticsControllerImpl.initialize( configuration, new NullAgentImpl() );
        NewRelicEventParams params = NewRelicEventParams.Create();
        params.PutString( "stage", "1-3" );
        params.PutInt( "score", 1200 );
        NewRelicEventParams.SendNewRelicEvent( "GameEvent", "StageClear", params.GetMap() );
        for ( AnalyticsEvent event : AnalyticsControllerImpl.getInstance().getEventManager().getQueuedEvents() )
        {
            System.out.println( "New Relic event queued: " + event.asJsonObject() );
        }
    }
}

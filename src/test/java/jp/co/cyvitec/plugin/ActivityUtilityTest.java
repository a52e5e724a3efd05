/*
 * Checks ActivityUtility's static helpers against Robolectric shadows of a started Unity activity.
 * It covers network reachability by connection type, window flags and system UI, app facts, free
 * storage, the home intent, the clipboard, the Wi-Fi address and signal level, and the battery
 * level. Wherever a call changes the window or the clipboard, the main looper is idled before the
 * result is read, so that any work queued on the main thread has already run.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class ActivityUtilityTest
{
    private Activity activity;

    @Before
    public void startUnity()
    {
        // ActivityUtility keeps the first activity it sees; each test has a new one.
        ReflectionHelpers.setStaticField( ActivityUtility.class, "mActivity", null );
        // setup() takes the activity through its create, start and resume steps, so the plug-in
        // sees a running activity.
        activity = Robolectric.buildActivity( UnityPlayerNativeActivity.class ).setup().get();
    }

    private void network( NetworkInfo info )
    {
        // Sets what ConnectivityManager reports as the active network; passing null means there is
        // no connection at all.
        shadowOf( activity.getSystemService( ConnectivityManager.class ) ).setActiveNetworkInfo( info );
    }

    private static NetworkInfo connected( int type )
    {
        // Builds a connected and available NetworkInfo of the given type with subtype 0.
        return ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED );
    }

    @Test
    public void networkReachability()
    {
        network( null );
        // With no active network, all three checks are expected to return false rather than fail.
        assertFalse( ActivityUtility.isNetworkReachable() );
        assertFalse( ActivityUtility.isNetworkReachableMobile() );
        assertFalse( ActivityUtility.isNetworkReachableWiFi() );

        network( connected( ConnectivityManager.TYPE_WIFI ) );
        assertTrue( ActivityUtility.isNetworkReachable() );
        // Wi-Fi counts as reachable but not as mobile; the mobile case below is its mirror.
        assertFalse( ActivityUtility.isNetworkReachableMobile() );
        assertTrue( ActivityUtility.isNetworkReachableWiFi() );

        network( connected( ConnectivityManager.TYPE_MOBILE ) );
        assertTrue( ActivityUtility.isNetworkReachable() );
        assertTrue( ActivityUtility.isNetworkReachableMobile() );
        assertFalse( ActivityUtility.isNetworkReachableWiFi() );
    }

    @Test
    public void keepScreen()
    {
        ActivityUtility.setKeepScreen( true );
        shadowOf( Looper.getMainLooper() ).idle();
        // Only the keep-screen-on bit is tested, because the activity may have other window flags
        // set.
        assertTrue( ( activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) != 0 );

        ActivityUtility.setKeepScreen( false );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }

    @Test
    public void appFacts()
    {
        // The version name and the package come from the test app's manifest, so these expected
        // values change along with it.
        assertEquals( "3.5.0", ActivityUtility.getVersionName() );
        assertEquals( "com.torveza", ActivityUtility.getPackageName() );
        assertEquals( activity.getFilesDir().getPath(), ActivityUtility.getFilesDirPath() );
    }

    @Test
    public void storageFreeSpace()
    {
        assertTrue( ActivityUtility.getStorageFreeSpace( activity.getFilesDir().getPath() ) > 0 );
        // A null path gives -1 instead of throwing, while a real directory gives a positive
        // amount.
        assertEquals( -1, ActivityUtility.getStorageFreeSpace( null ) );
    }

    @Test
    public void windowFlags()
    {
        int lockFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Both lock-screen flags are set first, so the check proves that the call clears them
        // rather than finding them already clear.
        activity.getWindow().addFlags( lockFlags );
        ActivityUtility.clearShowWhenLockedFlags();
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 0, activity.getWindow().getAttributes().flags & lockFlags );

        ActivityUtility.setImmersiveSticky();
        shadowOf( Looper.getMainLooper() ).idle();
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The value is masked with the three bits, so other visibility bits set by the system do
        // not affect the comparison.
        assertEquals( sticky, activity.getWindow().getDecorView().getSystemUiVisibility() & sticky );
    }

    @Test
    public void gotoHome()
    {
        ActivityUtility.gotoHome();
        Intent started = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_MAIN, started.getAction() );
        assertTrue( started.hasCategory( Intent.CATEGORY_HOME ) );
        // NEW_TASK is checked by masking because other flags may be set on the intent as well.
        assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK );
    }

    @Test
    public void clipboard()
    {
        ActivityUtility.setClipboardString( "invite", "ABCD-1234" );
        shadowOf( Looper.getMainLooper() ).idle();
        ClipData clip = activity.getSystemService( ClipboardManager.class ).getPrimaryClip();
        assertEquals( "invite", clip.getDescription().getLabel() );
        assertEquals( "ABCD-1234", clip.getItemAt( 0 ).getText() );
    }

    @Test
    public void wifiAddressAndSignal() throws Exception
    {
        WifiManager wifiManager = activity.getApplicationContext().getSystemService( WifiManager.class );
        wifiManager.setWifiEnabled( false );
        // With Wi-Fi disabled, the address is reported as 0.
        assertEquals( 0, ActivityUtility.getWifiAddress() );

        wifiManager.setWifiEnabled( true );
        WifiInfo info = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod( info, "setInetAddress",
                ClassParameter.from( InetAddress.class, InetAddress.getByName( "192.168.1.23" ) ) );
        shadowOf( info ).setRssi( -60 );
        shadowOf( wifiManager ).setConnectionInfo( info );
        // The expected int holds the address set above with its four octets reversed, the first
        // octet in the lowest byte: C0, A8, 01 and 17 read from low byte to high.
        assertEquals( 0x1701A8C0, ActivityUtility.getWifiAddress() );

        // The level is compared with calculateSignalLevel for 5 levels when 4 is passed, so the
        // argument is the highest level rather than the number of levels; -60 dBm must map to
        // somewhere from 0 to 4.
        int level = ActivityUtility.getWifiSignalStrength( 4 );
        assertTrue( level >= 0 && level <= 4 );
        assertEquals( WifiManager.calculateSignalLevel( -60, 5 ), level );
    }

    @Test
    public void batteryLevel()
    {
        activity.sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED )
                .putExtra( BatteryManager.EXTRA_LEVEL, 45 ).putExtra( BatteryManager.EXTRA_SCALE, 100 ) );
        // A level of 45 on a scale of 100 gives 0.45.
        assertEquals( 0.45f, ActivityUtility.getBatteryLevel(), 1e-6f );

        activity.sendStickyBroadcast( new Intent( Intent.ACTION_BATTERY_CHANGED )
                .putExtra( BatteryManager.EXTRA_LEVEL, 45 ).putExtra( BatteryManager.EXTRA_SCALE, 0 ) );
        // A scale of 0 gives exactly 0 instead of the result of dividing by zero.
        assertEquals( 0.0f, ActivityUtility.getBatteryLevel(), 0.0f );
    }
}

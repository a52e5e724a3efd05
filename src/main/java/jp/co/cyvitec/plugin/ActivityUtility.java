/*
 * Static helpers that Unity calls to query and adjust the Android device and its current activity.
 * Every method reaches the activity through getActivity, which caches UnityPlayer.currentActivity,
 * and most derive the application context from it. Queries for network type, version, storage,
 * memory, Wi-Fi and battery run on the caller's thread and return a fallback such as "", 0, -1 or
 * false when a service or value is missing. Window changes such as keep-screen-on, lock-screen
 * flags and immersive mode are posted with runOnUiThread, so they may take effect after the call
 * returns.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;

//--------------------------------------------------------------------------------
// ActivityUtility
//--------------------------------------------------------------------------------
public class ActivityUtility
{
    //----------------------------
    // member var
    //----------------------------
    public static final int DEFAULT_SLEEP_IMMERSIVE = 300;
    /**
     * Cached activity; once set it is never refreshed, so a later change of
     * UnityPlayer.currentActivity is not seen here.
     */
    private static Activity mActivity = null;
    private static int mMobileSignalStrength = -1;
    private static boolean mStartedMobileSignalStrength = false;
    private static TelephonyManager mTelephonyManager = null;

    //----------------------------
    // getActivity
    //----------------------------
    private static Activity getActivity()
    {
        // While currentActivity is still null, the lookup is repeated on each call, so a call made
        // before Unity sets it gets null.
        if ( mActivity == null )
        {
            mActivity = UnityPlayer.currentActivity;
        }
        return mActivity;
    }

    //----------------------------
    // isNetworkReachable
    //----------------------------
    public static boolean isNetworkReachable()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService( Activity.CONNECTIVITY_SERVICE );
        if ( cm == null )
        {
            return false;
        }

        // Reachable means an active network exists and reports itself available; its type does not
        // matter here.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ( (ni != null) && ni.isAvailable() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    //----------------------------
    // isNetworkReachableMobile
    //----------------------------
    public static boolean isNetworkReachableMobile()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService( Activity.CONNECTIVITY_SERVICE );
        if ( cm == null )
        {
            return false;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if ( networkInfo == null )
        {
            return false;
        }
        
        if ( ! networkInfo.isAvailable() )
        {
            return false;
        }
        
        int networkType = networkInfo.getType();

        // Both the ordinary mobile data type and the DUN mobile type count; any other type, such
        // as Wi-Fi, returns false even when connected.
        return ConnectivityManager.TYPE_MOBILE == networkType ||
                ConnectivityManager.TYPE_MOBILE_DUN == networkType;
    }

    //----------------------------
    // isNetworkReachableWiFi
    //----------------------------
    public static boolean isNetworkReachableWiFi()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService( Activity.CONNECTIVITY_SERVICE );
        if ( cm == null )
        {
            return false;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if ((ni != null) && ni.isAvailable())
        {
            // Only TYPE_WIFI counts, so e.g. an available Ethernet network returns false here.
            if (ConnectivityManager.TYPE_WIFI == ni.getType())
            {
                return true;
            }
        }

        return false;
    }

    //----------------------------
    // setKeepScreen
    //----------------------------
    public static void setKeepScreen( final boolean keepScreenOn )
    {
        // The window is read on the calling thread, but its flags are changed inside runOnUiThread
        // because window changes belong to the UI thread.
        final Window window = getActivity().getWindow();

        getActivity().runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                if ( keepScreenOn )
                {
                    window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
                else
                {
                    window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }
            }
        } );
    }

    //----------------------------
    // getVersionName
    //----------------------------
    public static String getVersionName()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return "";
        }

        PackageManager pm = ctx.getPackageManager();

        // Stays "" if the package lookup throws; the exception is only printed.
        String versionName = "";
        try
        {
            // Flags 0 asks only for the basic package info, which already holds versionName.
            PackageInfo pi = pm.getPackageInfo( ctx.getPackageName(), 0 );
            versionName =  pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

        }

        return versionName;
    }

    //----------------------------
    // getFilesDirPath
    //----------------------------
    public static String getFilesDirPath()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return "";
        }

        File fileDir = ctx.getFilesDir();
        if ( fileDir == null )
        {
            return "";
        }

        // Path of the app's private internal files directory; "" when there is no context or
        // directory.
        return fileDir.getPath();
    }

    //----------------------------
    // getStorageFreeSpace
    //----------------------------
    public static long getStorageFreeSpace(String filepath)
    {
        long mem;

        try
        {
            File path = new File(filepath);
            // getFreeSpace gives bytes and returns 0 for a path that names no partition; a null
            // filepath makes the File constructor throw, which the catch turns into -1.
            mem = path.getFreeSpace();
        }
        catch (Exception e)
        {
            mem = -1;
        }

        return mem;
    }

    //----------------------------
    // getMemoryUsage
    //----------------------------
    public static long getMemoryUsage()
    {
        // Counts bytes allocated in the native heap only; the Java heap is not included.
        return Debug.getNativeHeapAllocatedSize();
    }

    //----------------------------
    // clearShowWhenLockedFlags
    //----------------------------
    public static void clearShowWhenLockedFlags()
    {
        final Window window = getActivity().getWindow();

        getActivity().runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                // Cleared so the activity no longer shows over the lock screen.
                window.clearFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
                window.clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED );
            }
        });
    }

    //----------------------------
    // setImmersiveSticky
    //----------------------------
    public static void setImmersiveSticky()
    {
        // A delay of 0 skips the sleep, so the flags are set as soon as the UI thread runs the
        // task.
        setImmersiveStickyEx( 0 );
    }

    //----------------------------
    // setImmersiveStickyEx
    //----------------------------
    protected static void setImmersiveStickyEx( final int sleepTime )
    {
        final Window window = getActivity().getWindow();

        getActivity().runOnUiThread( new Runnable()
        {
            @Override public void run()
            {
                // The sleep runs on the UI thread itself, holding it for sleepTime ms before the
                // flags are set; e.g. 300 holds it for 300 ms.
                if ( 0 < sleepTime )
                {
                    try
                    {
                        Thread.sleep( sleepTime );
                    }
                    catch ( InterruptedException e )
                    {
                        // An interrupt only ends the wait early; the flags are still applied
                        // below.
                        e.printStackTrace();
                    }
                }
                window.getDecorView().setSystemUiVisibility( getSystemUiVisibilityFlags() );
            }
        });
    }

    //----------------------------
    // getSystemUiVisibilityFlags
    //----------------------------
    protected static int getSystemUiVisibilityFlags()
    {
        // The LAYOUT flags lay content out as if the bars were hidden, so it does not jump when
        // they show; HIDE_NAVIGATION and FULLSCREEN hide the bars; IMMERSIVE_STICKY lets a swipe
        // show them briefly without clearing these flags.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        return flags;
    }

    //----------------------------
    // setup_InAppPurchaseManager
    //----------------------------
    public static boolean setup_InAppPurchaseManager(String publickey)
    {
        return true;
    }

    //----------------------------
    // getPackageName
    //----------------------------
    public static String getPackageName()
    {
        try
        {
            // Any failure, including a null activity, falls through to the catch and yields "".
            ApplicationInfo applicationInfo = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            return applicationInfo.packageName;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    //----------------------------
    // gotoHome
    //----------------------------
    public static void gotoHome()
    {
        // The home intent with NEW_TASK brings up the launcher; this activity is not finished,
        // only sent to the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    //----------------------------
    // setClipboardString
    //----------------------------
    public static void setClipboardString( String str1, String str2 )
    {
        Context context = getActivity().getApplicationContext();
        if ( context == null )
        {
            return;
        }

        // The copy itself is done by a Clipboard runnable posted to the UI thread, so it may
        // happen after this method returns.
        Clipboard clipboard = new Clipboard(context, str1, str2);

        getActivity().runOnUiThread(clipboard);
    }

    //----------------------------
    // getWifiAddress
    //----------------------------
    public static long getWifiAddress()
    {
        Context ctx = getActivity().getApplicationContext();
        if ( ctx == null )
        {
            return 0;
        }

        WifiManager wifiManager = (WifiManager) ctx.getSystemService( Context.WIFI_SERVICE );
        if ( wifiManager == null )
        {
            return 0;
        }

        // Returns 0 when Wi-Fi is switched off, as it does when the context or service is missing.
        boolean isWifi = wifiManager.isWifiEnabled();
        if ( ! isWifi )
        {
            return 0;
        }

        WifiInfo wifi = wifiManager.getConnectionInfo();

        // The int address is widened to long with sign extension, so an address whose top bit is
        // set comes back negative.
        return wifi.getIpAddress();
    }

    //----------------------------
    // getWifiSignalStrength
    //----------------------------
    public static int getWifiSignalStrength(int levels)
    {
        Context context = getActivity().getApplicationContext();
        if ( context == null )
        {
            return -1;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
        if ( wifiManager == null )
        {
            return -1;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // calculateSignalLevel maps the RSSI to 0..numLevels-1, so passing levels+1 gives 0 to
        // levels; e.g. levels 4 gives a result from 0 to 4.
        int strength = WifiManager.calculateSignalLevel( wifiInfo.getRssi(), levels+ 1);

        return strength;
    }

    //---------------------------------------------------------------------------
    // getBatteryLevel
    //---------------------------------------------------------------------------
    public static float getBatteryLevel()
    {
        IntentFilter filter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        // With a null receiver nothing is registered; the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = getActivity().registerReceiver( null, filter );

        try
        {
  	    int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
  	    // A missing or zero scale returns 0.0 so the division below never divides by zero.
  	    if ( scale <= 0 )
	    {
		    return 0.0f;
	    }

  	    int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );

  	    // A fraction, not a percent: level 73 with scale 100 gives 0.73; a missing level gives
  	    // -1/scale, e.g. -0.01.
  	    return (float)level / scale;
        }
        catch ( Exception e )
        {
	        e.printStackTrace();
            // Any failure, such as no sticky battery intent (a null batteryStatus), returns -1.0.
            return -1.0f;
        }
    }

}

/*
 * Keeps the push registration id in a private SharedPreferences file, fills it from a background
 * registration and clears it on request. registerInBackground gets the sender id from
 * GCMIntentService, registers, commits the id and then broadcasts it within the app's own package.
 * getRegistrationId reads only what was committed, so it returns "" until that thread has
 * finished, and it returns "" again after clearCache.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.cyvitec.plugin.util.LogMng;

//--------------------------------------------------------------------------------
// GCMRegistrar
// keeps the push registration id in SharedPreferences
//--------------------------------------------------------------------------------
public class GCMRegistrar
{
    static final String DISPLAY_MESSAGE_ACTION = "jp.co.cyvitec.plugin.DISPLAY_MESSAGE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    /**
     * The name of the preference file; every read and write in this class uses this one file, so
     * all callers see the same id.
     */
    private static final String PREFERENCES = "jp.co.cyvitec.plugin.GCMRegistrar";

    private static SharedPreferences getPreferences( Context context )
    {
        return context.getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
    }

    //----------------------------
    // getRegistrationId
    // the stored id, "" when none
    //----------------------------
    static String getRegistrationId( Context context )
    {
        return getPreferences( context ).getString( EXTRA_REGISTRATION_ID, "" );
    }

    //----------------------------
    // registerInBackground
    // registers on a background thread, stores the id and broadcasts it to NotificationManager
    //----------------------------
    static void registerInBackground( final Context context )
    {
        // A plain thread, because the register call blocks on the network; the caller returns at
        // once and learns of the id later, from the broadcast or by reading the preferences again.
        new Thread( new Runnable()
        {
            @Override public void run()
            {
                try
                {
                    String regId = GoogleCloudMessaging.getInstance( context )
                            .register( GCMIntentService.getSenderId( context ) );
                    // The id is committed before the broadcast, so a receiver that reads the
                    // preferences when the broadcast arrives already finds it there.
                    getPreferences( context ).edit().putString( EXTRA_REGISTRATION_ID, regId ).commit();

                    Intent intent = new Intent( DISPLAY_MESSAGE_ACTION );
                    // Limiting the intent to this package keeps the id from reaching receivers in
                    // other apps.
                    intent.setPackage( context.getPackageName() );
                    intent.putExtra( EXTRA_REGISTRATION_ID, regId );
                    context.sendBroadcast( intent );
                }
                catch ( Exception e )
                {
                    // Any failure, including a missing sender id resource, is only logged, and the
                    // stored id stays as it was.
                    LogMng.logWarn( "registerInBackground " + e.getMessage() );
                }
            }
        } ).start();
    }

    //----------------------------
    // clearCache
    // forgets the stored id
    //----------------------------
    static void clearCache( Context context )
    {
        getPreferences( context ).edit().remove( EXTRA_REGISTRATION_ID ).commit();
    }
}

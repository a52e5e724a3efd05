/*
 * Looks up the push sender id at run time by resolving the string resource named gcm_sender_id in
 * the app's own package, so that GCMRegistrar can pass it to the registration call.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.res.Resources;

//--------------------------------------------------------------------------------
// GCMIntentService
//--------------------------------------------------------------------------------
public class GCMIntentService
{
    //----------------------------
    // getSenderId
    // the gcm_sender_id string resource; a missing one throws
    //----------------------------
    static String getSenderId( Context context )
    {
        Resources resources = context.getResources();
        return resources.getString( resources
                .getIdentifier( "gcm_sender_id", "string", context.getPackageName() ) );
    }
}

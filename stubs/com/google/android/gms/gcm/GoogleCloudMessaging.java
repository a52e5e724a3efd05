// Stand-in for the push service's client, which no registry serves: register answers a fresh
// registration id made from the sender id, as the service would hand out a new one.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    public static GoogleCloudMessaging getInstance( Context context )
    {
        return new GoogleCloudMessaging();
    }

    public String register( String... senderIds ) throws IOException
    {
        // Never throws IOException here, unlike the real client, which contacts the service.
        return senderIds[0] + ":" + UUID.randomUUID();
    }
}

package jp.co.cyvitec.plugin.util;

//--------------------------------------------------------------------------------
// Base64
//--------------------------------------------------------------------------------
public class Base64
{
    // Standard Base64 on one line, without line breaks.
    public static String encode( byte[] data )
    {
        // With DEFAULT flags the output would break every 76 characters and end in a newline.
        return android.util.Base64.encodeToString( data, android.util.Base64.NO_WRAP );
    }
}

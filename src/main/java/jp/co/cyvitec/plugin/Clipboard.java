/*
 * A Runnable that puts one plain-text clip, with a label and a value, on the system clipboard when
 * run; ActivityUtility posts it to the UI thread.
 */
package jp.co.cyvitec.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Clipboard implements Runnable
{
    protected Context context;
    protected String clipLabel;
    protected String clipValue;

    // Constructor
    public Clipboard(Context ctx, String str1, String str2)
    {
        context = ctx;
        clipLabel = str1;
        clipValue = str2;
    }

    @Override
    public void run()
    {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService( Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(clipLabel, clipValue);
        clipboard.setPrimaryClip( clip );
    }
}

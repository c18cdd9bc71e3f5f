/*
 * Starts RailMazeGameActivity under Robolectric, logging to standard output, then calls load on
 * its ShadowNativeCore and prints every call it recorded.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnedor.railmaze2.IntentUriHandler;
import com.selnedor.railmaze2.RailMazeGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/* Stand-in for the Android system starting the game (from -Duri, if given) under Robolectric; not a test. */
@RunWith( RobolectricTestRunner.class )
public class GameLauncher
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String uri = System.getProperty( "uri" );
        Intent intent;
        if(uri != null)
        {
            Activity handler = Robolectric.buildActivity( IntentUriHandler.class, new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ) ).setup().get();
            intent = shadowOf( handler ).getNextStartedActivity();
        }
        else
        {
            intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        }
        ShadowNativeCore core = ShadowNativeCore.of( Robolectric.buildActivity( RailMazeGameActivity.class, intent ).setup().get() );

        core.load();
        System.out.println( "Calls the core received:\n  " + String.join( "\n  ", core.m_calls ) );
    }
}

package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnedor.railmaze2.RailMazeGameActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/* Stand-in for the game's native core (C++ over JNI): answers RailMazeGameActivity's native methods,
   records each call, and answers the two nativeTryTo... calls true only once loaded. */
@Implements( RailMazeGameActivity.class )
public class ShadowNativeCore extends ShadowActivity
{
    @RealObject
    private RailMazeGameActivity m_game;
    // Each call with its arguments, its answer and its thread.
    public final List<String> m_calls = new CopyOnWriteArrayList<>();
    private volatile boolean m_loaded = false;

    public static ShadowNativeCore of( RailMazeGameActivity game )
    {
        return Shadow.extract( game );
    }

    /* The core has loaded: it hides the splash, as the real one does. */
    public void load()
    {
        m_loaded = true;
        m_game.hideSplash();
    }

    // Runs the main looper until a call that starts with prefix has come, and returns it.
    public String await( String prefix ) throws InterruptedException
    {
        for(int i = 0; i < 1000; i++)
        {
            shadowOf( Looper.getMainLooper() ).idle();
            for(String call : m_calls)
            {
                if(call.startsWith( prefix ))
                {
                    return call;
                }
            }
            Thread.sleep( 10 );
        }
        throw new AssertionError( "The core got no " + prefix + " call: " + m_calls );
    }

    private boolean record( String call, boolean answer )
    {
        m_calls.add( call + " on " + Thread.currentThread().getName() );
        return answer;
    }

    @Implementation
    public void nativeOnPublishLevelCompleted( boolean level_published_successfully )
    {
        record( "nativeOnPublishLevelCompleted(" + level_published_successfully + ")", true );
    }

    @Implementation
    public void nativeOnRegisterForRemoteNotificationsCompleted( boolean succeeded, String fcm_registration_token )
    {
        record( "nativeOnRegisterForRemoteNotificationsCompleted(" + succeeded + ", " + fcm_registration_token + ")", true );
    }

    @Implementation
    public void nativeOnReportLevelsRatingsCompleted( boolean levels_ratings_reported_successfully )
    {
        record( "nativeOnReportLevelsRatingsCompleted(" + levels_ratings_reported_successfully + ")", true );
    }

    @Implementation
    public boolean nativeTryToStartLevel( String level_uuid )
    {
        return record( "nativeTryToStartLevel(" + level_uuid + ") = " + m_loaded, m_loaded );
    }

    @Implementation
    public boolean nativeTryToProcessGCMNotification( String msg_type, String level_uuid, String timestamp )
    {
        return record( "nativeTryToProcessGCMNotification(" + msg_type + ", " + level_uuid + ", " + timestamp + ") = " + m_loaded, m_loaded );
    }
}

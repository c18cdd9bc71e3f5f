/*
 * Builds the game screen. onCreate unpacks the bundled data assets and stacks four views: a GL
 * surface, a hidden WebView, an optional bottom banner and a full-screen splash. It then runs the
 * subclass hooks and creates the notification channel. The splash stays on top until hideSplash
 * hides it on the UI thread, and isReady reports just that. Renderer work goes through
 * runOnGlSurface, and Play services status reaches listeners as a local broadcast.
 */
package com.selnedor.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selnedor.game.shared.BaseWebViewClient;
import com.selnedor.game.shared.GameActivityBaseCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.NullRenderer;

public class GameActivity extends GameActivityBaseCore
{
    private static final String TAG = GameActivity.class.getName();

    /**
     * Also used by GameMessagingService, so its notifications land in the channel onCreate
     * creates.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "game_notifications";

    /**
     * All four maps start empty. fillSoundMap and loadBackgroundMusic fill the last two, mapping
     * file name to full path; the id maps are left to subclasses.
     */
    protected final Map<String, String> m_achievement_ids = new HashMap<>();
    protected final Map<String, String> m_leaderboard_ids = new HashMap<>();
    protected final Map<String, String> m_sounds = new HashMap<>();
    protected final Map<String, String> m_music_tracks = new HashMap<>();

    private GLSurfaceView m_gl_surface_view;
    private View m_splash_view;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {
            // A failure is only logged, so the game still starts, possibly with part of the data,
            // since the walk stops at the first IOException.
            unpackGameData( "data" );
        }
        catch( IOException e )
        {
            Log.e( TAG, "Unpacking the game data failed", e );
        }

        FrameLayout layout = new FrameLayout( this );
        m_gl_surface_view = new GLSurfaceView( this );
        m_gl_surface_view.setRenderer( new NullRenderer() );
        layout.addView( m_gl_surface_view );

        WebView web_view = new WebView( this );
        web_view.setWebViewClient( createWebClient() );
        web_view.setVisibility( View.GONE );
        layout.addView( web_view );

        if( !inner_disable_ad_banner() )
        {
            View banner = new View( this );
            banner.setBackgroundColor( Color.GRAY );
            // 150 is in pixels, not dp, so the banner's visible height varies with screen density.
            layout.addView( banner, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, 150, Gravity.BOTTOM ) );
        }

        m_splash_view = new View( this );
        m_splash_view.setBackgroundColor( Color.rgb( 0, 70, 140 ) );
        // Added last so FrameLayout draws it above every other child.
        layout.addView( m_splash_view );
        setContentView( layout );

        // The hooks run after unpacking, so an override that calls fillSoundMap finds the files on
        // disk.
        initAchivements();
        initLeaderboards();
        fillSoundsMap();
        preloadAllMusic();

        NotificationChannel channel = new NotificationChannel( NOTIFICATION_CHANNEL_ID, getApplicationInfo().loadLabel( getPackageManager() ), NotificationManager.IMPORTANCE_DEFAULT );
        // Null keeps the default sound. Once a channel with this id exists, Android ignores a new
        // sound set on later calls.
        if(getNotificationSoundPath() != null)
        {
            channel.setSound( Uri.fromFile( new File( getNotificationSoundPath() ) ), new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_NOTIFICATION ).build() );
        }
        getSystemService( NotificationManager.class ).createNotificationChannel( channel );

        if( isGoogleSignInAllowed() )
        {
            Log.i( TAG, "Google sign-in, signed in: " + ( GoogleSignIn.getLastSignedInAccount( this ) != null ) );
        }
    }

    // Files already unpacked are kept.
    private void unpackGameData( String asset_path ) throws IOException
    {
        // AssetManager.list returns an empty array for a file, so an entry with no children is
        // copied. The asset path is reused below the game data path, e.g.
        // data/sounds/bonus_bell.wav becomes <game data>/data/sounds/bonus_bell.wav.
        String[] names = getAssets().list( asset_path );
        if(names.length > 0)
        {
            for(String name : names)
            {
                unpackGameData( asset_path + File.separator + name );
            }
            return;
        }

        File target = new File( getGameDataPath(), asset_path );
        if(!target.exists())
        {
            // Files.copy needs the parent folders. The target is missing here, so the copy never
            // meets an existing file.
            target.getParentFile().mkdirs();
            try( InputStream in = getAssets().open( asset_path ) )
            {
                Files.copy( in, target.toPath() );
            }
        }
    }

    private void fillFileMap( Map<String, String> map, String dir )
    {
        // dir is appended without a separator, so it must start with one, e.g. /data/sounds. Only
        // direct children are listed, folders included. A missing folder leaves the map as it was,
        // and a name already present is overwritten.
        File[] files = new File( getGameDataPath() + dir ).listFiles();
        if(files != null)
        {
            for(File file : files)
            {
                map.put( file.getName(), file.getPath() );
            }
        }
    }

    protected void fillSoundMap( String dir )
    {
        fillFileMap( m_sounds, dir );
    }

    protected void loadBackgroundMusic( String dir )
    {
        fillFileMap( m_music_tracks, dir );
    }

    /* Called by the core once it has loaded, from any thread. */
    public void hideSplash()
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // onSplashHidden runs after the hide, so isReady is already true inside it.
                m_splash_view.setVisibility( View.GONE );
                onSplashHidden();
            }
        });
    }

    public boolean isReady()
    {
        return m_splash_view.getVisibility() == View.GONE;
    }

    public void runOnGlSurface( Runnable runnable )
    {
        // Runs the runnable later on the GL render thread, in queue order.
        m_gl_surface_view.queueEvent( runnable );
    }

    public String getGameDataPath()
    {
        return getFilesDir() + File.separator + "game_data";
    }

    public String getWritablePath()
    {
        return getFilesDir() + File.separator + "writable";
    }

    protected String getAndroidID()
    {
        return Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
    }

    protected void logAnalyticsEvent( String event )
    {
        Log.i( "Analytics", event );
    }

    protected void checkGooglePlayServices()
    {
        // Without SUCCESS the token extra is left out, so receivers read it as null.
        // LocalBroadcastManager delivers later, on the main thread.
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( this ) == ConnectionResult.SUCCESS;
        Intent intent = new Intent( "fcm_registration_complete" );
        intent.putExtra( "fcm_registration_result", available );
        if(available)
        {
            intent.putExtra( "fcm_registration_token", FirebaseInstanceId.getInstance().getToken() );
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    protected BaseWebViewClient createWebClient()
    {
        return new BaseWebViewClient( this );
    }

    /**
     * These default hooks do nothing or answer null or false: no notification sound, banner shown,
     * sign-in not checked.
     */
    protected void fillSoundsMap()
    {
    }

    protected String getNotificationSoundPath()
    {
        return null;
    }

    protected void initAchivements()
    {
    }

    protected void initLeaderboards()
    {
    }

    protected void onSplashHidden()
    {
    }

    protected void preloadAllMusic()
    {
    }

    protected boolean inner_disable_ad_banner()
    {
        return false;
    }

    protected boolean isGoogleSignInAllowed()
    {
        return false;
    }
}

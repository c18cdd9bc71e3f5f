/*
 * Connects the Rail Maze 2 game activity to a native game core through Android lifecycle events,
 * FCM broadcasts and HTTP form posts. Each launch or new intent is parsed by startRailMazeGame
 * into shared fields: the extras bundle, the level UUID, the FCM flag and the start trigger.
 * onResume consumes these once and asks the native core to process a notification or start a
 * level. If the core declines, onSplashHidden tries again. Two local broadcast receivers pass FCM
 * results to native code on the GL surface, and publishTemporaryLevel and reportLevelsRatings post
 * forms and report success or failure through native callbacks.
 */
package com.selnedor.railmaze2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selnedor.game.GameActivity;
import com.selnedor.game.shared.BaseWebViewClient;
import com.selnedor.game.shared.GameActivityBaseCore;
import com.selnedor.game.util.AsyncHttpPostRequest;
import com.selnedor.game.util.HttpPostRequestArgs;
import com.selnedor.game.util.HttpRequestAttachmentParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RailMazeGameActivity extends GameActivity
{
    private static final String TAG = RailMazeGameActivity.class.getName();

    //---------------------------------------------------------------------------------------------
    // VARIABLES
    //---------------------------------------------------------------------------------------------

    String m_fcm_regID; // FCM registration token.
    /**
     * UUID read from the extras of the latest intent; it stays null when there are no extras or no
     * "level_uuid" key, and then onSplashHidden does nothing.
     */
    private String m_level_to_start_uuid = null;
    /**
     * Set in onResume when the native core refused the request, so onSplashHidden makes exactly
     * one more attempt and then clears it.
     */
    private boolean m_start_game_mode_on_splash_hidden = false;
    /**
     * Armed by every startRailMazeGame call and cleared by onResume, so each parsed intent is
     * handed to native code at most once even if the activity resumes many times.
     */
    private boolean m_call_native_start_trigger = false;
    /**
     * Chooses between nativeTryToProcessGCMNotification (true) and nativeTryToStartLevel (false)
     * in onResume and onSplashHidden.
     */
    private boolean m_is_fcm_data = false;

    // Broadcast Receivers
    private BroadcastReceiver m_fcm_registration_broadcast_receiver = null;
    /**
     * Both receivers are built once in onCreate and are only registered between onResume and
     * onPause.
     */
    private BroadcastReceiver m_fcm_notification_broadcast_receiver = null;

    // Variables
    Bundle m_fcm_msg_data = null;

    //---------------------------------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------------------------------

    final void startRailMazeGame()
    {
        m_call_native_start_trigger = true;
        m_level_to_start_uuid = null;

        // Extras may be null; onResume then takes the "normal mode" branch.
        m_fcm_msg_data = getIntent().getExtras();

        String action = getIntent().getAction();
        // compareTo returning 0 means an exact string match; a null action makes the flag false.
        m_is_fcm_data =( action != null && action.compareTo( "shs_action_handle_fcm" ) == 0 );

        if(m_fcm_msg_data != null)
        {
            // getString yields null for a missing key, so a bundle without "level_uuid" leaves the
            // UUID null.
            m_level_to_start_uuid = m_fcm_msg_data.getString( "level_uuid" );
        }
    }

    //---------------------------------------------------------------------------------------------

    private String[] toStringArray( Set set )
    {
        return (String[])set.toArray( new String[set.size()] );
    }

    //---------------------------------------------------------------------------------------------
    // OVERRIDES
    //---------------------------------------------------------------------------------------------

    @Override
    protected BaseWebViewClient createWebClient() {
        return new RailMaze2WebViewClient( this );
    }
    @Override
    protected void fillSoundsMap()
    {
        super.fillSoundsMap();

        // Sounds under "/data/sounds/" are added after those registered by the base class.
        fillSoundMap( "/data/sounds/" );
    }

    @Override
    protected String getNotificationSoundPath()
    {
        // Builds <game data path>/data/sounds/bonus_bell.wav with the platform separator.
        return  getGameDataPath() + File.separator + "data" + File.separator + "sounds" + File.separator + "bonus_bell.wav";
    }

    @Override
    protected void initAchivements()
    {
        // Does not call the base method, so the achievement map is left empty.
        m_achievement_ids.clear();
    }

    @Override
    protected void initLeaderboards()
    {
        super.initLeaderboards();

        // Each native-side leaderboard key is mapped to the id stored in a string resource; the
        // base entries are kept because super runs first.
        m_leaderboard_ids.put( "rm2_global_score", getString( R.string.leaderboard_global_score_id ) );
        m_leaderboard_ids.put( "rm2_levels_created", getString( R.string.leaderboard_levels_created_id ) );
        m_leaderboard_ids.put( "rm2_my_levels_played", getString( R.string.leaderboard_my_levels_played_id ) );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Preset the orientation.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

        //Create an instance of the FCM registration broadcast receiver.
        if(m_fcm_registration_broadcast_receiver == null)
        {
            // Registration results arrive as local broadcasts. The token is stored only when the
            // result flag is true, but native code is told of both outcomes, and only when
            // isReady() is true at that moment.
            m_fcm_registration_broadcast_receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    // Extract custom data from the intent extras
                    Bundle extras = intent.getExtras();
                    if( extras != null )
                    {
                        final boolean fcm_registration_result = extras.getBoolean( "fcm_registration_result", false );
                        final String fcm_registration_token = extras.getString( "fcm_registration_token" );

                        if( fcm_registration_result )
                        {
                            m_fcm_regID = fcm_registration_token;
                        }

                        if( isReady() )
                        {
                            // Native callbacks are posted to the GL surface rather than called on
                            // the broadcast thread.
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnRegisterForRemoteNotificationsCompleted( fcm_registration_result, fcm_registration_token );
                                }
                            });
                        }
                    }
                }
            };
        }

        // Create an instance of the FCM notification broadcast receiver.
        if(m_fcm_notification_broadcast_receiver == null)
        {
            // Handles notifications while the activity is registered. The "gec_app_in_front"
            // preference decides the path, falling back to GameActivityBaseCore.appInFront when
            // the key is missing.
            m_fcm_notification_broadcast_receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive( Context context, Intent intent )
                {
                    if( PreferenceManager.getDefaultSharedPreferences( RailMazeGameActivity.this ).getBoolean( "gec_app_in_front", GameActivityBaseCore.appInFront ) )
                    {
                        // Overwrites the bundle shared with onResume and onSplashHidden; an intent
                        // without extras is ignored.
                        m_fcm_msg_data = intent.getExtras();

                        if(m_fcm_msg_data != null)
                        {
                            final String level_uuid = m_fcm_msg_data.getString( "level_uuid" );
                            final String msg_type = m_fcm_msg_data.getString( "msg_type" );
                            final String timestamp = m_fcm_msg_data.getString( "timestamp" );

                            // The three values are copied into final locals so the runnable sees
                            // the values from this broadcast, not later changes to m_fcm_msg_data.
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeTryToProcessGCMNotification( msg_type, level_uuid, timestamp );
                                }
                            });
                        }
                    }
                    else
                    {
                        // Otherwise the broadcast intent becomes the activity's intent and is
                        // parsed as a launch intent, so the stored data waits for the next
                        // onResume.
                        setIntent( intent );
                        startRailMazeGame();
                    }
                }
            };
        }

        // Parses the launch intent here so the first onResume finds the fields filled.
        startRailMazeGame();
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );

        // setIntent is required because startRailMazeGame reads getIntent(), which would otherwise
        // still return the first launch intent.
        setIntent( intent );
        startRailMazeGame();
    }

    @Override
    protected void onPause()
    {
        //Unregister FCM registration broadcast receiver.
        if(m_fcm_registration_broadcast_receiver != null)
        {
            // Receivers are registered with LocalBroadcastManager, so they must be unregistered
            // through the same instance.
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( m_fcm_registration_broadcast_receiver );
        }

        //Unregister FCM notification broadcast receiver.
        if(m_fcm_notification_broadcast_receiver != null)
        {
            LocalBroadcastManager.getInstance( this ).unregisterReceiver( m_fcm_notification_broadcast_receiver );
        }

        // apply() writes the flag asynchronously; it is unregistered first, then marked as not in
        // front.
        PreferenceManager.getDefaultSharedPreferences( this ).edit().putBoolean( "gec_app_in_front", false ).apply();
        
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Marked in front before the receivers are registered, so a broadcast arriving right after
        // registration takes the immediate-processing path.
        PreferenceManager.getDefaultSharedPreferences( this ).edit().putBoolean( "gec_app_in_front", true ).apply();

        if(m_fcm_registration_broadcast_receiver != null)
        {
            LocalBroadcastManager.getInstance( this ).registerReceiver( m_fcm_registration_broadcast_receiver, new IntentFilter( "fcm_registration_complete" ) );
        }

        if(m_fcm_notification_broadcast_receiver != null)
        {
            LocalBroadcastManager.getInstance( this ).registerReceiver( m_fcm_notification_broadcast_receiver, new IntentFilter( "fcm_notification_intent_filter" ) );
        }

        // Clears any retry left from an earlier resume, so a stale request cannot fire on a later
        // splash.
        m_start_game_mode_on_splash_hidden = false;

        if(m_fcm_msg_data != null)
        {
            // Without this guard, every return from background would resend the same notification
            // or level start, because m_fcm_msg_data stays set.
            if(m_call_native_start_trigger)
            {
                m_call_native_start_trigger = false;

                // Read Level UUID and "msg type" (and timestamp).
                m_level_to_start_uuid = m_fcm_msg_data.getString( "level_uuid" );
                String msg_type = m_fcm_msg_data.getString( "msg_type" );
                String timestamp = m_fcm_msg_data.getString( "timestamp" );

                if( m_is_fcm_data )
                {
                    // A false return means the core could not handle it yet. For example, if the
                    // core refuses level "abc", the flag becomes true and onSplashHidden calls the
                    // same native method again for "abc".
                    m_start_game_mode_on_splash_hidden = !nativeTryToProcessGCMNotification( msg_type, m_level_to_start_uuid, timestamp );
                }
                else
                {
                    m_start_game_mode_on_splash_hidden = !nativeTryToStartLevel( m_level_to_start_uuid );
                }
            }
        }
        else
        {
            // No intent data. Log "normal mode".
            logAnalyticsEvent( TAG + "::onResume" + " - " + "normal mode" );
        }
    }

    @Override
    protected void onSplashHidden()
    {
        super.onSplashHidden();

        if(m_start_game_mode_on_splash_hidden)
        {
            m_start_game_mode_on_splash_hidden = false;

            // With no UUID, nothing is retried, even when the bundle holds a message type.
            if(m_level_to_start_uuid != null)
            {
                if( m_is_fcm_data )
                {
                    // Get FCM "msg type" and timestamp.
                    String msg_type = m_fcm_msg_data.getString( "msg_type" );
                    String timestamp = m_fcm_msg_data.getString( "timestamp" );

                    // Values are read again from m_fcm_msg_data, which a foreground broadcast may
                    // have replaced since onResume.
                    nativeTryToProcessGCMNotification( msg_type, m_level_to_start_uuid, timestamp );
                }
                else
                {
                    nativeTryToStartLevel( m_level_to_start_uuid );
                }
            }
        }
    }

    @Override
    protected void preloadAllMusic()
    {
        // Does not call the base method; only music under "/data/music/" is loaded.
        loadBackgroundMusic( "/data/music/" );
    }

    public void publishTemporaryLevel( String skin_name, String level_name, String level_uuid, String md5, String game_mode, String username, String version, String level_content, int map_width, int map_height, int num_trains, int num_pirates )
    {
        // Form fields sent with the publish request; the device id comes from getAndroidID().
        final List<NameValuePair> form_params = new ArrayList<>();
        form_params.add(new BasicNameValuePair("md5_checksum", md5));
        form_params.add(new BasicNameValuePair("level_name", level_name));
        form_params.add(new BasicNameValuePair("level_uuid", level_uuid));
        form_params.add(new BasicNameValuePair("skin_name", skin_name));
        form_params.add(new BasicNameValuePair("device_id", getAndroidID()));
        form_params.add(new BasicNameValuePair("username", username));
        form_params.add(new BasicNameValuePair("game_mode", game_mode));
        form_params.add(new BasicNameValuePair("version", version));
        // Width and height are joined with "x"; for example, 20 and 12 give "20x12".
        form_params.add(new BasicNameValuePair("mapsize", String.valueOf(map_width) + "x" + String.valueOf(map_height)));
        form_params.add(new BasicNameValuePair("trains_num", String.valueOf(num_trains)));
        form_params.add(new BasicNameValuePair("pirates_num", String.valueOf(num_pirates)));
        form_params.add(new BasicNameValuePair("level_content", level_content));

        // Attach the level screenshot, if it exists.
        final String level_image_file_path = getWritablePath() + File.separator + "level_screenshots" + File.separator + level_uuid + ".jpg";
        // The screenshot is looked up at <writable path>/level_screenshots/<level_uuid>.jpg. If
        // that file is absent, the request is sent with no attachment (null params).
        final HttpRequestAttachmentParams attachment_params = ( new File( level_image_file_path ).exists() ) ? new HttpRequestAttachmentParams( "level_screenshot", "level_image.jpg", level_image_file_path ) : null;

        // The first argument is passed as the boundary string for the multipart body.
        final HttpPostRequestArgs http_post_request_args = new HttpPostRequestArgs( "rail_maze_2-boundary", form_params, attachment_params );

        // The request is built and started on the UI thread, while results are posted back to the
        // GL surface.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Send Level Registration Request
                AsyncHttpPostRequest send_level_registration_request = new AsyncHttpPostRequest( 1, new AsyncHttpPostRequest.Listener()
                {
                    @Override
                    public void onRequestSucceeded( int request_id, final String response )
                    {
                        if( request_id == 1 )
                        {
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnPublishLevelCompleted( true );
                                }
                            });
                        }
                    }
                    @Override
                    public void onRequestFailed( int request_id )
                    {
                        if( request_id == 1 )
                        {
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnPublishLevelCompleted( false );
                                }
                            });
                        }
                    }
                }, http_post_request_args );

                send_level_registration_request.execute( "https://game-server.example/rm2/publish_level.php" );
            }
        });
    }

    /**
     * Only the availability check runs here; the registration receiver built in onCreate is what
     * forwards a registration outcome to native code.
     */
    public void registerForRemoteNotifications()
    {
        // Check if GooglePlayServices is available.
        checkGooglePlayServices();
    }

    public void reportLevelsRatings( LevelRating[] levels_ratings )
    {
        // An empty array sends no request and triggers no native callback, so the core gets no
        // completion in this case.
        if(levels_ratings.length == 0)
        {
            return;
        }

        // Create request body.
        final List<NameValuePair> form_params = new ArrayList<>();
        // The count lets the server read the indexed fields that follow.
        form_params.add( new BasicNameValuePair( "levels_number", String.valueOf( levels_ratings.length ) ) );

        for(int i = 0; i < levels_ratings.length; i++)
        {
            String index_str = String.valueOf( i );

            // Each rating adds five indexed fields, and booleans are sent as "1" or "0". For
            // example, two ratings give level_uuid[0], level_uuid[1] and so on, which is 1 + 5×2 =
            // 11 params in total.
            form_params.add( new BasicNameValuePair( "level_uuid[" + index_str + "]", levels_ratings[i].m_level_uuid ) );
            form_params.add( new BasicNameValuePair( "level_difficulty[" + index_str + "]", String.valueOf( levels_ratings[i].m_difficulty ) ) );
            form_params.add( new BasicNameValuePair( "level_liked[" + index_str + "]", levels_ratings[i].m_liked ? "1" : "0" ) );
            form_params.add( new BasicNameValuePair( "level_played[" + index_str + "]", levels_ratings[i].m_played ? "1" : "0" ) );
            form_params.add( new BasicNameValuePair( "level_flagged[" + index_str + "]", levels_ratings[i].m_flagged ? "1" : "0" ) );
        }

        // Ratings are posted as form fields only, with no attachment.
        final HttpPostRequestArgs http_post_request_args = new HttpPostRequestArgs( "rail_maze_2-boundary", form_params, null );

        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Send Report Levels Ratings Request.
                AsyncHttpPostRequest report_levels_ratings_request = new AsyncHttpPostRequest( 1, new AsyncHttpPostRequest.Listener()
                {
                    @Override
                    public void onRequestSucceeded( int request_id, final String response )
                    {
                        if( request_id == 1 )
                        {
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnReportLevelsRatingsCompleted( true );
                                }
                            });
                        }
                    }
                    @Override
                    public void onRequestFailed( int request_id )
                    {
                        if( request_id == 1 )
                        {
                            runOnGlSurface( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    nativeOnReportLevelsRatingsCompleted( false );
                                }
                            });
                        }
                    }
                }, http_post_request_args );

                report_levels_ratings_request.execute( "https://ratings-server.example/report_ratings" );
            }
        });
    }

    @Override
    protected boolean inner_disable_ad_banner()
    {
        // Always returns true for this game.
        return true;
    }

    @Override
    protected boolean isGoogleSignInAllowed()
    {
        // Always returns true, allowing sign-in from this activity.
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // NATIVE CALLBACKS
    //---------------------------------------------------------------------------------------------

    /* Communicates the result of the "publish level" operation to the core. */
    public native void nativeOnPublishLevelCompleted( boolean level_published_successfully );

    /* Communicates the result of the "remote notifications registration" operation to the core. */
    public native void nativeOnRegisterForRemoteNotificationsCompleted( boolean succeeded, String fcm_registration_token );

    /* Communicates the result of the "report levels ratings" operation to the core. */
    public native void nativeOnReportLevelsRatingsCompleted( boolean levels_ratings_reported_successfully );

    /* Tries to start the level with the given UUID. */
    public native boolean nativeTryToStartLevel( String level_uuid );

    /* Tries to process a received notification (message type, level UUID and timestamp). */
    public native boolean nativeTryToProcessGCMNotification( String msg_type, String level_uuid, String timestamp );

    //---------------------------------------------------------------------------------------------
}

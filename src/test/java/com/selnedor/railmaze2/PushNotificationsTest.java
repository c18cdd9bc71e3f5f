/*
 * Covers push registration and incoming push messages. Registration results, and messages for a
 * game in front, are expected on the GL thread through ShadowNativeCore. A paused game should
 * instead get a posted notification and no core call.
 */
package com.selnedor.railmaze2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selnedor.game.GameMessagingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowNativeCore;

/* Jobs 4 and 5: push messages and push registration. */
@RunWith( RobolectricTestRunner.class )
public class PushNotificationsTest
{
    /**
     * A prefix, since the full call also holds the token and the thread.
     */
    private static final String REGISTRATION = "nativeOnRegisterForRemoteNotificationsCompleted(";

    private static ActivityController<RailMazeGameActivity> startGame()
    {
        return Robolectric.buildActivity( RailMazeGameActivity.class ).setup();
    }

    private static void receiveMessage()
    {
        // setupService creates the service and runs onCreate. onMessageReceived is then called
        // directly with the same three keys the tap tests use.
        Robolectric.setupService( GameMessagingService.class ).onMessageReceived( new RemoteMessage( Map.of( "msg_type", "level_played", "level_uuid", "5c1e-42", "timestamp", "1700000000" ) ) );
    }

    @Test
    public void registrationWithTheGameReadyTellsTheCoreTheToken() throws Exception
    {
        RailMazeGameActivity game = startGame().get();
        ShadowNativeCore core = ShadowNativeCore.of( game );
        core.load();

        game.registerForRemoteNotifications();

        // FirebaseInstanceId here gives one token per process, so the test's token equals the one
        // the game sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue( core.await( REGISTRATION ).startsWith( REGISTRATION + "true, " + token + ") on GLThread" ) );
        assertEquals( token, game.m_fcm_regID );
    }

    @Test
    public void registrationBeforeReadyKeepsTheTokenAndOneWithoutPlayServicesFails() throws Exception
    {
        RailMazeGameActivity game = startGame().get();
        ShadowNativeCore core = ShadowNativeCore.of( game );
        game.registerForRemoteNotifications();
        // Idle so the registration broadcast is delivered; the token is kept even though the core
        // has not loaded.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( FirebaseInstanceId.getInstance().getToken(), game.m_fcm_regID );

        // The stub's result is static, so the finally restores SUCCESS to keep later tests
        // unaffected.
        GoogleApiAvailability.setResultForTest( ConnectionResult.SERVICE_MISSING );
        try
        {
            core.load();
            // Without Play services no token is sent, so the core gets false and null.
            game.registerForRemoteNotifications();
            // Had the first registration reached the core, its call would come first.
            assertTrue( core.await( REGISTRATION ).startsWith( REGISTRATION + "false, null)" ) );
        }
        finally
        {
            GoogleApiAvailability.setResultForTest( ConnectionResult.SUCCESS );
        }
    }

    @Test
    public void messageWithTheGameInFrontReachesTheCoreOnTheGlThread() throws Exception
    {
        RailMazeGameActivity game = startGame().get();

        // The game is resumed, so the message goes out as a local broadcast; with no load, the
        // core answers false.
        receiveMessage();

        assertTrue( ShadowNativeCore.of( game ).await( "nativeTryToProcessGCMNotification(" ).startsWith( "nativeTryToProcessGCMNotification(level_played, 5c1e-42, 1700000000) = false on GLThread" ) );
    }

    @Test
    public void messageWithTheGameInBackgroundPostsANotificationThatOpensIt()
    {
        // Paused, so the service posts a notification instead of broadcasting.
        RailMazeGameActivity game = startGame().pause().get();

        receiveMessage();

        NotificationManager manager = game.getSystemService( NotificationManager.class );
        Notification notification = shadowOf( manager ).getAllNotifications().get( 0 );
        // getSavedIntent returns the launch intent inside the PendingIntent, with the message's
        // extras copied onto it.
        Intent tap = shadowOf( notification.contentIntent ).getSavedIntent();
        assertEquals( "shs_action_handle_fcm", tap.getAction() );
        assertEquals( "level_played 5c1e-42 1700000000", tap.getStringExtra( "msg_type" ) + " " + tap.getStringExtra( "level_uuid" ) + " " + tap.getStringExtra( "timestamp" ) );
        // The channel's sound is the bonus bell file from the game data folder.
        assertTrue( manager.getNotificationChannel( notification.getChannelId() ).getSound().getPath().endsWith( "/data/sounds/bonus_bell.wav" ) );
        assertTrue( ShadowNativeCore.of( game ).m_calls.isEmpty() );
    }
}

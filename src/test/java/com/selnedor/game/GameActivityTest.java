/*
 * Drives RailMazeGameActivity through Robolectric lifecycles and checks the calls ShadowNativeCore
 * records. Links go through IntentUriHandler first, so the game receives the intent a tap would
 * deliver. Notification taps are built with the action GameMessagingService uses. The expected
 * lists show each pending link or tap tried once before load and once more after.
 */
package com.selnedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selnedor.game.shared.GameActivityBaseCore;
import com.selnedor.railmaze2.IntentUriHandler;
import com.selnedor.railmaze2.RailMazeGameActivity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ShadowNativeCore;

/* Jobs 1, 2, 3 and 8: the start, level links, notification taps, and pause and resume. */
@RunWith( RobolectricTestRunner.class )
public class GameActivityTest
{
    private static final String LINK = "railmaze2://play_level/5c1e-42";

    private static Intent openLink( String link )
    {
        // setup runs the handler's onCreate, which starts the game's launch intent. The next
        // started activity is that intent, with level_uuid filled from the link.
        Activity handler = Robolectric.buildActivity( IntentUriHandler.class, new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) ).setup().get();
        return shadowOf( handler ).getNextStartedActivity();
    }

    private static ActivityController<RailMazeGameActivity> startGame( Intent intent )
    {
        // setup takes the game through create, start, resume and becoming visible; a null intent
        // gets Robolectric's default one.
        return Robolectric.buildActivity( RailMazeGameActivity.class, intent ).setup();
    }

    // Without the threads.
    private static List<String> coreCalls( RailMazeGameActivity game )
    {
        // Idling the main looper first runs posted work and pending local broadcasts. The strip
        // then turns "nativeTryToStartLevel(5c1e-42) = true on GLThread" into
        // "nativeTryToStartLevel(5c1e-42) = true".
        shadowOf( Looper.getMainLooper() ).idle();
        return ShadowNativeCore.of( game ).m_calls.stream().map( call -> call.replaceAll( " on .*", "" ) ).collect( Collectors.toList() );
    }

    @Test
    public void normalStartOpensTheGameInLandscapeWithItsData()
    {
        RailMazeGameActivity game = startGame( null ).get();

        assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation() );
        assertTrue( game.m_leaderboard_ids.keySet().containsAll( Arrays.asList( "rm2_global_score", "rm2_levels_created", "rm2_my_levels_played" ) ) );
        // Shows the data assets were unpacked and listed into m_sounds during onCreate.
        assertEquals( game.getGameDataPath() + "/data/sounds/bonus_bell.wav", game.m_sounds.get( "bonus_bell.wav" ) );
        assertTrue( ShadowLog.getLogsForTag( "Analytics" ).stream().anyMatch( log -> log.msg.endsWith( "::onResume - normal mode" ) ) );
        // A plain start sends the core nothing before it loads.
        assertTrue( coreCalls( game ).isEmpty() );
    }

    @Test
    public void levelLinkStartsTheLevelAgainOnceTheCoreHasLoaded()
    {
        Intent intent = openLink( LINK );
        assertEquals( "5c1e-42", intent.getStringExtra( "level_uuid" ) );
        ActivityController<RailMazeGameActivity> game = startGame( intent );

        ShadowNativeCore.of( game.get() ).load();
        // The list must hold exactly two tries of the one link: false before load, true after. A
        // third entry would mean the link was handled twice.
        game.pause().resume();

        assertEquals( Arrays.asList( "nativeTryToStartLevel(5c1e-42) = false", "nativeTryToStartLevel(5c1e-42) = true" ), coreCalls( game.get() ) );
    }

    @Test
    public void linksReachARunningGameThroughOnNewIntentAndOnlyPlayLevelLinksStartALevel()
    {
        ActivityController<RailMazeGameActivity> game = startGame( null );
        ShadowNativeCore.of( game.get() ).load();

        // Neither the other host nor the upper-case scheme may reach the core at all, not even as
        // a false try; only the exact link does.
        for(String link : new String[] { "railmaze2://other_host/5c1e-42", "RAILMAZE2://play_level/5c1e-42", LINK })
        {
            // Pausing around newIntent mirrors how Android delivers onNewIntent to a running
            // activity.
            game.pause().newIntent( openLink( link ) ).resume();
        }

        assertEquals( Arrays.asList( "nativeTryToStartLevel(5c1e-42) = true" ), coreCalls( game.get() ) );
    }

    @Test
    public void notificationTapIsProcessedAgainOnceTheCoreHasLoaded()
    {
        // Same action and extras as the launch intent GameMessagingService puts in its
        // notification.
        Intent intent = new Intent( "shs_action_handle_fcm" ).putExtra( "msg_type", "level_played" ).putExtra( "level_uuid", "5c1e-42" ).putExtra( "timestamp", "1700000000" );
        ActivityController<RailMazeGameActivity> game = startGame( intent );

        ShadowNativeCore.of( game.get() ).load();

        // Started with the tap intent and then loaded, the core sees the notification twice: false
        // before load, true after.
        assertEquals( Arrays.asList( "nativeTryToProcessGCMNotification(level_played, 5c1e-42, 1700000000) = false",
            "nativeTryToProcessGCMNotification(level_played, 5c1e-42, 1700000000) = true" ), coreCalls( game.get() ) );
    }

    @Test
    public void pauseMarksTheGameInBackgroundAndStopsItsReceivers()
    {
        ActivityController<RailMazeGameActivity> game = startGame( null );
        assertTrue( GameActivityBaseCore.appInFront );

        game.pause();
        assertFalse( GameActivityBaseCore.appInFront );
        // The default true means this only passes if pausing wrote false to the preference.
        assertFalse( PreferenceManager.getDefaultSharedPreferences( game.get() ).getBoolean( "gec_app_in_front", true ) );

        // A receiver left registered would take this as a level start on the next resume.
        LocalBroadcastManager.getInstance( game.get() ).sendBroadcast( new Intent( "fcm_notification_intent_filter" ).putExtra( "level_uuid", "5c1e-42" ) );
        // Idle so the broadcast is delivered, or dropped, before resume.
        shadowOf( Looper.getMainLooper() ).idle();
        game.resume();
        assertTrue( coreCalls( game.get() ).isEmpty() );
    }
}

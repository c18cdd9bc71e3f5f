/*
 * Runs level publishing and rating reports against a StubServer made and stopped around each test.
 * Each test awaits the completion call the game makes on the GL thread. It then checks the request
 * text the server kept, part by part, in the framing AsyncHttpPostRequest writes.
 */
package com.selnedor.railmaze2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowNativeCore;
import stubs.StubServer;

/* Jobs 6 and 7: levels published and ratings reported to the stand-in server. */
@RunWith( RobolectricTestRunner.class )
public class LevelServerTest
{
    private StubServer m_server;
    private RailMazeGameActivity m_game;
    private ShadowNativeCore m_core;

    @Before
    public void setUp() throws Exception
    {
        m_server = new StubServer();
        m_game = Robolectric.buildActivity( RailMazeGameActivity.class ).setup().get();
        m_core = ShadowNativeCore.of( m_game );
    }

    @After
    public void tearDown()
    {
        m_server.stop();
    }

    private void publish()
    {
        // Arguments map to fields as the first test checks: skin, name, uuid, checksum, mode,
        // username, version and content. Then 12 and 8 are sent as mapsize 12x8, 3 as trains_num
        // and 1 as pirates_num.
        m_game.publishTemporaryLevel( "classic", "First", "5c1e-42", "d41d8c", "puzzle", "ann", "1.2", "CONTENT", 12, 8, 3, 1 );
    }

    private static void assertFields( String request, String... names_and_values )
    {
        // Arguments come as name, value pairs, so an odd count throws. Each pair must match a
        // whole part body: name="x", a blank line, the value and CRLF.
        for(int i = 0; i < names_and_values.length; i += 2)
        {
            assertTrue( names_and_values[i], request.contains( "name=\"" + names_and_values[i] + "\"\r\n\r\n" + names_and_values[i + 1] + "\r\n" ) );
        }
    }

    @Test
    public void publishSendsTheLevelWithItsScreenshot() throws Exception
    {
        // Per this test, the game looks for the screenshot under the writable path as
        // level_screenshots/<uuid>.jpg.
        File screenshot = new File( m_game.getWritablePath() + "/level_screenshots/5c1e-42.jpg" );
        screenshot.getParentFile().mkdirs();
        Files.write( screenshot.toPath(), "JPEG".getBytes() );

        publish();

        assertTrue( m_core.await( "nativeOnPublishLevelCompleted(" ).startsWith( "nativeOnPublishLevelCompleted(true) on GLThread" ) );
        String request = m_server.m_requests.get( 0 );
        assertTrue( request.startsWith( "/rm2/publish_level.php\nmultipart/form-data; boundary=rail_maze_2-boundary\n" ) );
        // device_id is read the same way getAndroidID reads it, so the test holds on any device
        // id.
        assertFields( request, "md5_checksum", "d41d8c", "level_name", "First", "level_uuid", "5c1e-42", "skin_name", "classic",
            "device_id", Settings.Secure.getString( m_game.getContentResolver(), Settings.Secure.ANDROID_ID ), "username", "ann",
            "game_mode", "puzzle", "version", "1.2", "mapsize", "12x8", "trains_num", "3", "pirates_num", "1", "level_content", "CONTENT" );
        // The file part is sent as level_image.jpg whatever the local name. It is the last part,
        // right before the closing boundary.
        assertTrue( request.contains( "name=\"level_screenshot\"; filename=\"level_image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n--rail_maze_2-boundary--" ) );
    }

    @Test
    public void publishWithoutScreenshotSendsNoFilePart() throws Exception
    {
        publish();

        m_core.await( "nativeOnPublishLevelCompleted(true)" );
        assertFalse( m_server.m_requests.get( 0 ).contains( "filename=" ) );
    }

    @Test
    public void publishWithNoServerTellsTheCoreItFailed() throws Exception
    {
        // Stopped before publishing so the connection fails and the core hears false.
        m_server.stop();

        publish();

        assertTrue( m_core.await( "nativeOnPublishLevelCompleted(" ).startsWith( "nativeOnPublishLevelCompleted(false)" ) );
    }

    @Test
    public void ratingsAreSentIndexedAndNoRatingsSendNothing() throws Exception
    {
        // The empty array goes first; had it sent a request or a completion call, the counts below
        // would be 2.
        m_game.reportLevelsRatings( new LevelRating[0] );
        m_game.reportLevelsRatings( new LevelRating[] { new LevelRating( "a1", 3, true, true, false ), new LevelRating( "b2", 1, false, true, true ) } );

        assertTrue( m_core.await( "nativeOnReportLevelsRatingsCompleted(" ).startsWith( "nativeOnReportLevelsRatingsCompleted(true) on GLThread" ) );
        assertEquals( 1, m_core.m_calls.size() );
        assertEquals( 1, m_server.m_requests.size() );
        String request = m_server.m_requests.get( 0 );
        assertTrue( request.startsWith( "/report_ratings\n" ) );
        // Each rating's fields carry its index in brackets, and booleans go out as 1 or 0.
        assertFields( request, "levels_number", "2", "level_uuid[0]", "a1", "level_difficulty[0]", "3", "level_liked[0]", "1",
            "level_played[0]", "1", "level_flagged[0]", "0", "level_uuid[1]", "b2", "level_difficulty[1]", "1", "level_liked[1]", "0",
            "level_played[1]", "1", "level_flagged[1]", "1" );
    }
}

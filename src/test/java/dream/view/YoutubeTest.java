/*
 * Checks the Youtube screen and DetayActivity's static YouTube helpers against the servers that
 * Host.standIn starts. The screen tests build the activity with a "video" extra, idle the main
 * looper until the VideoView has been given a URI, and compare that URI. The helper tests call the
 * static methods directly and need no activity.
 */
package dream.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import dream.view.activities.DetayActivity;
import dream.view.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    private static final String WATCH = "http://www.youtube.com/watch?v=aBcDeFgHiJk";

    @Before
    public void setUp() throws Exception {
        Host.standIn();
    }

    @Test
    public void theActivityPlaysTheItag18Stream() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Youtube.class).putExtra("video", "aBcDeFgHiJk");
        Youtube youtube = Robolectric.buildActivity(Youtube.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) youtube.findViewById(R.id.surfaceView1));
        // The lookup runs off the main thread, so the URI is set only later. waitFor keeps idling
        // the looper until the URI arrives or 20 s pass.
        Host.waitFor(() -> video.getVideoURIString() != null);
        assertEquals("http://www.youtube.com/videoplayback?id=aBcDeFgHiJk&itag=18", video.getVideoURIString());
    }

    @Test
    public void aPageWithoutStreamsOrAFailedConnectionGivesAnEmptyAddress() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Runs the same check twice. The first pass uses the proxy port as configured, where the
        // id "unavailable" gives a page without streams. The second pass uses port 1, where the
        // test expects the connection to fail. Both passes must leave an empty URI rather than
        // none.
        for (String proxyPort : new String[] {port, "1"}) {
            System.setProperty("http.proxyPort", proxyPort);
            try {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), Youtube.class).putExtra("video", "unavailable");
                Youtube youtube = Robolectric.buildActivity(Youtube.class, intent).setup().get();
                ShadowVideoView video = shadowOf((VideoView) youtube.findViewById(R.id.surfaceView1));
                Host.waitFor(() -> video.getVideoURIString() != null);
                assertEquals("", video.getVideoURIString());
            } finally {
                // Restores the port even when an assertion fails, so the tests that follow still
                // reach the servers.
                System.setProperty("http.proxyPort", port);
            }
        }
    }

    @Test
    public void rtspLookupGivesTheFormat1UrlOrTheGivenUrl() {
        // A known id maps to its format-1 rtsp address. An id that the lookup does not know comes
        // back as the URL that was passed in.
        assertEquals("rtsp://www.youtube.com/aBcDeFgHiJk/17/video.3gp", DetayActivity.getUrlVideoRTSP(WATCH));
        assertEquals("http://www.youtube.com/watch?v=unknown", DetayActivity.getUrlVideoRTSP("http://www.youtube.com/watch?v=unknown"));
    }

    @Test
    public void idHelpersReadWatchShortAndEmbedUrls() throws Exception {
        // Query parameters after the id, such as &t=10, are not part of the result.
        assertEquals("aBcDeFgHiJk", DetayActivity.extractYoutubeId(WATCH + "&t=10"));
        assertEquals("aBcDeFgHiJk", DetayActivity.getYoutubeVideoId(WATCH));
        assertEquals("aBcDeFgHiJk", DetayActivity.getYoutubeVideoId("https://youtu.be/aBcDeFgHiJk"));
        assertEquals("aBcDeFgHiJk", DetayActivity.getYoutubeVideoId("https://www.youtube.com/embed/aBcDeFgHiJk?autoplay=1"));
        assertEquals("aBcDeFgHiJk", DetayActivity.getYoutubeVideoId2("https://www.youtube.com/embed/aBcDeFgHiJk"));
        // For a link that is not YouTube's, getYoutubeVideoId gives null while getYoutubeVideoId2
        // gives an empty string, so a caller of each must test for a different value.
        assertNull(DetayActivity.getYoutubeVideoId("https://www.media-portal.example/content/5/"));
        assertEquals("", DetayActivity.getYoutubeVideoId2("https://www.media-portal.example/content/5/"));
    }
}

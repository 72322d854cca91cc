/*
 * Exercises the detail and player screens and the application's trackers under Robolectric. The
 * tests run against the servers from Host.standIn, with the content providers created first. Each
 * test builds a screen from an Intent carrying a Content made by content(), then drives it with
 * clicks or key events. It then reads the views, the next Intent the screen started, or the
 * requests the servers logged.
 */
package dream.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import dream.view.DreamApplication;
import dream.view.R;
import dream.view.host.Host;
import dream.view.network.model.Content;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailAndPlayerTest {

    private static final String PORTAL = "https://www.media-portal.example";

    @Before
    public void setUp() throws Exception {
        Host.standIn();
        Host.createProviders();
    }

    /**
     * The title carries HTML tags, so the detail test can check that they are stripped. The image
     * URL sits on the portal, so the servers can serve it.
     */
    private static Content content(String id, String video) {
        Content content = new Content();
        content.setId(id);
        content.setBaslik("<b>Akşam</b> Haberleri");
        content.setDetay("Günün haberleri.");
        content.setImagePath(PORTAL + "/img/" + id + ".png");
        content.setVideo(video);
        return content;
    }

    /**
     * A null content starts the screen without the "content" extra, which the player test uses for
     * the live stream.
     */
    private static <T extends Activity> T start(Class<T> screen, Content content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (content != null)
            intent.putExtra("content", content);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns the Intent the click started, or null if it started none, so the test can
        // inspect that Intent's target, action and data.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailShowsTheItemAndPlayOnlyWithAVideo() throws Exception {
        DetayActivity detail = start(DetayActivity.class, content("1", PORTAL + "/hls/1.m3u8"));
        assertEquals("Akşam Haberleri", ((TextView) detail.findViewById(R.id.detayBaslik)).getText().toString());
        assertEquals("Günün haberleri.", ((TextView) detail.findViewById(R.id.detayDescription)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonplay).getVisibility());
        ImageView image = detail.findViewById(R.id.full_image_view);
        // The image loads asynchronously, so the test idles the looper until a drawable is set
        // rather than checking at once.
        Host.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.INVISIBLE, start(DetayActivity.class, content("4", "")).findViewById(R.id.buttonplay).getVisibility());
    }

    @Test
    public void shareIconsOpenThePortalPage() {
        DetayActivity detail = start(DetayActivity.class, content("5", ""));
        Intent fb = click(detail, R.id.imageFB);
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("http://www.facebook.com/sharer/sharer.php?u=http://www.media-portal.example/content/5/", fb.getDataString());
        assertEquals("http://twitter.com/share?url=http://www.media-portal.example/content/5/", click(detail, R.id.imageTW).getDataString());
    }

    @Test
    public void playOpensThePlayerForHlsAndTheBrowserOtherwise() {
        // An .m3u8 URL must open PlayerActivity with the whole item as its extra. The mp4 URL
        // below must instead go to a VIEW intent whose data is that URL.
        Intent player = click(start(DetayActivity.class, content("1", PORTAL + "/hls/1.m3u8")), R.id.buttonplay);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("1", ((Content) player.getSerializableExtra("content")).getId());
        Intent browser = click(start(DetayActivity.class, content("3", "http://www.media-portal.example/video/3.mp4")), R.id.buttonplay);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.media-portal.example/video/3.mp4", browser.getDataString());
    }

    @Test
    public void backAndHomeFinishTheDetail() {
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            DetayActivity detail = start(DetayActivity.class, content("1", ""));
            // Both Back and Home must be reported as handled and must finish the screen. Each key
            // gets a fresh activity, because the previous one is already finishing.
            assertTrue(detail.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(detail.isFinishing());
        }
    }

    @Test
    public void withoutAConnectionTheDetailOnlyHidesPlay() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen must hide play and leave the share icons without
        // listeners, although the item has a playable video.
        shadowOf(cm).setActiveNetworkInfo(null);
        DetayActivity detail = start(DetayActivity.class, content("1", PORTAL + "/hls/1.m3u8"));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.buttonplay).getVisibility());
        assertFalse(detail.findViewById(R.id.imageFB).hasOnClickListeners());
    }

    /** Waits until the player holds a source and the stand-in has served that playlist. */
    private static PlayerView playing(Activity activity, String url) throws Exception {
        PlayerView view = activity.findViewById(R.id.exo_player);
        List<String> requests = Host.standIn().requests;
        Host.waitFor(() -> view.getPlayer() != null && requests.contains(url.substring(8)));
        Player player = view.getPlayer();
        assertEquals(url, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        return view;
    }

    @Test
    public void thePlayerPlaysAUrlAnIdThatThePortalResolvesAndTheLiveStream() throws Exception {
        assertTrue(playing(start(PlayerActivity.class, content("1", PORTAL + "/hls/1.m3u8")), PORTAL + "/hls/1.m3u8").getUseController());
        // A video of "21" is not a URL, so the player must first ask the portal's video&id=21 feed
        // and then play the playlist it returns. With no content, the player plays the live stream
        // without playback controls.
        assertTrue(playing(start(PlayerActivity.class, content("22", "21")), PORTAL + "/hls/21.m3u8").getUseController());
        assertTrue(Host.standIn().requests.contains("www.media-portal.example/xml.php?type=video&id=21"));
        assertFalse(playing(start(PlayerActivity.class, null), PORTAL + "/hls/canli.m3u8").getUseController());
    }

    @Test
    public void anUnknownVideoShowsTheError() throws Exception {
        PlayerActivity player = start(PlayerActivity.class, content("9", "999"));
        // The lookup of id 999 ends in the "Video bulunamadı." error, which must appear as a toast
        // while no player is created.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Video bulunamadı.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((PlayerView) player.findViewById(R.id.exo_player)).getPlayer());
    }

    @Test
    public void anAddressThatArrivesAfterTheScreenClosedStartsNoPlayer() throws Exception {
        String lookup = "www.media-portal.example/xml.php?type=video&id=21";
        List<String> requests = Host.standIn().requests;
        // The request log is shared by every test in the JVM, so only a lookup added after this
        // count ends the wait below.
        int before = Collections.frequency(requests, lookup);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("content", content("22", "21"));
        // The screen is created and destroyed at once, before the lookup's answer can reach the
        // main thread.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).create().destroy().get();
        Host.waitFor(() -> Collections.frequency(requests, lookup) > before);
        long end = System.currentTimeMillis() + 1000;
        // Another second of looper time lets the answer be delivered, after which the destroyed
        // screen must still hold no player.
        Host.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(null, ((PlayerView) player.findViewById(R.id.exo_player)).getPlayer());
    }

    @Test
    public void oneTrackerForEachName() {
        DreamApplication app = (DreamApplication) RuntimeEnvironment.getApplication();
        // One name must always give the same tracker, and a different name a different one.
        assertSame(app.getTracker(DreamApplication.TrackerName.APP_TRACKER), app.getTracker(DreamApplication.TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(DreamApplication.TrackerName.APP_TRACKER), app.getTracker(DreamApplication.TrackerName.GLOBAL_TRACKER));
    }
}

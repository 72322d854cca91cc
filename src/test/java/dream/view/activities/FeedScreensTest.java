/*
 * Exercises the home, programs, videos and news screens under Robolectric against the servers from
 * Host.standIn. Each test builds or launches a screen and waits with loaded() until the grid has
 * an adapter. It then checks the items, the portal requests the servers logged, the tab highlight,
 * or the Intents that clicks start. The offline test instead clears the active network and checks
 * that nothing is requested.
 */
package dream.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import dream.view.R;
import dream.view.host.Host;
import dream.view.network.model.Content;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.standIn();
        Host.createProviders();
    }

    /**
     * Waits until the grid holds an adapter other than before. Passing the current adapter makes
     * it wait for the one a search installs, so a load has to set a new adapter rather than change
     * the old one in place.
     */
    private static GridView loaded(Activity activity, ListAdapter before) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridViewYenisi);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter() != before);
        return grid;
    }

    private static String id(GridView grid, int position) {
        return ((Content) grid.getAdapter().getItem(position)).getId();
    }

    @Test
    public void launcherShowsTheHomeFeedWithTitlesAndImages() throws Exception {
        Activity main = Host.launch();
        assertTrue(main instanceof MainActivity);
        GridView grid = loaded(main, null);
        // The test expects five items from the home feed, requested with limit=50. The first title
        // is read only after its image is shown, so by then cell 0 exists and is bound.
        assertEquals(5, grid.getAdapter().getCount());
        assertTrue(Host.standIn().requests.contains("www.media-portal.example/xml.php?type=anasayfa&limit=50"));
        Host.waitFor(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.gridImage)).getDrawable() != null);
        assertEquals("Akşam Haberleri", ((TextView) grid.getChildAt(0).findViewById(R.id.gridTitle)).getText().toString());
    }

    @Test
    public void searchNarrowsTheGridAndANoMatchShowsTheToast() throws Exception {
        for (Class<? extends Activity> screen : new Class[] {MainActivity.class, ProgramlarActivity.class, HaberlerActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            GridView grid = loaded(activity, null);
            EditText search = activity.findViewById(R.id.searchText);
            // Only the home screen gets a query the data matches. The other screens get one that
            // matches nothing, which must give an empty adapter and the "Kayıt bulunamadı." toast.
            search.setText(screen == MainActivity.class ? "tren yolculuğu" : "yok böyle bir şey");
            search.onEditorAction(search.getImeActionId());  // the soft keyboard's action key
            grid = loaded(activity, grid.getAdapter());
            if (screen == MainActivity.class) {
                assertEquals(1, grid.getAdapter().getCount());
                assertEquals("2", id(grid, 0));
            } else {
                assertEquals(0, grid.getAdapter().getCount());
                assertEquals("Kayıt bulunamadı.", ShadowToast.getTextOfLatestToast());
            }
        }
        // A search asks for limit=25 and form-encodes its query: the space becomes + and ğ becomes
        // its UTF-8 bytes %C4%9F.
        assertTrue(Host.standIn().requests.contains(
                "www.media-portal.example/xml.php?type=anasayfa&limit=25&search=tren+yolculu%C4%9Fu"));
    }

    @Test
    public void listScreensLoadTheirTypeHighlightTheirTabAndNavigate() throws Exception {
        // Each row holds the screen, its first item's id, its item count and its own tab, followed
        // by two pairs of another tab and the screen that tab opens.
        Object[][] screens = {
                {ProgramlarActivity.class, "11", 3, R.id.menuProgram, R.id.menuVideo, VideolarActivity.class, R.id.menuHaber, HaberlerActivity.class},
                {VideolarActivity.class, "21", 3, R.id.menuVideo, R.id.menuProgram, ProgramlarActivity.class, R.id.menuHaber, HaberlerActivity.class},
                {HaberlerActivity.class, "31", 2, R.id.menuHaber, R.id.menuProgram, ProgramlarActivity.class, R.id.menuVideo, VideolarActivity.class}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
            GridView grid = loaded(activity, null);
            assertEquals(s[2], grid.getAdapter().getCount());
            assertEquals(s[1], id(grid, 0));
            // The screen's own tab must be drawn in the highlight colour.
            assertEquals(Color.rgb(251, 173, 26), ((TextView) activity.findViewById((Integer) s[3])).getCurrentTextColor());
            // The header logo must lead home and the other two tabs to their screens. Each Intent
            // must carry FLAG_ACTIVITY_CLEAR_TOP, which is checked by masking the flags.
            int[] clicks = {R.id.headerLogo, (Integer) s[4], (Integer) s[6]};
            Object[] targets = {MainActivity.class, s[5], s[7]};
            for (int i = 0; i < 3; i++) {
                activity.findViewById(clicks[i]).performClick();
                Intent next = shadowOf(activity).getNextStartedActivity();
                assertEquals(((Class<?>) targets[i]).getName(), next.getComponent().getClassName());
                assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            }
        }
    }

    @Test
    public void anItemOpensTheDetailWithItsContent() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = loaded(main, null);
        // Position 2 is the third item, whose id is "3" in this data, and the detail must receive
        // that whole item as its content extra.
        grid.performItemClick(null, 2, 2);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetayActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", ((Content) detail.getSerializableExtra("content")).getId());
    }

    @Test
    public void withoutAConnectionTheScreensLoadNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Empties the shared request log, so the final check sees only what these screens asked
        // for.
        Host.standIn().requests.clear();
        for (Class<? extends Activity> screen : new Class[] {MainActivity.class, ProgramlarActivity.class, HaberlerActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Runs a second of looper time, in which any load would have arrived, before checking
            // that no adapter was set and that the tabs have no listeners.
            long until = android.os.SystemClock.uptimeMillis() + 1000;
            Host.waitFor(() -> android.os.SystemClock.uptimeMillis() > until);
            assertNull(((GridView) activity.findViewById(R.id.gridViewYenisi)).getAdapter());
            assertFalse(activity.findViewById(R.id.menuVideo).hasOnClickListeners());
        }
        assertFalse(Host.standIn().requests.toString().contains("xml.php"));
    }
}

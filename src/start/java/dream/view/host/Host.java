package dream.view.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import dream.view.stubs.StandIn;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start, which Android does and Robolectric leaves out: the stand-ins of the
 * servers, the manifest's content providers, the launcher's intent, and a running clock for the
 * app's background work and Picasso's delayed deliveries.
 */
public final class Host {

    private static StandIn standIn;

    /** Starts the stand-ins once a JVM, on the portal data file that "portal.data" names. */
    public static synchronized StandIn standIn() throws Exception {
        if (standIn == null)
            standIn = new StandIn(System.getProperty("portal.data", "stubs/portal.tsv"), "stubs/youtube.tsv");
        return standIn;
    }

    /** Creates the manifest's content providers, as Android does before the first activity. */
    public static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
    }

    /** Starts the app as the launcher does: its MAIN/LAUNCHER activity, up to resumed. */
    public static Activity launch() throws Exception {
        standIn();
        createProviders();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the main looper, its clock going, until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

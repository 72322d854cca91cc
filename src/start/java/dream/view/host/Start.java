/*
 * Drives the app's first screen from launch to screenshot. It waits on the main looper until the
 * grid's adapter exists and its visible cells have images, then runs the clock a little longer,
 * prints each visible cell's title and draws the whole window into a PNG under build/.
 */
package dream.view.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dream.view.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (bash build.sh start [items.tsv]): launches the app under Robolectric on the
 * stand-ins, lets the feed and its images load, prints the titles that the grid shows and writes
 * a screenshot of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        GridView grid = activity.findViewById(R.id.gridViewYenisi);
        // An empty feed satisfies the wait without images, because imagesShown could never become
        // true for it.
        Host.waitFor(() -> grid.getAdapter() != null && (grid.getAdapter().isEmpty() || imagesShown(grid)));
        // Another half second of looper time lets the images' fade-ins finish, so the screenshot
        // shows them at full strength.
        long faded = SystemClock.uptimeMillis() + 500;
        Host.waitFor(() -> SystemClock.uptimeMillis() > faded);
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.gridTitle)).getText());
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the drawing covers the full screen
        // of the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("build/screenshot.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static boolean imagesShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.gridImage)).getDrawable() == null)
                return false;
        // With no cells laid out yet the loop above passes without checking anything, so this
        // returns false to keep waiting.
        return grid.getChildCount() > 0;
    }
}

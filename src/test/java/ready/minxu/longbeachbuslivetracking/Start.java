/*
 * Opens the drawer with a drag, after AppRun's setup. It sends a DOWN at x = 1, ten MOVEs 30 px
 * apart with 20 ms of looper time between them, and an UP, then idles a second so the drawer
 * settles. It then prints the drawer state and rows, and draws the window's decor view into a
 * bitmap saved as a PNG. NATIVE graphics mode makes that drawing produce real pixels.
 */
package ready.minxu.longbeachbuslivetracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (mvn -q test -Dtest=Start), doing the host's part: the transit
 * stand-in and MainActivity are started by AppRun; this swipes the drawer open from the left
 * edge, prints the routes it lists and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

    @Test
    public void start() throws Exception {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        long down = SystemClock.uptimeMillis();
        float y = drawerLayout.getHeight() / 2f;
        // Starting one pixel from the left edge lets DrawerLayout's edge detection capture the
        // left drawer.
        drawerLayout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Idling moves the clock, so each MOVE is dated 20 ms after the one before; x runs 31,
            // 61, …, 301.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawerLayout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 1 + step * 30, y, 0));
        }
        // Released where the last MOVE ended, so the release adds no more travel.
        drawerLayout.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 301, y, 0));
        // Lets the settle animation finish, so isDrawerOpen reports the final state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println("drawer open: " + drawerLayout.isDrawerOpen(drawer()));
        for (String row : rows()) {
            System.out.println(row);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Needs the target folder to exist, or FileOutputStream throws; PNG is lossless, so the
        // quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}

/*
 * Starts DungeonActivity the way the launcher would, waits until its dungeon view reports ready,
 * then draws the whole window into a PNG for a person to look at; nothing is asserted.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start example, not a test: Robolectric, as the host, starts DungeonActivity from its
 * launcher intent on a tall screen, lets the dungeon generate, and draws the window to
 * target/dungeon.png. Run it with: mvn test -Dtest=StartDungeon
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1100dp")
public class StartDungeon {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views have sizes to draw at.
        DungeonActivity activity = Robolectric.buildActivity(DungeonActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

        View dungeonView = ((LinearLayout) activity.findViewById(R.id.ll_main2)).getChildAt(0);
        // The dungeon view is taken as the first child of ll_main2, and isReady is found by
        // reflection on whatever class that child has.
        Method isReady = dungeonView.getClass().getMethod("isReady");
        isReady.setAccessible(true);
        // Each pass sleeps 20 ms and idles the main looper so that work posted back from
        // generation can run; the loop has no upper limit.
        while (!(Boolean) isReady.invoke(dungeonView)) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window
        // at the configured screen size.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/dungeon.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect; the file path is relative to the
        // working directory.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window drawn to " + file.getAbsolutePath());
    }
}

package com.brilavan.fantasymapmaker_dungeons;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts DungeonActivity from its launcher intent, as a user's launcher does, and drives it
 * through its views. Tiles are read back from what the DungeonView draws.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final int BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, GREEN = 0xFF00FF00;

    ActivityController<DungeonActivity> controller;
    DungeonActivity activity;
    View dungeonView;

    @Before
    public void newProcess() throws Exception {
        // Robolectric keeps static fields from test to test; a new process has no icons built.
        for (String name : new String[] {"treasurePics", "monsterPics"}) {
            Field f = Globals.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Saved settings, as an earlier run of the app would have left them. */
    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DungeonActivity", Context.MODE_PRIVATE).edit();
        if (value instanceof Long) e.putLong(key, (Long) value);
        else if (value instanceof String) e.putString(key, (String) value);
        else e.putInt(key, (Integer) value);
        e.commit();
    }

    /** A fixed seed in the Debug style: empty black, floor blue, wall white. */
    DungeonActivity launchDebug() throws Exception {
        pref("map_seed", 1234L);
        pref("sty_draw", 7);
        pref("gri_draw", 0);
        return launch();
    }

    DungeonActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(DungeonActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        dungeonView = dungeonViewOf(activity);
        long end = System.nanoTime() + 60_000_000_000L;
        while (!(Boolean) call(dungeonView, "isReady")) {
            if (System.nanoTime() > end) throw new AssertionError("generation did not finish");
            Thread.sleep(10);
            idle();
        }
        idle();
        return activity;
    }

    static View dungeonViewOf(DungeonActivity a) {
        return ((LinearLayout) a.findViewById(R.id.ll_main2)).getChildAt(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** What the DungeonView draws now. */
    Bitmap drawn() {
        Bitmap b = Bitmap.createBitmap(dungeonView.getWidth(), dungeonView.getHeight(), Bitmap.Config.ARGB_8888);
        dungeonView.draw(new Canvas(b));
        return b;
    }

    /** View pixel of a point inside a tile, offset in tile units from its corner. */
    int px(float tile) {
        return (int) Globals.pixelsToDP(activity, (int) (tile * Globals.zoom()));
    }

    int tile(Bitmap b, int x, int y) {
        return b.getPixel(px(x + 0.5f), px(y + 0.5f));
    }

    /** Tiles of one colour, each as {x, y}. */
    List<int[]> tiles(Bitmap b, int color) {
        List<int[]> found = new ArrayList<>();
        for (int x = 0; x < Globals.getDungeonWidth(); x++)
            for (int y = 0; y < Globals.getDungeonHeight(); y++)
                if (tile(b, x, y) == color) found.add(new int[] {x, y});
        return found;
    }

    /** The map as the app saves it: size, cells, monsters, treasures. */
    String save() throws Exception {
        return (String) call(dungeonView, "getSave");
    }

    /** A map from rows of cell codes, no icons. */
    Dungeon map(int[][] rows) throws Exception {
        if (activity == null) launchDebug();
        int w = rows[0].length, h = rows.length;
        StringBuilder s = new StringBuilder(w + "," + h + "\n");
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) s.append(x).append(',').append(y).append(',').append(rows[y][x]).append('|');
        s.setLength(s.length() - 1);
        Dungeon d = new Dungeon(activity, w, h, new AppCompatImageView(activity));
        d.load(s + "\nm\nt\n");
        d.makeRandomOrders();
        return d;
    }

    static int[][] rows(Dungeon d) {
        String[] lines = d.getSaveData().split("\n");
        String[] size = lines[0].split(",");
        int[][] rows = new int[Integer.parseInt(size[1])][Integer.parseInt(size[0])];
        for (String cell : lines[1].split("\\|")) {
            String[] c = cell.split(",");
            rows[Integer.parseInt(c[1])][Integer.parseInt(c[0])] = Integer.parseInt(c[2]);
        }
        return rows;
    }

    /** Anchors of the monsters (line 2) or treasures (line 3) of the saved map. */
    List<int[]> anchors(int line) throws Exception {
        List<int[]> found = new ArrayList<>();
        String[] parts = save().split("\n")[line].split("\\|");
        for (int i = 1; i < parts.length; i++) {
            String[] xy = parts[i].split(",");
            found.add(new int[] {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])});
        }
        return found;
    }

    /** The colour an icon shows at the middle of its 2x2 block. */
    int iconAt(Bitmap b, int[] anchor) {
        return b.getPixel(px(anchor[0] + 1), px(anchor[1] + 1));
    }

    /** Drags a seek bar to a value and lets go. */
    void release(int id, int value) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
        idle();
    }

    /** Picks an edit tool in the spinner. */
    void tool(int index) {
        ((Spinner) activity.findViewById(R.id.editModeKindSpinner)).setSelection(index);
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the button that shows this label. */
    void press(String label) {
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
                idle();
                return;
            }
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no button " + label);
    }

    /** A touch on the DungeonView at the middle of a tile. */
    boolean touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, px(x + 0.5f), px(y + 0.5f), 0);
        boolean used = dungeonView.dispatchTouchEvent(e);
        idle();
        return used;
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void longPress(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        try {
            Thread.sleep(350); // the view times the press on the wall clock
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        touch(MotionEvent.ACTION_UP, x, y);
    }
}

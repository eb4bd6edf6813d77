/*
 * Drives edit mode through the activity: the edit switch, the brush slider, the tool spinner and
 * touches on the DungeonView. The drawn 48x48 tile grid is then checked against expectations,
 * which are often computed by this class's own breadth-first search. In the Debug style, empty is
 * black, floor blue and wall white. Spinner positions map to tools as follows: 0, 1 and 2 brush
 * empty, wall and floor; 3, 4 and 5 flood those same kinds; 6 and 7 add and remove monsters; 8 and
 * 9 add and remove treasures. Most tests launch without icons so that no icon covers a tile.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: editing the map by touch, walk points and paths. */
public class EditTest extends AppHarness {

    /**
     * Draw-option views that edit mode must hide and leaving edit mode must show again.
     */
    static final int[] DRAW_OPTIONS = {R.id.gridModeSlider, R.id.gridModeText, R.id.drawModeSlider, R.id.drawModeText,
        R.id.hideMonsterSwitch, R.id.monsterButton, R.id.hideTreasureSwitch, R.id.treasureButton,
        R.id.buttonSK1, R.id.buttonSK2, R.id.fullViewSwitch};

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Every tile colour, [x][y]. */
    int[][] grid() {
        Bitmap b = drawn();
        // The size is fixed at 48 tiles, matching the map that the Debug settings produce.
        int[][] g = new int[48][48];
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) g[x][y] = tile(b, x, y);
        return g;
    }

    /** The Debug map with no monsters or treasures placed on it. */
    void launchDebugWithoutIcons() throws Exception {
        pref("num_mon", 0);
        pref("num_tre", 0);
        launchDebug();
    }

    /** A floor tile with floor all around it, clear of icons, at least margin tiles from the edge. */
    int[] openFloor(int margin) {
        int[][] g = grid();
        for (int x = margin; x < 48 - margin; x++)
            for (int y = margin; y < 48 - margin; y++)
                if (g[x][y] == BLUE && g[x - 1][y] == BLUE && g[x + 1][y] == BLUE && g[x][y - 1] == BLUE && g[x][y + 1] == BLUE)
                    return new int[] {x, y};
        throw new AssertionError("no open floor");
    }

    @Test
    public void editModeSwapsOptionsForToolsAndLocksScrolling() throws Exception {
        launchDebug();
        click(R.id.editModeSwitch);
        for (int id : DRAW_OPTIONS) assertEquals(View.GONE, visibility(id));
        assertEquals(View.VISIBLE, visibility(R.id.editModeKindSpinner));
        assertEquals("You're in Edit Mode!", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        TextView brush = activity.findViewById(R.id.brushSizeText);
        assertEquals("Brush Size : Small", brush.getText().toString());
        release(R.id.brushSizeSlider, 1);
        assertEquals("Brush Size : Medium", brush.getText().toString());
        release(R.id.brushSizeSlider, 2);
        assertEquals("Brush Size : Large", brush.getText().toString());

        SpinnerAdapter tools = ((Spinner) activity.findViewById(R.id.editModeKindSpinner)).getAdapter();
        assertEquals(10, tools.getCount());
        LinearLayout row = (LinearLayout) tools.getDropDownView(8, null, null);
        assertEquals("Add Treasure", ((TextView) row.getChildAt(1)).getText().toString());
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // In edit mode both scroll views' touch listeners report the touch as handled, which keeps
        // them from scrolling while the map is drawn on. After leaving edit mode the vertical
        // scroll view has no listener at all.
        assertTrue(shadowOf((View) activity.findViewById(R.id.sv_main2)).getOnTouchListener().onTouch(null, down));
        assertTrue(shadowOf((View) activity.findViewById(R.id.sv_main_h)).getOnTouchListener().onTouch(null, down));

        click(R.id.editModeSwitch);
        for (int id : DRAW_OPTIONS) assertEquals(View.VISIBLE, visibility(id));
        assertEquals(View.GONE, visibility(R.id.editModeKindSpinner));
        assertEquals(View.GONE, visibility(R.id.brushSizeSlider));
        assertNull(shadowOf((View) activity.findViewById(R.id.sv_main2)).getOnTouchListener());
    }

    /**
     * Brush sizes 0, 1 and 2 paint squares 1, 3 and 5 tiles wide, centred on the touched tile.
     * During the drag, the down and move tiles (x-2 to x) become wall, but the up tile (x+1) stays
     * floor, and so does (x, y+1), which the 5x5 floor brush had set.
     */
    @Test
    public void brushToolsDrawSquaresAndDragsPaintAlongThePath() throws Exception {
        launchDebugWithoutIcons();
        int[] f = openFloor(4);
        int x = f[0], y = f[1];
        click(R.id.editModeSwitch);
        tool(1);
        release(R.id.brushSizeSlider, 1);
        tap(x, y);
        int[][] g = grid();
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) assertEquals(WHITE, g[x + i][y + j]);
        tool(0);
        release(R.id.brushSizeSlider, 0);
        tap(x, y);
        g = grid();
        assertEquals(BLACK, g[x][y]);
        assertEquals(WHITE, g[x + 1][y]);
        tool(2);
        release(R.id.brushSizeSlider, 2);
        tap(x, y);
        g = grid();
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++) assertEquals(BLUE, g[x + i][y + j]);

        tool(1);
        release(R.id.brushSizeSlider, 0);
        touch(MotionEvent.ACTION_DOWN, x - 2, y);
        touch(MotionEvent.ACTION_MOVE, x - 1, y);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x + 1, y);
        g = grid();
        for (int i = -2; i <= 0; i++) assertEquals(WHITE, g[x + i][y]);
        assertEquals(BLUE, g[x + 1][y]);
        assertEquals(BLUE, g[x][y + 1]);
    }

    /**
     * The expected flood is the region around f of the colour f has before each tool is applied.
     * Reached tiles must take the tool's colour and all other tiles keep their earlier colour.
     * Each round starts from the grid the previous round left.
     */
    @Test
    public void paintToolsFloodTheTouchedRegion() throws Exception {
        launchDebugWithoutIcons();
        int[] f = openFloor(1);
        click(R.id.editModeSwitch);
        int[] tools = {3, 4, 5}, colours = {BLACK, WHITE, BLUE};
        for (int t = 0; t < 3; t++) {
            int[][] before = grid();
            int kind = before[f[0]][f[1]];
            int[][] flood = distances(before, f, c -> c == kind);
            tool(tools[t]);
            tap(f[0], f[1]);
            int[][] after = grid();
            for (int x = 0; x < 48; x++)
                for (int y = 0; y < 48; y++)
                    assertEquals(x + "," + y, flood[x][y] >= 0 ? colours[t] : before[x][y], after[x][y]);
        }
    }

    @Test
    public void iconToolsAddAndDeleteUpToFifty() throws Exception {
        launchDebugWithoutIcons();
        click(R.id.editModeSwitch);
        tool(6);
        // (11,11) overlaps the 2x2 block at (10,10), so it is refused. Treasure (11,10) is refused
        // for overlapping both monster blocks. The removals at (13,11) and (21,21) land inside the
        // blocks of (12,10) and (20,20).
        tap(10, 10);
        tap(11, 11);
        tap(12, 10);
        assertEquals("[10, 10][12, 10]", text(anchors(2)));
        tool(8);
        tap(11, 10);
        tap(20, 20);
        assertEquals("[20, 20]", text(anchors(3)));
        tool(7);
        tap(13, 11);
        tool(9);
        tap(21, 21);
        assertEquals("[10, 10]", text(anchors(2)));
        assertEquals(0, anchors(3).size());

        tool(6);
        // The 49 new monsters sit on even x from 0 to 38 and even y from 20 to 24, clear of
        // (10,10), which brings the count to exactly 50. The 51st tap is refused and shows a
        // toast.
        for (int i = 0; i < 49; i++) tap(2 * (i % 20), 20 + 2 * (i / 20));
        assertEquals(50, anchors(2).size());
        assertNotEquals("Cannot place more monsters.", ShadowToast.getTextOfLatestToast());
        tap(40, 40);
        assertEquals(50, anchors(2).size());
        assertEquals("Cannot place more monsters.", ShadowToast.getTextOfLatestToast());
    }

    static String text(List<int[]> anchors) {
        StringBuilder s = new StringBuilder();
        for (int[] a : anchors) s.append(java.util.Arrays.toString(a));
        return s.toString();
    }

    /** Redraws until the path search has shown its result. */
    Bitmap afterSearch() throws Exception {
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            idle();
            Bitmap b = drawn();
            if (ShadowToast.getTextOfLatestToast() != null || tiles(b, 0xFF7F7FFF).size() + tiles(b, 0xFF8080FF).size() > 0) return b;
        }
        throw new AssertionError("no search result");
    }

    /**
     * A tap leaves the floor tile unmarked, while a long press marks it white. The long press on a
     * wall is expected to set no point, since the path is still measured from a to b. The number
     * of path tiles plus one must equal the breadth-first distance from a to b over tiles that are
     * neither black nor white, measured on the grid taken before any point was marked.
     */
    @Test
    public void longPressedWalkPointsGetShortestPathOrNone() throws Exception {
        launchDebugWithoutIcons();
        int[][] g = grid();
        List<int[]> floor = tiles(drawn(), BLUE);
        int[] a = floor.get(0), b = floor.get(floor.size() - 1), wall = tiles(drawn(), WHITE).get(0);

        tap(a[0], a[1]);
        assertEquals(BLUE, tile(drawn(), a[0], a[1]));
        press("Pathfind");
        assertEquals("Pathfind Walk Points", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        longPress(a[0], a[1]);
        assertEquals(WHITE, tile(drawn(), a[0], a[1]));
        longPress(wall[0], wall[1]);
        longPress(b[0], b[1]);
        press("Pathfind");
        Bitmap map = afterSearch();
        int steps = tiles(map, 0xFF7F7FFF).size() + tiles(map, 0xFF8080FF).size() + 1;
        int[][] dist = distances(g, a, c -> c != BLACK && c != WHITE);
        assertEquals(dist[b[0]][b[1]], steps);

        press("Clear Walk Points");
        assertEquals(BLUE, tile(drawn(), a[0], a[1]));
        assertEquals(0, tiles(drawn(), 0xFF7F7FFF).size() + tiles(drawn(), 0xFF8080FF).size());

        // Leaving and re-entering edit mode clears the walk points as well.
        longPress(a[0], a[1]);
        click(R.id.editModeSwitch);
        click(R.id.editModeSwitch);
        assertEquals(BLUE, tile(drawn(), a[0], a[1]));

        click(R.id.editModeSwitch);
        tool(0);
        // The small empty brush walls off b's four neighbours with empty tiles, so no path can
        // reach it and the search ends with a toast.
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) tap(b[0] + d[0], b[1] + d[1]);
        click(R.id.editModeSwitch);
        longPress(a[0], a[1]);
        longPress(b[0], b[1]);
        press("Pathfind");
        afterSearch();
        assertEquals("No Path Exists", ShadowToast.getTextOfLatestToast());
    }

    /** Steps from one tile to every tile reachable over tiles that pass, -1 where none. */
    static int[][] distances(int[][] g, int[] from, IntPredicate passes) {
        int[][] d = new int[48][48];
        for (int[] row : d) java.util.Arrays.fill(row, -1);
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(from);
        d[from[0]][from[1]] = 0;
        while (!todo.isEmpty()) {
            int[] t = todo.poll();
            for (int[] s : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = t[0] + s[0], y = t[1] + s[1];
                if (x >= 0 && y >= 0 && x < 48 && y < 48 && d[x][y] < 0 && passes.test(g[x][y])) {
                    d[x][y] = d[t[0]][t[1]] + 1;
                    todo.add(new int[] {x, y});
                }
            }
        }
        return d;
    }
}

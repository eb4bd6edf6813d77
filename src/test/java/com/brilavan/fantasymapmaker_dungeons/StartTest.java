/*
 * Checks a launcher start against stored counts of monsters and treasures by reading colours from
 * the drawn bitmap. It also runs three private generation steps of Dungeon, reached through step,
 * directly on small hand-made grids.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 1: the launcher start generates a dungeon and draws it; the generation steps it rests on. */
public class StartTest extends AppHarness {

    @Test
    public void launchGeneratesAndDrawsDungeonWithIconsFromSavedSettings() throws Exception {
        pref("num_mon", 6);
        pref("num_tre", 3);
        launch();
        Bitmap map = drawn();

        // Tiles of exactly (65, 65, 65) count as walls, and any grey tile with every channel at 68
        // or more counts as floor, across the 48 by 48 tiles.
        int walls = tiles(map, Color.rgb(65, 65, 65)).size(), floor = 0;
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++) {
                int c = tile(map, x, y);
                if (Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c) && Color.red(c) >= 68) floor++;
            }
        assertTrue("walls " + walls, walls > 50);
        assertTrue("floor " + floor, floor > 100);

        List<int[]> monsters = anchors(2), treasures = anchors(3);
        assertEquals(6, monsters.size());
        assertEquals(3, treasures.size());
        // The pixel at (7, 7) of icon '0' is the reference, and every anchor found must show that
        // same pixel.
        int skeleton = Globals.getMonster2(activity, '0').getPixel(7, 7);
        int chest = Globals.getTreasure2(activity, '0').getPixel(7, 7);
        for (int[] m : monsters) assertEquals(skeleton, iconAt(map, m));
        for (int[] t : treasures) assertEquals(chest, iconAt(map, t));
    }

    /**
     * Looks up a private method by name with every parameter typed int, so it reaches only methods
     * whose arguments are all ints; invoke unboxes the boxed Integers.
     */
    static void step(Dungeon d, String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method m = Dungeon.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(d, args);
    }

    @Test
    public void roomsMazeAndDeadEndsKeepTheirShapes() throws Exception {
        int[][] empty = new int[7][7];
        for (int[] row : empty) Arrays.fill(row, -1);
        Dungeon d = map(empty);
        // At 50 the room may come out in either shape, so both are accepted.
        Globals.setCircleChance(50);
        step(d, "makeRoom", 0, 0, 7, 7, -1, -1);
        int[][] circle = new int[7][7], square = new int[7][7];
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 7; y++) {
                // Circle: steps from the centre (3, 3), where exactly 3 gives 2, less gives 3, and
                // more stays -1, so corner (0, 0) at distance 6 stays -1. Square: cells where x or
                // y is 0 or 6 give 2.
                int dist = Math.abs(x - 3) + Math.abs(y - 3);
                circle[y][x] = dist == 3 ? 2 : dist < 3 ? 3 : -1;
                square[y][x] = x % 6 == 0 || y % 6 == 0 ? 2 : 3;
            }
        int[][] room = rows(d);
        assertTrue(Arrays.deepToString(room), Arrays.deepEquals(circle, room) || Arrays.deepEquals(square, room));

        // Every maze node is floor, dead ends included: a strip of 8 carves 7 cells.
        d = map(new int[1][8]);
        step(d, "makeMaze");
        int floor = 0;
        for (int cell : rows(d)[0]) if (cell == 0) floor++;
        assertEquals(7, floor);

        // A corridor between two doors in one row stays; one behind a single door is walled up.
        d = map(new int[][] {{1, 0, 0, 1, 2}, {2, 2, 2, 2, 2}, {1, 0, 0, 2, 2}});
        step(d, "fillInDeadEnds");
        assertArrayEquals(new int[][] {{1, 0, 0, 1, 2}, {2, 2, 2, 2, 2}, {2, 2, 2, 2, 2}}, rows(d));
    }
}

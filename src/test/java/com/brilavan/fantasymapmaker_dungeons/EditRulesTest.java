/*
 * Exercises Dungeon's editing and pathfinding directly, on small maps built by map() from rows of
 * cell codes (-1 empty, 0 floor, 2 wall). Results are read back from the rows decoded from the
 * save string, from the monster and treasure parts of that string, or from a Debug-style render.
 * map() launches the Debug app first when no activity exists, because Dungeon needs its context.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;

/** The rules that editing and pathfinding rest on, on Dungeon itself. */
public class EditRulesTest extends AppHarness {

    @Test
    public void paintFloodsOnlyTheTouchedRegionUpToTheMapEdges() throws Exception {
        Dungeon d = map(new int[][] {
            {0, 0, 2, 0, 0},
            {0, 2, 2, 0, -1},
            {0, 0, 2, 0, 0}});
        // The flood starts on floor at (0, 0) and turns the whole left floor region into wall. It
        // stops at the wall column, so the right-hand floor is untouched.
        d.paintWall(0, 0);
        assertArrayEquals(new int[][] {{2, 2, 2, 0, 0}, {2, 2, 2, 0, -1}, {2, 2, 2, 0, 0}}, rows(d));
        // (4, 2) is floor, so its connected floor cells become empty, joining the cell that was
        // already empty.
        d.paintEmpty(4, 2);
        assertArrayEquals(new int[][] {{2, 2, 2, -1, -1}, {2, 2, 2, -1, -1}, {2, 2, 2, -1, -1}}, rows(d));
        // Painting floor on the now-connected wall block turns all of it into floor. The second
        // call lands on floor that is already floor and leaves the empty region alone.
        d.paintFloor(2, 1);
        d.paintFloor(0, 0);
        assertArrayEquals(new int[][] {{0, 0, 0, -1, -1}, {0, 0, 0, -1, -1}, {0, 0, 0, -1, -1}}, rows(d));
    }

    /**
     * Each icon covers the 2x2 block starting at its anchor. (4,4) and (2,2) overlap the block of
     * (3,3), and treasure (4,2) overlaps it at (4,3), so those three are not kept. addMonster
     * still returns true for them, so only the save string shows what was placed. A removal hits
     * when it falls inside a block: (6,4) removes (5,3) and (4,6) removes (3,5).
     */
    @Test
    public void iconsKeepTheirTwoByTwoBlocksApartAndStopAtFifty() throws Exception {
        Dungeon d = map(new int[30][30]);
        assertTrue(d.addMonster(3, 3));
        assertTrue(d.addMonster(4, 4));
        assertTrue(d.addMonster(2, 2));
        assertTrue(d.addMonster(5, 3));
        assertTrue(d.addTreasure(4, 2));
        assertTrue(d.addTreasure(3, 5));
        assertTrue(d.getSaveData().endsWith("\nm|3,3|5,3\nt|3,5\n"));
        d.removeMonster(7, 3);
        d.removeMonster(6, 4);
        d.removeTreasure(2, 5);
        assertTrue(d.getSaveData().endsWith("\nm|3,3\nt|3,5\n"));
        d.removeTreasure(4, 6);
        assertTrue(d.getSaveData().endsWith("\nm|3,3\nt\n"));

        // The 50 treasures sit on even x from 0 to 18 and even y from 8 to 16, so none overlap
        // each other or the monster at (3,3). The 51st is refused even at (0,0), which overlaps
        // nothing.
        for (int i = 0; i < 50; i++) assertTrue(d.addTreasure(2 * (i % 10), 8 + 2 * (i / 10)));
        assertFalse(d.addTreasure(0, 0));
        assertEquals(50, d.getSaveData().split("\n")[3].split("\\|").length - 1);
    }

    /** Tiles of the walk points and path, drawn in the Debug style, once the search ends. */
    int pathTiles(Dungeon d) throws Exception {
        d.setStyle(7);
        for (int i = 0; i < 500; i++) {
            Bitmap b = Bitmap.createBitmap(px(7), px(5), Bitmap.Config.ARGB_8888);
            d.render(new Canvas(b), new Paint());
            int n = 0;
            for (int x = 0; x < 7; x++)
                for (int y = 0; y < 5; y++) if (tile(b, x, y) != BLUE && tile(b, x, y) != WHITE) n++;
            if (n > 0) return n;
            Thread.sleep(10);
        }
        return 0;
    }

    /**
     * The wall column at x = 3 has its only gap at (3,4), so any path between the two sides must
     * pass through it.
     */
    @Test
    public void aStarFindsTheShortestPathAndFailsWhenCut() throws Exception {
        Dungeon d = map(new int[][] {
            {0, 0, 0, 2, 0, 0, 0},
            {0, 0, 0, 2, 0, 0, 0},
            {0, 0, 0, 2, 0, 0, 0},
            {0, 0, 0, 2, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0}});
        d.setTouchPoint(0, 0);
        d.setTouchPoint(0, 2);
        d.setTouchPoint(6, 2);
        assertTrue(d.hasValidTouchPoints());
        d.pathfind();
        assertEquals(9, pathTiles(d));
        assertFalse(d.aStarFailed());

        d.resetTouchPoints();
        // Closing the gap cuts the map in two, so the search must fail.
        d.drawWall(3, 4, 0);
        d.setTouchPoint(0, 2);
        d.setTouchPoint(6, 2);
        d.pathfind();
        boolean failed = false;
        for (int i = 0; i < 500 && !failed; i++) {
            Thread.sleep(10);
            failed = d.aStarFailed();
        }
        assertTrue(failed);
        // A second read returns false, so reading the failure clears the flag.
        assertFalse(d.aStarFailed());
    }
}

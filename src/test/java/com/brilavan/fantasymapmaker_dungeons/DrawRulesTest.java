/*
 * Tests Globals and Dungeon directly instead of through the views: how selection strings and icon
 * flags follow each other, HSV colour blending, and the colour of each cell kind in each style. A
 * launched Debug activity is still needed, because it supplies the Context and the icon lists.
 * cellColours renders a one-row, six-cell map into a bitmap sized with px, so tile(b, i, 0)
 * samples the centre of cell i.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;

import org.junit.Test;

/** The rules that drawing and icon choice rest on. */
public class DrawRulesTest extends AppHarness {

    @Test
    public void selectionStringsAndIconsFollowEachOtherWithFallback() throws Exception {
        launchDebug();
        // "A2Z2" holds a repeat and a 'Z'. Afterwards only '2' and 'A' are flagged, and writing
        // the flags back gives "2A": the order follows the icon list, the repeated '2' appears
        // once, and 'Z' is not kept.
        Globals.setSelectedMonsters("A2Z2");
        Globals.setSelectedTreasures("J");
        Globals.setPicsToSelection();
        for (MTIndex m : Globals.getMonsters())
            assertEquals(m.getName(), m.getID() == '2' || m.getID() == 'A', m.isSelected());
        Globals.setSelectedToPics();
        assertEquals("2A", Globals.getSelectedMonsters());
        assertEquals("J", Globals.getSelectedTreasures());

        // With nothing flagged, writing back falls back to "0" and flags the first icon of each
        // list again, while the last treasure (index 19) stays unflagged.
        for (MTIndex m : Globals.getMonsters()) m.select(false);
        for (MTIndex m : Globals.getTreasures()) m.select(false);
        Globals.setSelectedToPics();
        assertEquals("0", Globals.getSelectedMonsters());
        assertEquals("0", Globals.getSelectedTreasures());
        assertTrue(Globals.getMonsters().get(0).isSelected());
        assertTrue(Globals.getTreasures().get(0).isSelected());
        assertFalse(Globals.getTreasures().get(19).isSelected());

        // An icon whose picture is already the wanted size is kept, not recycled.
        Bitmap art = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mon_alien);
        assertFalse(Globals.getResizedBitmap(art, art.getWidth(), art.getHeight()).isRecycled());
    }

    /**
     * At t = 0 the result is a. At t = 1 it is b's colour with full alpha, so b's alpha of 10 is
     * dropped. Hues 350 and 10 blend to 180, so the hue is interpolated straight across rather
     * than the short way through 0. DKGRAY (68) and LTGRAY (204) blend to 136.
     */
    @Test
    public void lerpColorBlendsInHsvAndDropsAlpha() {
        int a = Color.rgb(200, 0, 0), b = Color.argb(10, 0, 0, 200);
        assertEquals(a, Globals.lerpColor(a, b, 0));
        assertEquals(Color.rgb(0, 0, 200), Globals.lerpColor(a, b, 1));
        float[] hsv = new float[3];
        Color.colorToHSV(Globals.lerpColor(Color.HSVToColor(new float[] {350, 1, 1}), Color.HSVToColor(new float[] {10, 1, 1}), 0.5f), hsv);
        assertEquals(180, hsv[0], 1);
        assertEquals(Color.rgb(136, 136, 136), Globals.lerpColor(Color.DKGRAY, Color.LTGRAY, 0.5f));
    }

    /** Colours of the cells EMPTY, FLOOR, DOOR, WALL, FLOOR2, TRAPDOOR drawn in one style. */
    int[] cellColours(Dungeon d, int style) {
        d.setStyle(style);
        // The bitmap is six tiles wide and one tile high, one tile per cell.
        Bitmap b = Bitmap.createBitmap(px(6), px(1), Bitmap.Config.ARGB_8888);
        d.render(new Canvas(b), new Paint());
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = tile(b, i, 0);
        return c;
    }

    /**
     * Cells 0 to 5 hold the codes -1, 0, 1, 2, 3, 4, in the order given by cellColours' comment.
     * In styles 0 to 6 both floor kinds are blended between the style's two floor colours, using
     * SKNoise at the cell's x (1 or 4) and y = 0. Doors always come out black and trapdoors red.
     * Debug (style 7) instead gives each kind a flat colour.
     */
    @Test
    public void eachStyleColoursEachCellKind() throws Exception {
        launchDebug();
        Globals.setGridDraw(0);
        Dungeon d = new Dungeon(activity, 6, 1, new AppCompatImageView(activity));
        d.load("6,1\n0,0,-1|1,0,0|2,0,1|3,0,2|4,0,3|5,0,4\nm\nt\n");
        int[] walls = {Color.rgb(65, 65, 65), Color.rgb(92, 61, 43), Color.rgb(0, 80, 80), Color.rgb(65, 65, 65),
            Color.rgb(60, 0, 80), Color.rgb(128, 93, 63), Globals.getCustomWallColor()};
        int[][] floors = {{Color.DKGRAY, Color.LTGRAY}, {Color.rgb(0, 100, 0), Color.rgb(0, 200, 0)},
            {Color.rgb(0, 81, 116), Color.rgb(153, 217, 234)}, {Color.rgb(128, 0, 0), Color.rgb(220, 120, 0)},
            {Color.rgb(70, 0, 128), Color.rgb(150, 0, 250)}, {Color.rgb(255, 186, 127), Color.rgb(254, 253, 209)},
            {Globals.getCustomColor1(), Globals.getCustomColor2()}};
        for (int style = 0; style <= 6; style++) {
            int[] c = cellColours(d, style);
            assertEquals(style == 6 ? Globals.getCustomEmptyColor() : BLACK, c[0]);
            assertEquals(Globals.lerpColor(floors[style][0], floors[style][1], SKNoise.sk_noise(1, 0, 8)), c[1]);
            assertEquals(Globals.lerpColor(floors[style][0], floors[style][1], SKNoise.sk_noise(4, 0, 8)), c[4]);
            assertEquals(BLACK, c[2]);
            assertEquals(walls[style], c[3]);
            assertEquals(Color.RED, c[5]);
        }
        // In the Debug style the door is red, the same colour as the trapdoor.
        int[] debug = cellColours(d, 7);
        assertEquals(BLACK, debug[0]);
        assertEquals(BLUE, debug[1]);
        assertEquals(Color.RED, debug[2]);
        assertEquals(WHITE, debug[3]);
        assertEquals(GREEN, debug[4]);
        assertEquals(Color.RED, debug[5]);
    }
}

package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;

/** Job 1: the launcher start generates a dungeon and draws it. */
public class StartTest extends AppHarness {

    @Test
    public void launchGeneratesAndDrawsDungeonWithIconsFromSavedSettings() throws Exception {
        pref("num_mon", 6);
        pref("num_tre", 3);
        launch();
        Bitmap map = drawn();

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
        int skeleton = Globals.getMonster2(activity, '0').getPixel(7, 7);
        int chest = Globals.getTreasure2(activity, '0').getPixel(7, 7);
        for (int[] m : monsters) assertEquals(skeleton, iconAt(map, m));
        for (int[] t : treasures) assertEquals(chest, iconAt(map, t));
    }
}

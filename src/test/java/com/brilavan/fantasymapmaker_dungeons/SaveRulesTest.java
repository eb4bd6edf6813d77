/*
 * Checks the rules that saving rests on: a map's save text loads back unchanged, Globals keeps
 * only the last map written, Globals.split cuts text into pieces, and DungeonActivity's private
 * fixForFile turns a typed name into a file name.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.AppCompatImageView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The rules that remembering maps and saving pictures rest on. */
public class SaveRulesTest extends AppHarness {

    @Test
    public void saveDataLoadsBackToTheSameMap() throws Exception {
        launchDebug();
        String generated = save();
        // The 5 by 5 size given here does not limit the load: the generated map must come back as
        // the same save text.
        Dungeon d = new Dungeon(activity, 5, 5, new AppCompatImageView(activity));
        d.load(generated);
        assertEquals(generated, d.getSaveData());
        String small = "2,1\n0,0,2|1,0,0\nm|3,4\nt\n";
        d.load(small);
        assertEquals(small, d.getSaveData());
        // Nothing has been stored yet in this fresh app, so loading gives null; after two saves
        // only the second is read back.
        assertEquals(null, Globals.loadMap(activity));
        Globals.saveMap(activity, generated);
        Globals.saveMap(activity, small);
        assertEquals(small, Globals.loadMap(activity));
    }

    @Test
    public void splitKeepsEmptyPiecesAndTheLastPiece() {
        assertEquals(Arrays.asList("a", "b", "c"), Globals.split("a,b,c", ','));
        assertEquals(Arrays.asList("a", "", "b"), Globals.split("a,,b", ','));
        assertEquals(Arrays.asList("x"), Globals.split("x", ','));
        // Unlike String.split, a trailing empty piece is kept, and the empty string yields no
        // pieces rather than one empty piece.
        assertEquals(Arrays.asList("a", ""), Globals.split("a,", ','));
        assertEquals(0, Globals.split("", ',').size());
        assertEquals(Arrays.asList("48", "48"), Globals.split("48,48", ','));
    }

    @Test
    public void fileNamesAreCleanedAndGetTheirExtension() throws Exception {
        launchDebug();
        // fixForFile is private, so it is reached by reflection and called on the running
        // activity.
        Method fix = DungeonActivity.class.getDeclaredMethod("fixForFile", String.class, String.class);
        fix.setAccessible(true);
        // A "!" is dropped, an extension already present is kept in any letter case, outer spaces
        // are trimmed, and a name with nothing usable left gives null.
        assertEquals("my map.png", fix.invoke(activity, "my map!", ".png"));
        assertEquals("Cave.PNG", fix.invoke(activity, "Cave.PNG", ".png"));
        assertEquals("1234(2).png", fix.invoke(activity, " 1234(2).png ", ".png"));
        assertNull(fix.invoke(activity, "  .x", ".png"));
        assertNull(fix.invoke(activity, "!?", ".png"));
    }
}

/*
 * Drives the launched app through its draw-option controls and checks each result against pixels
 * read back from the drawn map or the preview, against view visibility, or against values held in
 * Globals. Each test starts from the seeded Debug settings, changes one setting through release,
 * click or the chooser-dialog helpers, and then redraws. The chooser helpers always work on the
 * latest dialog shown, so a dialog must be opened before its boxes or buttons are touched. Ticks
 * made in a chooser count only after its yes button is pressed.
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 to 7: grid, style, custom colours, preview, hide switches, icon choice. */
public class DrawOptionsTest extends AppHarness {

    /**
     * The sliders and labels for the custom empty, wall and two floor colours, plus the palette
     * ends. The style test expects all of them to be visible for style 6 (Custom) and gone for
     * every other style.
     */
    static final int[] CUSTOM_VIEWS = {
        R.id.customEmptyRedSlider, R.id.customEmptyGreenSlider, R.id.customEmptyBlueSlider,
        R.id.customEmptyRedText, R.id.customEmptyGreenText, R.id.customEmptyBlueText,
        R.id.customWallRedSlider, R.id.customWallGreenSlider, R.id.customWallBlueSlider,
        R.id.customWallRedText, R.id.customWallGreenText, R.id.customWallBlueText,
        R.id.customFloor1RedSlider, R.id.customFloor1GreenSlider, R.id.customFloor1BlueSlider,
        R.id.customFloor1RedText, R.id.customFloor1GreenText, R.id.customFloor1BlueText,
        R.id.customFloor2RedSlider, R.id.customFloor2GreenSlider, R.id.customFloor2BlueSlider,
        R.id.customFloor2RedText, R.id.customFloor2GreenText, R.id.customFloor2BlueText,
        R.id.paletteBegin, R.id.paletteEnd};

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A floor tile with x > 0 is chosen so that its left edge, px(floor[0]), lies between two
     * tiles, where a grid line would fall. The sample is taken on that edge, halfway down the
     * tile. The values 1, 2, 0 are visited in that order so the test ends by proving that "No
     * Grid" brings back the colour seen before any line was drawn.
     */
    @Test
    public void gridSliderDrawsNoBlackOrWhiteLines() throws Exception {
        launchDebug();
        int[] floor = null;
        for (int[] t : tiles(drawn(), BLUE)) if (t[0] > 0) floor = t;
        String[] labels = {"No Grid", "Black Grid", "White Grid"};
        // The expected pixel for each slider value: for 0 it is whatever the map showed with no
        // grid (asserted not to be black), for 1 black and for 2 white.
        int[] line = {drawn().getPixel(px(floor[0]), px(floor[1] + 0.5f)), BLACK, WHITE};
        assertNotEquals(BLACK, line[0]);
        for (int v : new int[] {1, 2, 0}) {
            release(R.id.gridModeSlider, v);
            assertEquals(labels[v], text(R.id.gridModeText));
            assertEquals(line[v], drawn().getPixel(px(floor[0]), px(floor[1] + 0.5f)));
            assertEquals(v, Globals.getGridDraw());
        }
    }

    @Test
    public void styleSliderRecoloursMapAndShowsCustomSlidersForCustomOnly() throws Exception {
        launchDebug();
        Bitmap debug = drawn();
        int[] wall = tiles(debug, WHITE).get(0), floor = tiles(debug, BLUE).get(0);
        String[] names = {"Ruins", "Forest", "Glacier", "Magma", "Void", "Parchment", "Custom", "Debug"};
        Set<String> looks = new HashSet<>();
        // Each style adds a "wall/floor" colour pair to the set, so the size check at the end
        // fails if any two of the eight styles draw the same pair.
        for (int v = 0; v < 8; v++) {
            release(R.id.drawModeSlider, v);
            assertEquals("Style : " + names[v], text(R.id.drawModeText));
            Bitmap map = drawn();
            looks.add(tile(map, wall[0], wall[1]) + "/" + tile(map, floor[0], floor[1]));
            for (int id : CUSTOM_VIEWS)
                assertEquals(v == 6 ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(8, looks.size());
    }

    /**
     * Wall and empty colours come straight from their sliders. Both floor colours are set to
     * rgb(0, 200, 0) because i % 3 == 1 picks only the green sliders for 200. With both ends of
     * the floor blend equal, the noise-driven blend gives that exact colour, so the floor tile can
     * be compared exactly.
     */
    @Test
    public void customColourSlidersSetTheCustomMapColours() throws Exception {
        launchDebug();
        Bitmap debug = drawn();
        int[] wall = tiles(debug, WHITE).get(0), floor = tiles(debug, BLUE).get(0), empty = tiles(debug, BLACK).get(0);
        release(R.id.drawModeSlider, 6);
        release(R.id.customWallRedSlider, 200);
        release(R.id.customWallGreenSlider, 10);
        release(R.id.customWallBlueSlider, 30);
        release(R.id.customEmptyBlueSlider, 90);
        int[] floorSliders = {R.id.customFloor1RedSlider, R.id.customFloor1GreenSlider, R.id.customFloor1BlueSlider,
            R.id.customFloor2RedSlider, R.id.customFloor2GreenSlider, R.id.customFloor2BlueSlider};
        for (int i = 0; i < 6; i++) release(floorSliders[i], i % 3 == 1 ? 200 : 0);
        assertEquals("Wall Color Red (200)", text(R.id.customWallRedText));
        assertEquals("Floor Color 2 Blue (0)", text(R.id.customFloor2BlueText));
        Bitmap map = drawn();
        assertEquals(Color.rgb(200, 10, 30), tile(map, wall[0], wall[1]));
        assertEquals(Color.rgb(0, 0, 90), tile(map, empty[0], empty[1]));
        assertEquals(Color.rgb(0, 200, 0), tile(map, floor[0], floor[1]));
    }

    /**
     * Only one floor tile and one wall tile are compared. The preview bitmap is sampled at the
     * same px positions as the view, so this relies on the preview drawing tiles at the same
     * scale.
     */
    @Test
    public void previewSwitchShowsRenderedMap() throws Exception {
        launchDebug();
        ImageView full = activity.findViewById(R.id.fullMapView), full2 = activity.findViewById(R.id.fullMapView2);
        assertEquals(View.GONE, full.getVisibility());
        click(R.id.fullViewSwitch);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals(View.VISIBLE, full2.getVisibility());
        Bitmap map = drawn(), preview = ((BitmapDrawable) full.getDrawable()).getBitmap();
        for (int[] t : new int[][] {tiles(map, BLUE).get(0), tiles(map, WHITE).get(0)})
            assertEquals(tile(map, t[0], t[1]), tile(preview, t[0], t[1]));
        click(R.id.fullViewSwitch);
        assertEquals(View.GONE, full.getVisibility());
        assertEquals(View.GONE, full2.getVisibility());
    }

    /**
     * anchors(2) reads monsters and anchors(3) reads treasures from the save string. Each icon is
     * sampled at the centre of its 2x2 block, so hiding one kind must change only that kind's
     * sample. Pressing both switches again must restore the exact icon colours.
     */
    @Test
    public void hideSwitchesRemoveAndRestoreIcons() throws Exception {
        launchDebug();
        int[] monster = anchors(2).get(0), treasure = anchors(3).get(0);
        int skeleton = iconAt(drawn(), monster), chest = iconAt(drawn(), treasure);
        click(R.id.hideMonsterSwitch);
        assertNotEquals(skeleton, iconAt(drawn(), monster));
        assertEquals(chest, iconAt(drawn(), treasure));
        click(R.id.hideTreasureSwitch);
        assertNotEquals(chest, iconAt(drawn(), treasure));
        assertEquals(1, Globals.getMonsterDraw());
        click(R.id.hideMonsterSwitch);
        click(R.id.hideTreasureSwitch);
        assertEquals(skeleton, iconAt(drawn(), monster));
        assertEquals(chest, iconAt(drawn(), treasure));
    }

    TableLayout openChooser(int button) {
        click(button);
        return ShadowDialog.getLatestDialog().findViewById(R.id.table);
    }

    /**
     * Each chooser row holds its checkbox at child 0, the icon at child 1 and the name at child 2.
     */
    CheckBox box(TableLayout table, int row) {
        return (CheckBox) ((TableRow) table.getChildAt(row)).getChildAt(0);
    }

    void answer(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * num_mon is set to 8 so that several monsters are placed, giving both chosen icons a chance
     * to appear. The treasure chooser lists 20 rows and the monster chooser 23, and only row 0
     * starts ticked. Ticking rows 3 and 5 gives the selection string "35", so a row index maps to
     * the digit used as the icon's ID.
     */
    @Test
    public void iconDialogChoosesWhichIconsAreDrawn() throws Exception {
        pref("num_mon", 8);
        launchDebug();
        assertEquals(20, openChooser(R.id.treasureButton).getChildCount());
        answer(R.id.btn_no);

        TableLayout table = openChooser(R.id.monsterButton);
        assertEquals(23, table.getChildCount());
        TableRow spider = (TableRow) table.getChildAt(3);
        assertEquals("     Spider", ((TextView) spider.getChildAt(2)).getText().toString());
        assertTrue(((ImageView) spider.getChildAt(1)).getDrawable() != null);
        assertTrue(box(table, 0).isChecked());
        assertFalse(box(table, 1).isChecked());
        answer(R.id.btn_select_all);
        for (int i = 0; i < 23; i++) assertTrue(box(table, i).isChecked());
        answer(R.id.btn_clear_all);
        for (int i = 0; i < 23; i++) assertFalse(box(table, i).isChecked());
        box(table, 3).performClick();
        box(table, 5).performClick();
        answer(R.id.btn_yes);
        // Icons are told apart by the pixel at (7, 7) of each chosen icon bitmap, compared with
        // the centre sample of each drawn monster block.
        assertEquals("35", Globals.getSelectedMonsters());
        Set<Integer> chosen = new HashSet<>();
        chosen.add(Globals.getMonster2(activity, '3').getPixel(7, 7));
        chosen.add(Globals.getMonster2(activity, '5').getPixel(7, 7));
        Bitmap map = drawn();
        Set<Integer> shown = new HashSet<>();
        for (int[] m : anchors(2)) shown.add(iconAt(map, m));
        // The sets must match exactly: every drawn monster shows one of the two chosen icons, and
        // both of them appear at least once.
        assertEquals(chosen, shown);

        table = openChooser(R.id.monsterButton);
        box(table, 3).performClick();
        box(table, 7).performClick();
        answer(R.id.btn_no);
        // Cancelling with the no button discards the new ticks: the selection string stays "35",
        // and reopening the chooser shows the saved boxes rather than the ones changed before
        // cancelling.
        assertEquals("35", Globals.getSelectedMonsters());
        table = openChooser(R.id.monsterButton);
        assertTrue(box(table, 3).isChecked());
        assertFalse(box(table, 7).isChecked());

        answer(R.id.btn_clear_all);
        answer(R.id.btn_yes);
        // Confirming with nothing ticked stores "0", and every monster is then drawn with the icon
        // whose ID is '0'.
        assertEquals("0", Globals.getSelectedMonsters());
        int skeleton = Globals.getMonster2(activity, '0').getPixel(7, 7);
        map = drawn();
        for (int[] m : anchors(2)) assertEquals(skeleton, iconAt(map, m));
    }
}

/*
 * Drives the activity through the Remember Map and Recall Map dialogs, the Save Image button, and
 * a back press followed by a fresh launch. It then checks what lands in the app's files, in
 * external storage, in a chosen document and on the rebuilt screen. Helpers read the newest dialog
 * and press its buttons. Background work is either held in a PausedExecutorService until runAll,
 * or waited out by polling for a toast. Each test reads the current map back through save().
 */
package com.brilavan.fantasymapmaker_dungeons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13: remember and recall a map, save the picture, settings kept across launches. */
public class SaveTest extends AppHarness {

    /**
     * The file where the saved map is expected; the tests only check whether it exists.
     */
    File mapFile() {
        return new File(activity.getFilesDir(), "map.txt");
    }

    /**
     * Clicks a button of the newest dialog, then idles so that whatever the click posted has run
     * before the test looks.
     */
    void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Lets a background task finish and show its toast. */
    void awaitToast() throws Exception {
        // Polls at most 500 times, 10 ms apart, so it gives up after about five seconds; it stops
        // as soon as any toast text exists.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void rememberMapWritesTheMapOnlyWhenSaved() throws Exception {
        launchDebug();
        click(R.id.buttonSK1);
        assertEquals("Remember Map", title());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mapFile().exists());
        // Background tasks now wait in this executor, so the save started by the positive answer
        // stays pending until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(R.id.buttonSK1);
        answer(DialogInterface.BUTTON_POSITIVE);
        click(R.id.buttonSK2); // refused until the save has run
        // The newest dialog is still the Remember Map one, so pressing recall opened no dialog of
        // its own while the save was pending.
        assertEquals("Remember Map", title());
        background.runAll();
        awaitToast();
        assertEquals("Saved Map to Memory", ShadowToast.getTextOfLatestToast());
        assertEquals(save(), Globals.loadMap(activity));
    }

    @Test
    public void recallMapBringsBackTheSavedMapAndItsSize() throws Exception {
        launchDebug();
        click(R.id.buttonSK2);
        // With nothing saved in this fresh launch, recall shows a different dialog instead of
        // loading.
        assertEquals("No Map in Memory", title());

        click(R.id.editModeSwitch);
        tool(6);
        tap(1, 1);
        click(R.id.editModeSwitch);
        // This state, changed by tool 6, is the one saved; tool 7 then changes the map again, so
        // recalling has something to undo.
        String edited = save();
        click(R.id.buttonSK1);
        answer(DialogInterface.BUTTON_POSITIVE);
        awaitToast();
        click(R.id.editModeSwitch);
        tool(7);
        tap(1, 1);
        click(R.id.editModeSwitch);
        assertNotEquals(edited, save());

        click(R.id.buttonSK2);
        assertEquals("Recall Map", title());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(edited, save());

        // Written straight to storage without the dialog; its first line "3,2" gives a map 3 tiles
        // wide and 2 high, as the layout checks below confirm.
        String small = "3,2\n0,0,2|0,1,2|1,0,0|1,1,0|2,0,-1|2,1,-1\nm|1,0\nt\n";
        Globals.saveMap(activity, small);
        click(R.id.buttonSK2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(small, save());
        assertEquals(px(3), dungeonView.getLayoutParams().width);
        assertEquals(px(2), dungeonView.getLayoutParams().height);
        Bitmap map = drawn();
        // The full-map preview must also be rebuilt at the new width, and its tile at column 0,
        // row 1 must match the main view.
        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.fullMapView)).getDrawable()).getBitmap();
        assertEquals(px(3), preview.getWidth());
        assertEquals(tile(map, 0, 1), tile(preview, 0, 1));
    }

    /** Presses Save Image and answers the storage permission request. */
    void saveImageWithPermission(boolean grant) {
        press("Save Image");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Consumes the started permission screen, so the next read of started activities sees only
        // what the app starts afterwards.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        // Granting on the application as well makes any later permission check agree with the
        // result passed in below.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void saveImageAsksPermissionThenWritesChosenDocumentAsJpeg() throws Exception {
        launchDebug();
        saveImageWithPermission(false);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        saveImageWithPermission(true);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("image/jpeg", picker.intent.getType());
        assertEquals("Dungeon.jpg", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        Bitmap map = drawn();
        File chosen = new File(activity.getCacheDir(), "chosen.jpg");
        // Answers the picker as if the user had chosen a file in the cache folder, sending its
        // file URI back to the activity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        byte[] file = java.nio.file.Files.readAllBytes(chosen.toPath());
        // Bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the picture was written as JPEG;
        // its width must match the drawn map.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {file[0], file[1]});
        assertEquals(map.getWidth(), BitmapFactory.decodeByteArray(file, 0, file.length).getWidth());
    }

    @Test
    public void saveImageWithoutPickerWritesNumberedPngs() throws Exception {
        launchDebug();
        // With activity checking on, starting an activity that nothing resolves fails, so the
        // document picker cannot open and the app writes into its own folder in external storage
        // instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "FMM - Dungeons");
        // Each press finds the earlier files already present and takes the next free name, adding
        // (1) and then (2).
        for (String name : new String[] {"1234.png", "1234(1).png", "1234(2).png"}) {
            press("Save Image");
            assertEquals("Saved \"" + name + "\" in folder \"FMM - Dungeons\"", ShadowToast.getTextOfLatestToast());
            byte[] file = java.nio.file.Files.readAllBytes(new File(dir, name).toPath());
            Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
            assertEquals(dungeonView.getWidth(), png.getWidth());
        }
    }

    @Test
    public void backKeepsSettingsAndTheNextLaunchRebuildsTheSameDungeon() throws Exception {
        launch();
        // A normal launch; this seed and this save text are the values the next launch must
        // reproduce.
        long seed = Globals.getDungeonSeed();
        String dungeon = save();
        release(R.id.drawModeSlider, 6);
        release(R.id.gridModeSlider, 2);
        release(R.id.customWallGreenSlider, 123);
        click(R.id.hideTreasureSwitch);
        Globals.getMonsters().get(4).select(true);
        Globals.setSelectedToPics();
        activity.onBackPressed();
        // Back must finish the activity; the controller then runs pause, stop and destroy before
        // the simulated new process starts.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        newProcess();
        launch();
        // The same seed gives the same dungeon, and each slider, switch and monster choice changed
        // above returns as it was left, while the untouched switch stays off.
        assertEquals(seed, Globals.getDungeonSeed());
        assertEquals(dungeon, save());
        assertEquals(6, ((SeekBar) activity.findViewById(R.id.drawModeSlider)).getProgress());
        assertEquals("Style : Custom", ((TextView) activity.findViewById(R.id.drawModeText)).getText().toString());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.gridModeSlider)).getProgress());
        assertEquals(123, ((SeekBar) activity.findViewById(R.id.customWallGreenSlider)).getProgress());
        assertTrue(((Switch) activity.findViewById(R.id.hideTreasureSwitch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.hideMonsterSwitch)).isChecked());
        assertEquals("04", Globals.getSelectedMonsters());
        assertTrue(Globals.getMonsters().get(4).isSelected());

        // Turned twice while building: the build left behind is cancelled, the last one runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Recreating twice while the executor holds every build leaves the first new activity's
        // build behind; its view must never report ready, while the latest one does.
        controller.recreate();
        View left = dungeonViewOf(controller.get());
        controller.recreate();
        background.runAll();
        idle();
        assertFalse((Boolean) call(left, "isReady"));
        assertTrue((Boolean) call(dungeonViewOf(controller.get()), "isReady"));
    }
}

/*
 * Runs the dungeon screen. onCreate builds a DungeonView whose BuildMapTask creates a Dungeon and
 * calls generate2 step by step on a background thread until it reports done, and only then marks
 * the view ready. onCreate also wires the sliders, switches and tool spinner, which push grid,
 * style, custom colours, monster and treasure display and edit tools into the view and, for most
 * of them, into Globals. Touches on the view either edit tiles in edit mode or set walk points on
 * a long press. onDraw renders each frame to the screen and to an off-screen bitmap, which the
 * preview and image export read. Map text is saved with Globals.saveMap on a background task and
 * recalled with Globals.loadMap, the savingMapData flag keeps a recall from starting during a
 * save, and Back and onDestroy stop generation through endTask.
 */
package com.brilavan.fantasymapmaker_dungeons;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One DungeonView per activity: onCreate stores it in theDungeon and also captures it as the local
 * dm used by the listeners, so both names always refer to the same view.
 */
public class DungeonActivity extends AppCompatActivity {

    /**
     * Banner view looked up in onCreate; onResume, onPause and onDestroy each check it for null
     * before forwarding their lifecycle call.
     */
    private AdView theAd;
    /**
     * True from the Save press until SaveMapTask has written. onClickRecallMap refuses to load
     * during that time, so a load cannot overlap a save.
     */
    private boolean savingMapData;
    /**
     * Every click handler, dialog and task reaches the map only through this view, so each of them
     * needs onCreate to have assigned it first.
     */
    private DungeonView theDungeon;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before any Globals getter below is read (dungeon size, zoom, style, grid, colours,
        // monster and treasure flags), and before setContentView, so the controls are initialised
        // from the values it loads.
        Globals.loadUserData(this);
        setContentView(R.layout.activity_dungeon);

        theAd = (AdView) findViewById(R.id.banner_AdView2);
        Globals.initAds(theAd);

        // Called with false here, while endTask calls it with true when generation must halt; it
        // runs before the DungeonView below is built, and building that view starts a new
        // BuildMapTask at once.
        Globals.stopThreads(false);

        //Set up Dungeon View
        final LinearLayout ll_main = (LinearLayout) findViewById(R.id.ll_main2);
        // The constructor calls init, which allocates the export bitmap and starts generation
        // immediately, so the map begins building before the rest of onCreate has finished.
        final DungeonView dm = new DungeonView(this);
        // The size in pixels is tiles times zoom, passed through pixelsToDP and truncated to int.
        // For example 50 by 20 tiles at zoom 8 gives pixelsToDP(400) by pixelsToDP(160); init
        // allocates its bitmap with the same formula, so view and bitmap match.
        dm.setLayoutParams(new LinearLayout.LayoutParams((int) Globals.pixelsToDP(this, Globals.getDungeonWidth() * Globals.zoom()), (int) Globals.pixelsToDP(this, Globals.getDungeonHeight() * Globals.zoom())));
        ll_main.addView(dm);
        theDungeon = dm;
        // Set explicitly so a new activity never starts with recall blocked by an earlier save.
        savingMapData = false;

        //Scroll Bar for Grid Mode
        final SeekBar drawModeSlider = (SeekBar) findViewById(R.id.gridModeSlider);
        final TextView drawTypeText = (TextView) findViewById(R.id.gridModeText);
        // Progress 0, 1 and 2 pick the label text and any other value leaves the label as it was.
        // The label follows every change, including setProgress from code, but the grid mode
        // itself is only applied when the finger lifts.
        drawModeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                switch (progress) {
                    case 0:
                        drawTypeText.setText("No Grid");
                        break;
                    case 1:
                        drawTypeText.setText("Black Grid");
                        break;
                    case 2:
                        drawTypeText.setText("White Grid");
                        break;
                }
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // Lifting the finger pushes the value three ways: into the Dungeon through the view, a
            // redraw request, and Globals, which onCreate reads back into this slider on the next
            // start.
            public void onStopTrackingTouch(SeekBar s) {
                int v = s.getProgress();
                dm.setGridMode(v);
                dm.postInvalidate();
                Globals.setGridDraw(v);
            }
        });

        //Full Map Preview Button
        final ImageView fullMapView = (ImageView) findViewById(R.id.fullMapView);
        final ImageView fullMapView2 = (ImageView) findViewById(R.id.fullMapView2);
        final Switch fullMapSwitch = (Switch) findViewById(R.id.fullViewSwitch);
        // The preview shows the view's off-screen bitmap, which onDraw fills on every frame, so it
        // shows the last rendered state. Recall replaces that bitmap object, so the recall code
        // sets this image again.
        fullMapView.setImageBitmap(theDungeon.getBitmap());
        // Both preview images share one switch: on shows them, off removes them from layout with
        // GONE.
        fullMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    fullMapView.setVisibility(View.GONE);
                    fullMapView2.setVisibility(View.GONE);
                } else {
                    fullMapView.setVisibility(View.VISIBLE);
                    fullMapView2.setVisibility(View.VISIBLE);
                }
            }
        });
        // setChecked(false) on a switch that is already off does not fire the listener, so the two
        // images are also hidden directly.
        fullMapSwitch.setChecked(false);
        fullMapView.setVisibility(View.GONE);
        fullMapView2.setVisibility(View.GONE);

        //Custom Style Scroll Bars
        final SeekBar customEmptyRedSlider = (SeekBar) findViewById(R.id.customEmptyRedSlider);
        final SeekBar customEmptyGreenSlider = (SeekBar) findViewById(R.id.customEmptyGreenSlider);
        final SeekBar customEmptyBlueSlider = (SeekBar) findViewById(R.id.customEmptyBlueSlider);

        final TextView customEmptyRedText = (TextView) findViewById(R.id.customEmptyRedText);
        final TextView customEmptyGreenText = (TextView) findViewById(R.id.customEmptyGreenText);
        final TextView customEmptyBlueText = (TextView) findViewById(R.id.customEmptyBlueText);
        
        final SeekBar customWallRedSlider = (SeekBar) findViewById(R.id.customWallRedSlider);
        final SeekBar customWallGreenSlider = (SeekBar) findViewById(R.id.customWallGreenSlider);
        final SeekBar customWallBlueSlider = (SeekBar) findViewById(R.id.customWallBlueSlider);

        final TextView customWallRedText = (TextView) findViewById(R.id.customWallRedText);
        final TextView customWallGreenText = (TextView) findViewById(R.id.customWallGreenText);
        final TextView customWallBlueText = (TextView) findViewById(R.id.customWallBlueText);
        
        final SeekBar customFloor1RedSlider = (SeekBar) findViewById(R.id.customFloor1RedSlider);
        final SeekBar customFloor1GreenSlider = (SeekBar) findViewById(R.id.customFloor1GreenSlider);
        final SeekBar customFloor1BlueSlider = (SeekBar) findViewById(R.id.customFloor1BlueSlider);

        final TextView customFloor1RedText = (TextView) findViewById(R.id.customFloor1RedText);
        final TextView customFloor1GreenText = (TextView) findViewById(R.id.customFloor1GreenText);
        final TextView customFloor1BlueText = (TextView) findViewById(R.id.customFloor1BlueText);
        
        final SeekBar customFloor2RedSlider = (SeekBar) findViewById(R.id.customFloor2RedSlider);
        final SeekBar customFloor2GreenSlider = (SeekBar) findViewById(R.id.customFloor2GreenSlider);
        final SeekBar customFloor2BlueSlider = (SeekBar) findViewById(R.id.customFloor2BlueSlider);

        final TextView customFloor2RedText = (TextView) findViewById(R.id.customFloor2RedText);
        final TextView customFloor2GreenText = (TextView) findViewById(R.id.customFloor2GreenText);
        final TextView customFloor2BlueText = (TextView) findViewById(R.id.customFloor2BlueText);

        // Each of the twelve colour listeners below works the same way: the label follows every
        // progress change, and when the finger lifts the colour is rebuilt from all three sliders
        // of its group, so moving red keeps the current green and blue.
        customEmptyRedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customEmptyRedText.setText("Empty Color Red (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example red 200, green 30, blue 10 gives Color.rgb(200, 30, 10), an opaque
                // colour stored in Globals; the redraw then reads it when rendering the custom
                // style.
                Globals.setCustomEmptyColor(Color.rgb(customEmptyRedSlider.getProgress(), customEmptyGreenSlider.getProgress(), customEmptyBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customEmptyGreenSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customEmptyGreenText.setText("Empty Color Green (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomEmptyColor(Color.rgb(customEmptyRedSlider.getProgress(), customEmptyGreenSlider.getProgress(), customEmptyBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customEmptyBlueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customEmptyBlueText.setText("Empty Color Blue (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomEmptyColor(Color.rgb(customEmptyRedSlider.getProgress(), customEmptyGreenSlider.getProgress(), customEmptyBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        // Wall group: same pattern as the empty colour, committing Globals.setCustomWallColor from
        // its three sliders.
        customWallRedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customWallRedText.setText("Wall Color Red (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomWallColor(Color.rgb(customWallRedSlider.getProgress(), customWallGreenSlider.getProgress(), customWallBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customWallGreenSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customWallGreenText.setText("Wall Color Green (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomWallColor(Color.rgb(customWallRedSlider.getProgress(), customWallGreenSlider.getProgress(), customWallBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customWallBlueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customWallBlueText.setText("Wall Color Blue (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomWallColor(Color.rgb(customWallRedSlider.getProgress(), customWallGreenSlider.getProgress(), customWallBlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        // Floor 1 group: commits Globals.setCustomColor1 from its three sliders when any one of
        // them is released.
        customFloor1RedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor1RedText.setText("Floor Color 1 Red (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor1(Color.rgb(customFloor1RedSlider.getProgress(), customFloor1GreenSlider.getProgress(), customFloor1BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customFloor1GreenSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor1GreenText.setText("Floor Color 1 Green (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor1(Color.rgb(customFloor1RedSlider.getProgress(), customFloor1GreenSlider.getProgress(), customFloor1BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customFloor1BlueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor1BlueText.setText("Floor Color 1 Blue (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor1(Color.rgb(customFloor1RedSlider.getProgress(), customFloor1GreenSlider.getProgress(), customFloor1BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        // Floor 2 group: commits Globals.setCustomColor2 from its three sliders when any one of
        // them is released.
        customFloor2RedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor2RedText.setText("Floor Color 2 Red (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor2(Color.rgb(customFloor2RedSlider.getProgress(), customFloor2GreenSlider.getProgress(), customFloor2BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customFloor2GreenSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor2GreenText.setText("Floor Color 2 Green (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor2(Color.rgb(customFloor2RedSlider.getProgress(), customFloor2GreenSlider.getProgress(), customFloor2BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        customFloor2BlueSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                customFloor2BlueText.setText("Floor Color 2 Blue (" + i + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Globals.setCustomColor2(Color.rgb(customFloor2RedSlider.getProgress(), customFloor2GreenSlider.getProgress(), customFloor2BlueSlider.getProgress()));
                dm.postInvalidate();
            }
        });

        // Palette images that frame the custom colour sliders; they appear and disappear together
        // with those sliders.
        final ImageView paletteEndImg = (ImageView) findViewById(R.id.paletteEnd);
        final ImageView paletteBeginImg = (ImageView) findViewById(R.id.paletteBegin);

        //Scroll Bar for Style Mode
        final SeekBar styleModeSlider = (SeekBar) findViewById(R.id.drawModeSlider);
        final TextView styleTypeText = (TextView) findViewById(R.id.drawModeText);
        // Progress 0 to 6 name the styles, 6 being Custom; any other value shows the Debug label.
        // As with the grid slider, only the label follows each change.
        styleModeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                switch (progress) {
                    case 0:
                        styleTypeText.setText("Style : Ruins");
                        break;
                    case 1:
                        styleTypeText.setText("Style : Forest");
                        break;
                    case 2:
                        styleTypeText.setText("Style : Glacier");
                        break;
                    case 3:
                        styleTypeText.setText("Style : Magma");
                        break;
                    case 4:
                        styleTypeText.setText("Style : Void");
                        break;
                    case 5:
                        styleTypeText.setText("Style : Parchment");
                        break;
                    case 6:
                        styleTypeText.setText("Style : Custom");
                        break;
                    default:
                        styleTypeText.setText("Style : Debug");
                        break;
                }
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // When the finger lifts, every custom colour slider, label and both palette images
            // become visible only for style 6; then the style goes to the view, a redraw is
            // requested and Globals keeps it for the next start.
            public void onStopTrackingTouch(SeekBar s) {
                int v = s.getProgress();
                customEmptyRedSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customEmptyGreenSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customEmptyBlueSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customEmptyRedText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customEmptyGreenText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customEmptyBlueText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customWallRedSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customWallGreenSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customWallBlueSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customWallRedText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customWallGreenText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customWallBlueText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customFloor1RedSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor1GreenSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor1BlueSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customFloor1RedText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor1GreenText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor1BlueText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customFloor2RedSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor2GreenSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor2BlueSlider.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                customFloor2RedText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor2GreenText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                customFloor2BlueText.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                paletteEndImg.setVisibility(v == 6 ? View.VISIBLE : View.GONE);
                paletteBeginImg.setVisibility(v == 6 ? View.VISIBLE : View.GONE);

                dm.setStyle(v);
                dm.postInvalidate();
                Globals.setStyleDraw(v);
            }
        });

        //Set up Custom Color Sliders
        customEmptyRedSlider.setProgress(Color.red(Globals.getCustomEmptyColor()));
        customEmptyGreenSlider.setProgress(Color.green(Globals.getCustomEmptyColor()));
        customEmptyBlueSlider.setProgress(Color.blue(Globals.getCustomEmptyColor()));

        customWallRedSlider.setProgress(Color.red(Globals.getCustomWallColor()));
        customWallGreenSlider.setProgress(Color.green(Globals.getCustomWallColor()));
        customWallBlueSlider.setProgress(Color.blue(Globals.getCustomWallColor()));

        customFloor1RedSlider.setProgress(Color.red(Globals.getCustomColor1()));
        customFloor1GreenSlider.setProgress(Color.green(Globals.getCustomColor1()));
        customFloor1BlueSlider.setProgress(Color.blue(Globals.getCustomColor1()));

        customFloor2RedSlider.setProgress(Color.red(Globals.getCustomColor2()));
        customFloor2GreenSlider.setProgress(Color.green(Globals.getCustomColor2()));
        customFloor2BlueSlider.setProgress(Color.blue(Globals.getCustomColor2()));

        // Labels are also set directly, because setProgress fires no callback when the value
        // equals the slider's current one, for example a channel of 0 on a slider already at 0.
        customEmptyRedText.setText("Empty Color Red (" + customEmptyRedSlider.getProgress() + ")");
        customEmptyGreenText.setText("Empty Color Green (" + customEmptyGreenSlider.getProgress() + ")");
        customEmptyBlueText.setText("Empty Color Blue (" + customEmptyBlueSlider.getProgress() + ")");

        customWallRedText.setText("Wall Color Red (" + customWallRedSlider.getProgress() + ")");
        customWallGreenText.setText("Wall Color Green (" + customWallGreenSlider.getProgress() + ")");
        customWallBlueText.setText("Wall Color Blue (" + customWallBlueSlider.getProgress() + ")");

        customFloor1RedText.setText("Floor Color 1 Red (" + customFloor1RedSlider.getProgress() + ")");
        customFloor1GreenText.setText("Floor Color 1 Green (" + customFloor1GreenSlider.getProgress() + ")");
        customFloor1BlueText.setText("Floor Color 1 Blue (" + customFloor1BlueSlider.getProgress() + ")");

        customFloor2RedText.setText("Floor Color 2 Red (" + customFloor2RedSlider.getProgress() + ")");
        customFloor2GreenText.setText("Floor Color 2 Green (" + customFloor2GreenSlider.getProgress() + ")");
        customFloor2BlueText.setText("Floor Color 2 Blue (" + customFloor2BlueSlider.getProgress() + ")");

        //Set up Draw Style Slider
        styleModeSlider.setProgress(Globals.getStyleDraw());

        //Set up Draw Grid Slider
        drawModeSlider.setProgress(Globals.getGridDraw());

        //Set up Monster and Treasure Switches
        final Switch hideMonsterSwitch = (Switch) findViewById(R.id.hideMonsterSwitch);
        final Switch hideTreasureSwitch = (Switch) findViewById(R.id.hideTreasureSwitch);

        // The switches are set from Globals before their listeners are attached, so this first
        // setChecked does not call into the view or write Globals.
        hideMonsterSwitch.setChecked(Globals.getMonsterDraw() == 1);
        hideTreasureSwitch.setChecked(Globals.getTreasureDraw() == 1);

        // Checked maps to 1 and unchecked to 0, written to both the view and Globals, then the
        // view redraws. The treasure switch below does the same with the treasure setters.
        hideMonsterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    theDungeon.setMonsterStyle(1);
                    Globals.setMonsterDraw(1);
                } else {
                    theDungeon.setMonsterStyle(0);
                    Globals.setMonsterDraw(0);
                }
                theDungeon.postInvalidate();
            }
        });

        hideTreasureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    theDungeon.setTreasureStyle(1);
                    Globals.setTreasureDraw(1);
                } else {
                    theDungeon.setTreasureStyle(0);
                    Globals.setTreasureDraw(0);
                }
                theDungeon.postInvalidate();
            }
        });

        //Custom sliders are only visible for the custom style
        customEmptyRedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customEmptyGreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customEmptyBlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customEmptyRedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customEmptyGreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customEmptyBlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customWallRedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customWallGreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customWallBlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customWallRedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customWallGreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customWallBlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customFloor1RedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor1GreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor1BlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customFloor1RedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor1GreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor1BlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customFloor2RedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor2GreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor2BlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        customFloor2RedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor2GreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        customFloor2BlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        paletteEndImg.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
        paletteBeginImg.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

        //Edit mode
        final Button saveRecall1 = (Button) findViewById(R.id.buttonSK1);
        final Button saveRecall2 = (Button) findViewById(R.id.buttonSK2);
        final Button monButton = (Button) findViewById(R.id.monsterButton);
        final Button treButton = (Button) findViewById(R.id.treasureButton);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.sv_main2);
        final TextView optionsText = (TextView) findViewById(R.id.textView);
        final HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.sv_main_h);

        //Setup Brush Size Slider
        final TextView brushSizeText = (TextView) findViewById(R.id.brushSizeText);
        final SeekBar brushSizeSlider = (SeekBar) findViewById(R.id.brushSizeSlider);
        // Brush controls only make sense in edit mode, so they start hidden and the edit switch
        // shows them.
        brushSizeSlider.setVisibility(View.GONE);
        brushSizeText.setVisibility(View.GONE);
        brushSizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress 0 is Small, 1 Medium and any other value Large. Unlike the style and
                // grid sliders, the size is pushed to the view on every change, not when the
                // finger lifts.
                brushSizeText.setText("Brush Size : " + (progress == 0 ? "Small" : (progress == 1 ? "Medium" : "Large")));
                theDungeon.setBrushSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // init already set the view's brushSize to 0, so view and slider start at the same size.
        brushSizeSlider.setProgress(0);

        final Spinner editModeBar = (Spinner) findViewById(R.id.editModeKindSpinner);
        // imgs and txt are parallel arrays: index i of each describes the same tool, and that
        // index is exactly the editModeKind the view receives, so reordering one array means
        // reordering the other and the branches in DungeonView's touch listener.
        Integer[] imgs = {R.drawable.tool_eraser, R.drawable.tool_wall, R.drawable.tool_floor, R.drawable.tool_eraser_paint, R.drawable.tool_wall_paint, R.drawable.tool_floor_paint, R.drawable.tool_add_monster, R.drawable.tool_del_monster, R.drawable.tool_add_treasure, R.drawable.tool_del_treasure};
        String[] txt = {"Eraser", "Draw Wall", "Draw Floor", "Paint Empty", "Paint Wall", "Paint Floor", "Add Monsters", "Delete Monsters", "Add Treasure", "Delete Treasure"};
        MazeToolAdapter mta = new MazeToolAdapter(this, txt, imgs);
        editModeBar.setAdapter(mta);
        // The tool spinner is shown only in edit mode.
        editModeBar.setVisibility(View.GONE);
        editModeBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //0 : Eraser
                //1 : Draw Wall
                //2 : Draw Floor
                //3 : Paint Empty
                //4 : Paint Wall
                //5 : Paint Floor
                //6 : Add Monsters
                //7 : Remove Monsters
                //8 : Add Treasure
                //9 : Remove Treasure
                theDungeon.setEditModeKind(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Index 1 is Draw Wall in both arrays, so the spinner opens on that tool.
        editModeBar.setSelection(1);

        //Edit mode switch
        final Switch editModeSwitch = (Switch) findViewById(R.id.editModeSwitch);

        // Turns edit mode on or off. The view is told first, and turning it on also clears the
        // walk points inside setEditMode.
        final CompoundButton.OnCheckedChangeListener thisListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                theDungeon.setEditMode(isChecked);

                // Entering edit mode hides every drawing option, the save and recall buttons and
                // the preview, and shows the tool spinner and brush controls.
                if (isChecked) {
                    customEmptyRedSlider.setVisibility(View.GONE);
                    customEmptyGreenSlider.setVisibility(View.GONE);
                    customEmptyBlueSlider.setVisibility(View.GONE);

                    customEmptyRedText.setVisibility(View.GONE);
                    customEmptyGreenText.setVisibility(View.GONE);
                    customEmptyBlueText.setVisibility(View.GONE);

                    customWallRedSlider.setVisibility(View.GONE);
                    customWallGreenSlider.setVisibility(View.GONE);
                    customWallBlueSlider.setVisibility(View.GONE);

                    customWallRedText.setVisibility(View.GONE);
                    customWallGreenText.setVisibility(View.GONE);
                    customWallBlueText.setVisibility(View.GONE);

                    customFloor1RedSlider.setVisibility(View.GONE);
                    customFloor1GreenSlider.setVisibility(View.GONE);
                    customFloor1BlueSlider.setVisibility(View.GONE);

                    customFloor1RedText.setVisibility(View.GONE);
                    customFloor1GreenText.setVisibility(View.GONE);
                    customFloor1BlueText.setVisibility(View.GONE);

                    customFloor2RedSlider.setVisibility(View.GONE);
                    customFloor2GreenSlider.setVisibility(View.GONE);
                    customFloor2BlueSlider.setVisibility(View.GONE);

                    customFloor2RedText.setVisibility(View.GONE);
                    customFloor2GreenText.setVisibility(View.GONE);
                    customFloor2BlueText.setVisibility(View.GONE);

                    paletteEndImg.setVisibility(View.GONE);
                    paletteBeginImg.setVisibility(View.GONE);

                    styleModeSlider.setVisibility(View.GONE);
                    styleTypeText.setVisibility(View.GONE);

                    drawModeSlider.setVisibility(View.GONE);
                    drawTypeText.setVisibility(View.GONE);

                    hideMonsterSwitch.setVisibility(View.GONE);
                    monButton.setVisibility(View.GONE);

                    hideTreasureSwitch.setVisibility(View.GONE);
                    treButton.setVisibility(View.GONE);

                    saveRecall1.setVisibility(View.GONE);
                    saveRecall2.setVisibility(View.GONE);

                    fullMapView.setVisibility(View.GONE);
                    fullMapSwitch.setVisibility(View.GONE);
                    fullMapView2.setVisibility(View.GONE);
                    // Also unchecks the preview switch so that leaving edit mode does not bring
                    // the preview back already switched on.
                    fullMapSwitch.setChecked(false);

                    editModeBar.setVisibility(View.VISIBLE);

                    brushSizeSlider.setVisibility(View.VISIBLE);
                    brushSizeText.setVisibility(View.VISIBLE);

                    optionsText.setText("You're in Edit Mode!");
                    // A touch listener that returns true consumes each touch on the scroll view
                    // itself, so it stops scrolling while the finger draws; the DungeonView inside
                    // still gets its own touches first.
                    scrollView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    hsv.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                } else {
                    // Leaving edit mode brings back the custom controls only for style 6, read
                    // from the slider at this moment rather than from Globals.
                    customEmptyRedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customEmptyGreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customEmptyBlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customEmptyRedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customEmptyGreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customEmptyBlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customWallRedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customWallGreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customWallBlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customWallRedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customWallGreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customWallBlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customFloor1RedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor1GreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor1BlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customFloor1RedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor1GreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor1BlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customFloor2RedSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor2GreenSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor2BlueSlider.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    customFloor2RedText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor2GreenText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    customFloor2BlueText.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    paletteEndImg.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);
                    paletteBeginImg.setVisibility(styleModeSlider.getProgress() == 6 ? View.VISIBLE : View.GONE);

                    styleModeSlider.setVisibility(View.VISIBLE);
                    styleTypeText.setVisibility(View.VISIBLE);
                    drawModeSlider.setVisibility(View.VISIBLE);
                    drawTypeText.setVisibility(View.VISIBLE);
                    hideMonsterSwitch.setVisibility(View.VISIBLE);
                    monButton.setVisibility(View.VISIBLE);
                    hideTreasureSwitch.setVisibility(View.VISIBLE);
                    treButton.setVisibility(View.VISIBLE);

                    saveRecall1.setVisibility(View.VISIBLE);
                    saveRecall2.setVisibility(View.VISIBLE);

                    // A null listener gives touch handling back to the scroll views, so panning
                    // the map works again.
                    scrollView.setOnTouchListener(null);
                    hsv.setOnTouchListener(null);
                    optionsText.setText("Draw Options");
                    editModeBar.setVisibility(View.GONE);
                    brushSizeSlider.setVisibility(View.GONE);
                    brushSizeText.setVisibility(View.GONE);

                    // The preview switch returns but both images stay hidden, because the switch
                    // was unchecked on entering edit mode.
                    fullMapView.setVisibility(View.GONE);
                    fullMapSwitch.setVisibility(View.VISIBLE);
                    fullMapView2.setVisibility(View.GONE);

                }
            }
        };

        // The view starts with inEditMode false and the edit-only controls were hidden above,
        // which is the off state of this listener.
        editModeSwitch.setOnCheckedChangeListener(thisListener);

    }

    /**
     * Asks before overwriting the stored map. Save flags the save as pending and hands the view's
     * save text to SaveMapTask, with the activity as the context for its toasts.
     */
    public void onClickRememberMap(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Remember Map");
        alertDialog.setMessage("Save this map to memory? You can only have 1 map saved in memory.");
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        final AppCompatActivity activity = this;
        alertDialog.setPositiveButton(
                "Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Set on the UI thread before the task starts, so a recall pressed right
                        // after Save is already refused.
                        savingMapData = true;
                        new SaveMapTask().setContext(activity).execute();
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Calls Globals.saveMap off the UI thread and reports the outcome with a toast. The result
     * travels through the success field, written in doInBackground and read in onPostExecute; the
     * returned 1L is not read.
     */
    private class SaveMapTask extends AsyncTask<Integer, Integer, Long> {
        private Context context;
        private boolean success;

        protected Long doInBackground(Integer... urls) {
            // savingMapData is set at the Save press and cleared in onPostExecute, both on the UI
            // thread. The recall button checks it.
            success = Globals.saveMap(context, theDungeon.getSave());
            return 1L;
        }

        /**
         * Returns this so the caller can chain execute on the same expression.
         */
        public SaveMapTask setContext(Context context) {
            this.context = context;
            return this;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Clears the pending flag first so recall works again whether the save succeeded or not.
         */
        protected void onPostExecute(final Long result) {
            savingMapData = false;
            if(success) {
                Toast.makeText(context, "Saved Map to Memory", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Error in Saving Map", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses the stored map text, resizes the view, loads the map into it and points the preview
     * at the new bitmap, doing the same steps as the Load button in onClickRecallMap but inside
     * doInBackground.
     */
    private class LoadMapTask extends AsyncTask<Integer, Integer, Long> {
        private Context context;
        private String loaded;

        protected Long doInBackground(Integer... urls) {
            //First line holds "width,height"
            String firstLine = Globals.split(loaded, '\n').get(0);
            // Width and height are in tiles. For example, "40,30" at zoom 7 gives layout params
            // of pixelsToDP(280) by pixelsToDP(210).
            int width = Integer.parseInt(Globals.split(firstLine, ',').get(0));
            int height = Integer.parseInt(Globals.split(firstLine, ',').get(1));
            theDungeon.setLayoutParams(new LinearLayout.LayoutParams((int) Globals.pixelsToDP(((AppCompatActivity) context), Globals.zoom() * width), (int) Globals.pixelsToDP(((AppCompatActivity) context), Globals.zoom() * height)));
            theDungeon.load(loaded, width, height);
            ((ImageView) findViewById(R.id.fullMapView)).setImageBitmap(theDungeon.getBitmap());

            return 1L;
        }

        /**
         * Both setters return this so context and text can be set in one chained expression before
         * execute.
         */
        public LoadMapTask setContext(Context context) {
            this.context = context;
            return this;
        }

        public LoadMapTask setLoaded(String loaded) {
            this.loaded = loaded;
            return this;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(final Long result) {

        }
    }

    /**
     * Does nothing while generation is still running or a save is pending. Walk points are cleared
     * before the dialogs appear, so they are gone even if the user then cancels.
     */
    public void onClickRecallMap(View v) {
        if(!theDungeon.ready || savingMapData) {
            return;
        }
        theDungeon.clearWalkPoints();
        // A null result is treated as no map in memory and gets its own dialog that only offers
        // OK.
        final String loaded = Globals.loadMap(this);

        if(loaded == null) {
            AlertDialog.Builder noMapDialog = new AlertDialog.Builder(this);
            noMapDialog.setTitle("No Map in Memory");
            noMapDialog.setMessage("There is no map in memory.");
            noMapDialog.setCancelable(false);

            noMapDialog.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            noMapDialog.show();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Recall Map");
        alertDialog.setMessage("Load in your saved map?");
        alertDialog.setCancelable(true);
        alertDialog.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AppCompatActivity activity = this;

        alertDialog.setPositiveButton(
                "Load",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //First line holds "width,height"
                        String firstLine = Globals.split(loaded, '\n').get(0);
                        int width = Integer.parseInt(Globals.split(firstLine, ',').get(0));
                        int height = Integer.parseInt(Globals.split(firstLine, ',').get(1));
                        theDungeon.setLayoutParams(new LinearLayout.LayoutParams((int) Globals.pixelsToDP(activity, Globals.zoom() * width), (int) Globals.pixelsToDP(activity, Globals.zoom() * height)));
                        // load replaces the view's bitmap with one sized to the new tile counts,
                        // so the preview has to be pointed at the new object afterwards or it
                        // keeps showing the old one.
                        theDungeon.load(loaded, width, height);
                        ((ImageView) findViewById(R.id.fullMapView)).setImageBitmap(theDungeon.getBitmap());
                        dialog.cancel();
                    }
                });

        alertDialog.show();
    }

    /**
     * Opens the selection dialog for monsters; the boolean picks monsters (true) or treasures
     * (false).
     */
    public void onClickSelectMonsters(View v) {
        CustomDialogClass cdd = new CustomDialogClass(this, true);
        cdd.show();
    }

    public void onClickSelectTreasures(View v) {
        CustomDialogClass cdd = new CustomDialogClass(this, false);
        cdd.show();
    }

    /**
     * Dialog that lists every entry of Globals.getMonsters() or Globals.getTreasures() as a row of
     * checkbox, icon and name. Ticking a box calls select on its entry at once; Yes calls
     * Globals.setSelectedToPics and reorders the map's random picks, while No calls
     * Globals.setPicsToSelection.
     */
    private class CustomDialogClass extends Dialog implements
            View.OnClickListener {

        /**
         * The activity passed in, used as the context for every row view the dialog creates.
         */
        public Activity c;
        public Dialog d;
        public Button yes, no;
        private TextView title;

        private boolean isMonster;

        private TableLayout table;

        public Button clear, select;


        public CustomDialogClass(Activity a, boolean isMonster) {
            super(a);
            this.c = a;
            this.isMonster = isMonster;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to be called before setContentView, otherwise Android
            // throws when the feature is requested after the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.custom_dialog);
            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);

            title = (TextView) findViewById(R.id.txt_dia);
            table = (TableLayout) findViewById(R.id.table);


            clear = (Button) findViewById(R.id.btn_clear_all);
            select = (Button) findViewById(R.id.btn_select_all);

            // Clear all walks the same list in the same order the rows were added, so row i always
            // belongs to entry i. Setting a checkbox also fires its listener, which calls select
            // again with the same value.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMonster) {
                        int i = 0;
                        for (final MTIndex m : Globals.getMonsters()) {
                            m.select(false);
                            final TableRow tr = (TableRow) table.getChildAt(i);
                            final CheckBox cb = (CheckBox) tr.getChildAt(0);
                            cb.setChecked(false);
                            i++;
                        }
                    } else {
                        int i = 0;
                        for (final MTIndex m : Globals.getTreasures()) {
                            m.select(false);
                            final TableRow tr = (TableRow) table.getChildAt(i);
                            final CheckBox cb = (CheckBox) tr.getChildAt(0);
                            cb.setChecked(false);
                            i++;
                        }
                    }
                }
            });

            // Select all mirrors clear all with true; it too depends on the table holding exactly
            // one row per entry, in list order.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMonster) {
                        int i = 0;
                        for (final MTIndex m : Globals.getMonsters()) {
                            m.select(true);
                            final TableRow tr = (TableRow) table.getChildAt(i);
                            final CheckBox cb = (CheckBox) tr.getChildAt(0);
                            cb.setChecked(true);
                            i++;
                        }
                    } else {
                        int i = 0;
                        for (final MTIndex m : Globals.getTreasures()) {
                            m.select(true);
                            final TableRow tr = (TableRow) table.getChildAt(i);
                            final CheckBox cb = (CheckBox) tr.getChildAt(0);
                            cb.setChecked(true);
                            i++;
                        }
                    }
                }
            });

            // Starts from an empty table so each row index lines up with its entry's index in the
            // list.
            table.removeAllViews();
            // One LayoutParams with 1-pixel margins is shared by the checkbox, icon and name cells
            // of every row.
            TableRow.LayoutParams lp = new TableRow.LayoutParams();
            lp.setMargins(1, 1, 1, 1);

            if (isMonster) {

                title.setText("Select Monsters");

                for (final MTIndex m : Globals.getMonsters()) {
                    TableRow tr = new TableRow(c);
                    CheckBox cb1 = new CheckBox(c);

                    // The box is checked before its listener is attached, so showing the current
                    // selection does not call select.
                    if (m.isSelected()) cb1.setChecked(true);
                    else cb1.setChecked(false);

                    cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            m.select(isChecked);
                        }
                    });

                    tr.addView(cb1, lp);

                    ImageView img = new ImageView(c);
                    img.setImageResource(m.getResource());
                    tr.addView(img, lp);

                    TextView txt = new TextView(c);
                    txt.setTextColor(Color.WHITE);
                    // The leading spaces put a gap between the icon and the name.
                    txt.setText("     " + m.getName());
                    tr.addView(txt, lp);

                    table.addView(tr);
                }
            } else {

                title.setText("Select Treasures");

                for (final MTIndex m : Globals.getTreasures()) {
                    TableRow tr = new TableRow(c);
                    CheckBox cb1 = new CheckBox(c);

                    if (m.isSelected()) cb1.setChecked(true);
                    else cb1.setChecked(false);

                    cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            m.select(isChecked);
                        }
                    });

                    tr.addView(cb1, lp);

                    ImageView img = new ImageView(c);
                    img.setImageResource(m.getResource());
                    tr.addView(img, lp);

                    TextView txt = new TextView(c);
                    txt.setTextColor(Color.WHITE);
                    txt.setText("     " + m.getName());
                    tr.addView(txt, lp);

                    table.addView(tr);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Yes applies the checked entries and reshuffles the map's placement orders before
            // redrawing. No calls Globals.setPicsToSelection, and the checkbox listeners have
            // already called select on each change.
            switch (v.getId()) {
                case R.id.btn_yes:
                    Globals.setSelectedToPics();
                    theDungeon.makeRandomOrders();
                    theDungeon.postInvalidate();
                    this.cancel();
                    break;
                case R.id.btn_no:
                    Globals.setPicsToSelection();
                    this.cancel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks for a file name. With action 0 the box starts as the seed plus ".png" and Save passes
     * the text to doSaveImage; with any other action the box holds the seed alone and Save only
     * closes the dialog.
     */
    private void openEntryStringDialog(int action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Save as");

        final EditText input = new EditText(this);
        // For example seed 12345 with action 0 starts the box at "12345.png".
        input.setText("" + Globals.getDungeonSeed() + (action == 0 ? ".png" : ""));
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        final int toDo = action;

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = input.getText().toString();
                if (toDo == 0) {
                    doSaveImage(s);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Keeps only characters found in allowed (space, dot, hyphen, underscore, digits, ASCII
     * letters, dollar and parentheses), in their original order, then trims the result. It returns
     * null when nothing is left or the name starts with a dot, and otherwise appends ext unless
     * the name already ends with it, ignoring case.
     */
    private String fixForFile(String s, String ext) {
        String allowed = " .-_0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM$()";
        String fix = "";
        for (int i = 0; i < s.length(); i++) {
            // allowed has no repeated characters, so each input character is appended at most
            // once. For example "My/Cave?" with ".png" becomes "MyCave" and then "MyCave.png",
            // while "map.PNG" stays as it is.
            for (int j = 0; j < allowed.length(); j++) {
                if (s.charAt(i) == allowed.charAt(j)) {
                    fix += allowed.charAt(j);
                }
            }
        }
        String trimmed = fix.trim();
        if (trimmed.length() < 1) {
            return null;
        } else {
            // A leading dot would make the file hidden or have an empty base name, so ".png" alone
            // returns null.
            if (trimmed.charAt(0) == '.') {
                return null;
            } else {
                if (!trimmed.toLowerCase().endsWith(ext.toLowerCase())) {
                    return trimmed + ext;
                }
                return trimmed;
            }
        }
    }

    /**
     * Handles request 11, started by doSaveImage's document picker. A cancelled picker gives a
     * result other than RESULT_OK and nothing is written; otherwise the current bitmap is written
     * as JPEG at quality 100 to the chosen document.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11 && resultCode == RESULT_OK) {
            try {
                // The picker chooses the name itself; the title suggested was "Dungeon.jpg", not
                // the name passed to doSaveImage.
                Uri uri = data.getData();
                OutputStream output = this.getContentResolver().openOutputStream(uri);
                Bitmap bitmap = theDungeon.getBitmap();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.flush();
                output.close();
                Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                // An IOException from opening, writing or closing the stream is shown as a toast
                // rather than thrown.
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doSaveImage(String filename) {
        // Without write permission it only asks, under request code 23, and returns;
        // onRequestPermissionsResult acts on code 0 alone, so this path needs another press after
        // a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
            return;
        }
        try {
            // ACTION_CREATE_DOCUMENT lets the user pick where the JPEG goes; onActivityResult does
            // the writing once request 11 returns.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TITLE, "Dungeon.jpg");

            // startActivityForResult throws ActivityNotFoundException when no app handles the
            // intent, which lands in the catch and falls through to the folder save below.
            startActivityForResult(intent, 11);
            return;
        } catch (Exception e) {
            // No document picker available, fall back to the external storage folder
        }
        // The folder save writes PNG, so every ".jpg" in the name becomes ".png": for example
        // "12345.jpg" becomes "12345.png".
        doSaveImage2(filename.replace(".jpg", ".png"));
    }

    private void doSaveImage2(String filename) {
        // Saves under a fixed folder at the root of external storage; mkdir creates only that last
        // folder level.
        String dirPath = Environment.getExternalStorageDirectory() + "/FMM - Dungeons/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The cleaned name always ends in ".png" in some letter case, so it always contains a dot
        // and the lastIndexOf below never returns -1.
        String filenameFixed = fixForFile(filename, ".png");
        if (filenameFixed != null) {
            try {
                Bitmap bitmap = theDungeon.getBitmap();

                File f;
                String nameTemp = filenameFixed;
                int number = 1;
                // Collision names are always built from the base name, never from the previous
                // try. For example if "cave.png" and "cave(1).png" exist, the file becomes
                // "cave(2).png"; a name typed as "cave.PNG" gets "cave(1).png" with a lower-case
                // extension.
                while ((f = new File(dirPath + nameTemp)).exists()) {
                    nameTemp = filenameFixed.substring(0, filenameFixed.lastIndexOf('.')) + "(" + number + ").png";
                    number++;
                }
                // The stream below creates the file anyway; createNewFile only touches it first.
                // Any exception from here to the close is reported as a toast with its message.
                f.createNewFile();
                FileOutputStream ostream = new FileOutputStream(dirPath + nameTemp);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.close();
                Toast.makeText(this, "Saved \"" + nameTemp + "\" in folder \"FMM - Dungeons\"", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please enter a valid file name", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignored until generation has finished. Without permission it asks under code 0, which
     * onRequestPermissionsResult turns back into the same save once granted; the default name is
     * the seed plus ".jpg".
     */
    public void onClickSaveImage(View v) {
        if (!theDungeon.isReady()) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }
        doSaveImage("" + Globals.getDungeonSeed() + ".jpg");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 0, the one onClickSaveImage uses, resumes a save; any other code, including
        // doSaveImage's 23, does nothing here.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSaveImage("" + Globals.getDungeonSeed() + ".jpg");
                }
            }
        }
    }

    /**
     * The ad resumes after the activity does and, in onPause, pauses before it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (theAd != null) {
            theAd.resume();
        }
    }

    @Override
    public void onPause() {
        if (theAd != null) {
            theAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad is released before generation is stopped and before the superclass tears the
        // activity down.
        if (theAd != null) {
            theAd.destroy();
        }
        // Back has already ended generation; a rotation or the system has not.
        if (!isFinishing()) {
            theDungeon.endTask();
        }
        super.onDestroy();
    }

    /**
     * Saves user settings, clears walk points and stops generation before the activity finishes,
     * so onDestroy later finds isFinishing true and does not stop it a second time.
     */
    @Override
    public void onBackPressed() {
        Globals.saveUserData(this);
        theDungeon.clearWalkPoints();
        theDungeon.endTask();
        super.onBackPressed();
    }

    /**
     * Removes both walk points and redraws so any drawn path disappears.
     */
    public void onClickClearWalkPoints(View v) {
        theDungeon.clearWalkPoints();
        theDungeon.postInvalidate();
    }

    /**
     * Pathfinds only when the Dungeon reports valid walk points; otherwise it shows a dialog
     * explaining how to set them with a long click.
     */
    public void onClickPathfind(View v) {
        if (theDungeon.canPathfind()) {
            theDungeon.pathfind();
        } else {
            AlertDialog.Builder noMapDialog = new AlertDialog.Builder(this);
            noMapDialog.setTitle("Pathfind Walk Points");
            noMapDialog.setMessage("Builds a path between your two set walk points. To add a walk point, long click a tile in the Dungeon.");
            noMapDialog.setCancelable(false);

            noMapDialog.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            noMapDialog.show();
        }
    }

    /**
     * Image view that wraps a Dungeon. init starts BuildMapTask, which assigns dungeon on a
     * background thread, so the methods that call dungeon need that assignment to have happened;
     * until ready, onDraw shows only a wait message and edit touches are swallowed.
     */
    private class DungeonView extends AppCompatImageView {

        private Dungeon dungeon;
        /**
         * Running generation task; endTask cancels it and sets it to null.
         */
        private BuildMapTask workTask;

        /**
         * ready is written on the background thread at the end of generation and read on the UI
         * thread by touches, onDraw and the activity's click handlers.
         */
        private boolean ready, inEditMode;
        private int editModeKind;
        private int brushSize;

        /**
         * Off-screen copy of the map: onDraw renders into it through saveCanvas, and it is what
         * the preview and the image export read. load replaces both objects.
         */
        private Bitmap saveBitmap;
        private Canvas saveCanvas;
        private Paint tempPaintCan;

        /**
         * clickTimer is -1 until the first ACTION_DOWN outside edit mode; the touch start is kept
         * in view pixels taken from the event.
         */
        private long clickTimer;
        private int touchStartX, touchStartY;

        public DungeonView(Context context) {
            super(context);
            init();
        }

        public DungeonView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public DungeonView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Values 0, 1 and 2 come from the brush slider; only the draw tools (eraser, wall, floor)
         * pass it to the Dungeon, while the paint and monster or treasure tools ignore it.
         */
        public void setBrushSize(final int brushSize) {
            this.brushSize = brushSize;
        }

        public void pathfind() {
            dungeon.pathfind();
        }

        public boolean canPathfind() {
            return dungeon.hasValidTouchPoints();
        }

        public void clearWalkPoints() {
            dungeon.resetTouchPoints();
        }

        public boolean isReady() {
            return ready;
        }

        public void setEditModeKind(final int editModeKind) {
            this.editModeKind = editModeKind;
        }

        /**
         * Entering edit mode clears the walk points; leaving it only tells the Dungeon. Either way
         * a redraw is requested.
         */
        public void setEditMode(final boolean editMode) {
            inEditMode = editMode;
            dungeon.setEditMode(inEditMode);
            if (inEditMode) {
                dungeon.resetTouchPoints();
            }
            postInvalidate();
        }

        public void setGridMode(final int gridType) {
            dungeon.setGridMode(gridType);
        }

        public void setStyle(int style) {
            dungeon.setStyle(style);
        }

        /**
         * Shared by all three constructors, so any way the view is built it gets the touch
         * listener, a bitmap sized from Globals and a running generation task.
         */
        public void init() {
            clickTimer = -1L;

            inEditMode = false;
            brushSize = 0;
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In edit mode every event is consumed, even before the map is ready, so no
                    // scroll or click gets through while drawing.
                    if (inEditMode) {
                        if (!ready) return true;
                        // The tool is applied on each DOWN and on every MOVE sample, so a drag
                        // applies it at each reported point along the finger's path.
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Asks the parent and grandparent not to intercept, so the containers
                            // above the view do not take the drag over as a scroll.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            getParent().getParent().requestDisallowInterceptTouchEvent(true);

                            // Converts the touch position to tile coordinates with integer
                            // division by the zoom. For example, if dpToPixels gives 100 and zoom
                            // is 7, the tile is 14. Every pixel inside one tile maps to the same
                            // tile.
                            int tapX = ((int) Globals.dpToPixels((AppCompatActivity) getContext(), event.getX())) / Globals.zoom();
                            int tapY = ((int) Globals.dpToPixels((AppCompatActivity) getContext(), event.getY())) / Globals.zoom();

                            // Branch values match the spinner indexes in onCreate: 0 to 2 draw
                            // with the brush size, 3 to 5 paint, 6 and 7 add and remove monsters,
                            // 8 and 9 add and remove treasure. A refused add shows a toast on
                            // every sample that is refused.
                            if (editModeKind == 0) {
                                dungeon.drawEmpty(tapX, tapY, brushSize);
                            } else if (editModeKind == 1) {
                                dungeon.drawWall(tapX, tapY, brushSize);
                            } else if (editModeKind == 2) {
                                dungeon.drawFloor(tapX, tapY, brushSize);
                            } else if (editModeKind == 5) {
                                dungeon.paintFloor(tapX, tapY);
                            } else if (editModeKind == 4) {
                                dungeon.paintWall(tapX, tapY);
                            } else if (editModeKind == 3) {
                                dungeon.paintEmpty(tapX, tapY);
                            } else if (editModeKind == 6) {
                                if (!dungeon.addMonster(tapX, tapY))
                                    Toast.makeText(getContext(), "Cannot place more monsters.", Toast.LENGTH_LONG).show();
                            } else if (editModeKind == 7) {
                                dungeon.removeMonster(tapX, tapY);
                            } else if (editModeKind == 8) {
                                if (!dungeon.addTreasure(tapX, tapY))
                                    Toast.makeText(getContext(), "Cannot place more treasures.", Toast.LENGTH_LONG).show();
                            } else if (editModeKind == 9) {
                                dungeon.removeTreasure(tapX, tapY);
                            }
                            postInvalidate();
                        }
                        return true;
                    } else {
                        // Outside edit mode DOWN must return true, or the UP that completes the
                        // long press would not reach this listener.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchStartX = (int) event.getX();
                            touchStartY = (int) event.getY();
                            clickTimer = System.currentTimeMillis();
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            int endX = (int) event.getX();
                            int endY = (int) event.getY();
                            // For example down at (100, 100) and up at (110, 95) after 450 ms
                            // gives deltas 10 and 5, under 20, with 450 ms at least 300, so a walk
                            // point is tried; released after 200 ms it returns false instead.
                            int deltaX = Math.abs(endX - touchStartX);
                            int deltaY = Math.abs(endY - touchStartY);
                            // Long press without moving sets a walk point
                            if (deltaX < 20 && deltaY < 20 && System.currentTimeMillis() - clickTimer >= 300) {
                                int tapX = ((int) Globals.dpToPixels((AppCompatActivity) getContext(), endX)) / Globals.zoom();
                                int tapY = ((int) Globals.dpToPixels((AppCompatActivity) getContext(), endY)) / Globals.zoom();
                                // Only floor tiles accept a walk point; a long press elsewhere is
                                // still consumed but changes nothing.
                                if (dungeon.isFloor(tapX, tapY)) {
                                    dungeon.setTouchPoint(tapX, tapY);
                                    postInvalidate();
                                }
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
            });

            // Cleared before the task starts so nothing draws or edits a half-built Dungeon.
            ready = false;

            // Same size formula as the layout params in onCreate, tiles times zoom through
            // pixelsToDP, so the copy matches the view's size.
            saveBitmap = Bitmap.createBitmap((int) Globals.pixelsToDP((AppCompatActivity) getContext(), Globals.zoom() * Globals.getDungeonWidth()), (int) Globals.pixelsToDP((AppCompatActivity) getContext(), Globals.zoom() * Globals.getDungeonHeight()), Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(saveBitmap);
            tempPaintCan = new Paint();

            workTask = new BuildMapTask();
            workTask.execute();
        }

        /**
         * Called after the selection dialog's Yes so new picks take effect before its redraw.
         */
        public void makeRandomOrders() {
            dungeon.makeRandomOrders();
        }

        /**
         * Returns the current bitmap object; after load a different object is returned, so holders
         * must fetch it again.
         */
        public Bitmap getBitmap() {
            return saveBitmap;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Until ready, every frame is black with white "Please Wait" at size 40, drawn at x 10
            // and baseline y 50.
            if (!ready) {
                tempPaintCan.setColor(Color.WHITE);
                canvas.drawColor(Color.BLACK);
                tempPaintCan.setTextSize(40.0f);
                canvas.drawText("Please Wait", 10, 50, tempPaintCan);
                return;
            }

            // The toast appears on any frame where aStarFailed reports true.
            if (dungeon.aStarFailed()) {
                Toast.makeText(getContext(), "No Path Exists", Toast.LENGTH_LONG).show();
            }

            // Rendering to both canvases on every frame keeps the export bitmap in step with what
            // is on screen.
            dungeon.render(canvas, tempPaintCan);
            dungeon.render(saveCanvas, tempPaintCan);
        }

        /**
         * The text handed to Globals.saveMap; SaveMapTask calls this from its background thread.
         * The recall code expects its first line to be "width,height".
         */
        public String getSave() {
            return dungeon.getSaveData();
        }

        /**
         * The bitmap is sized from the loaded tile counts, not from Globals, so a map of another
         * size exports at its own size. For example 30 by 25 tiles at zoom 6 gives pixelsToDP(180)
         * by pixelsToDP(150).
         */
        public void load(final String data, final int tileWidth, final int tileHeight) {
            saveBitmap = Bitmap.createBitmap((int) Globals.pixelsToDP((AppCompatActivity) getContext(), Globals.zoom() * tileWidth), (int) Globals.pixelsToDP((AppCompatActivity) getContext(), Globals.zoom() * tileHeight), Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(saveBitmap);

            dungeon.load(data);
        }

        public void setMonsterStyle(final int style) {
            dungeon.setMonsterStyle(style);
        }

        public void setTreasureStyle(final int style) {
            dungeon.setTreasureStyle(style);
        }

        /**
         * Creates the Dungeon from the Globals size, then calls generate2 with steps 0, 1, 2 and
         * so on until it returns true. Each step publishes progress, which only redraws the wait
         * message, since onDraw draws the map only once ready.
         */
        private class BuildMapTask extends AsyncTask<Integer, Integer, Long> {
            protected Long doInBackground(Integer... urls) {
                dungeon = new Dungeon((AppCompatActivity) getContext(), Globals.getDungeonWidth(), Globals.getDungeonHeight(), DungeonView.this);

                boolean finished = false;
                int generateStep = 0;
                while (!finished) {
                    finished = dungeon.generate2(generateStep);
                    generateStep++;
                    publishProgress();
                    // Checked after each step, so cancellation takes effect between steps;
                    // returning 0 leaves ready false and the view stays on the wait message.
                    if (isCancelled()) {
                        return 0L;
                    }
                }

                // Set on the background thread once generation is complete; onPostExecute, which
                // runs only if the task was not cancelled, then redraws with the map.
                ready = true;
                return 1L;
            }

            protected void onProgressUpdate(Integer... progress) {
                postInvalidate();
            }

            protected void onPostExecute(final Long result) {
                postInvalidate();
            }
        }

        /**
         * Called from onBackPressed before the activity finishes, and from onDestroy when the
         * activity goes without finishing, so a half-built dungeon does not keep generating after
         * the screen is gone.
         */
        public void endTask() {
            // stopThreads(true) runs before the cancel. cancel(true) interrupts the worker thread,
            // and setting the field to null means a second call skips the task.
            Globals.stopThreads(true);
            if (workTask != null) {
                workTask.cancel(true);
                workTask = null;
            }
        }
    }
}

/*
 * Keeps the app's settings as static fields shared by every screen, fills them from the activity's
 * preferences in loadUserData and writes the same keys back in saveUserData. loadUserData must run
 * before the icon lookups, because building the icon lists reads the two selection strings. The
 * selection strings and the icons' selected flags are kept in step by setPicsToSelection and
 * setSelectedToPics. It also stores map text in a single file in the app's files directory and
 * offers small math, color and screen-unit helpers.
 */
package com.brilavan.fantasymapmaker_dungeons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Globals {
	private static int circleChance, maxDoors;
	private static long dungeonSeed;	
	private static boolean overlapRooms, decorateRooms, endThreads;
	private static int minRoomWidth, maxRoomWidth, minRoomHeight, maxRoomHeight, dungeonWidth, dungeonHeight, numRooms;
	private static int monsterDraw, treasureDraw, gridDraw, styleDraw, numMonsters, numTreasures; //monster draw toggle
	private static int customColor1, customColor2, customWallColor, customEmptyColor;
	/**
	 * Each character is an MTIndex id, so "0B" means the icons with ids '0' and 'B'; a character
	 * with no matching id is ignored when flags are set.
	 */
	private static String selectedTreasures, selectedMonsters; //characters to draw
	/**
	 * Both lists stay null until buildBitmapIcons runs, and they are then built once and shared,
	 * so the getters below return null before that.
	 */
	private static ArrayList<MTIndex> treasurePics, monsterPics;
	
	public static void setCustomWallColor(int color) { customWallColor = color; }
	public static void setCustomColor1(int color) { customColor1 = color; }
	public static void setCustomColor2(int color) { customColor2 = color; }
	public static void setCustomEmptyColor(int color) { customEmptyColor = color; }
	public static int getCustomEmptyColor() { return customEmptyColor; }
	public static int getCustomWallColor() { return customWallColor; }
	public static int getCustomColor1() { return customColor1; }
	public static int getCustomColor2() { return customColor2; }
	
	public static String getSelectedTreasures() { return selectedTreasures; }
	public static String getSelectedMonsters() { return selectedMonsters; }
	public static void setSelectedTreasures(String s) { selectedTreasures = s; }
	public static void setSelectedMonsters(String s) { selectedMonsters = s; }
	
	public static void setMonsterDraw(int m) { monsterDraw = m; }
	public static void setTreasureDraw(int m) { treasureDraw = m; }
	public static void setGridDraw(int m) { gridDraw = m; }
	public static void setStyleDraw(int m) { styleDraw = m; }
	
	public static int getMonsterDraw() { return monsterDraw; }
	public static int getTreasureDraw() { return treasureDraw; }
	public static int getGridDraw() { return gridDraw; }
	public static int getStyleDraw() { return styleDraw; }
	
	public static int getNumMonsters() { return numMonsters; }
	public static int getNumTreasures() { return numTreasures; }
	public static void setNumMonsters(int m) { numMonsters = m; }
	public static void setNumTreasures(int m) { numTreasures = m; }
	
	public static int getCircleChance() { return circleChance; }
	public static void setCircleChance(int cc) { circleChance = cc; }
	
	public static int getMaxDoors() { return maxDoors; }
	public static void setMaxDoors(int m) { maxDoors = m; }
	
	public static boolean stopThreads() { return endThreads; }
	public static void stopThreads(boolean x) { endThreads = x; }

	static public void setMinRoomWidth(int w) { minRoomWidth = w; }
	static public void setMaxRoomWidth(int w) { maxRoomWidth = w; }
	static public void setMinRoomHeight(int h) { minRoomHeight = h; }
	static public void setMaxRoomHeight(int h) { maxRoomHeight = h; }
	static public void setDungeonWidth(int w) { dungeonWidth = w; }
	static public void setDungeonHeight(int h) { dungeonHeight = h; }
	static public void setNumRooms(int r) { numRooms = r; }
	static public void setDungeonSeed(long s) { dungeonSeed = s; }

	static public int getMinRoomWidth() { return minRoomWidth; }
	static public int getMaxRoomWidth() { return maxRoomWidth; }
	static public int getMinRoomHeight() { return minRoomHeight; }
	static public int getMaxRoomHeight() { return maxRoomHeight; }
	static public int getDungeonWidth() { return dungeonWidth; }
	static public int getDungeonHeight() { return dungeonHeight; }
	static public int getNumRooms() { return numRooms; }
	static public long getDungeonSeed() { return dungeonSeed; }
	
	static public void setOverlapRooms(boolean b) { overlapRooms = b; }
	static public boolean hasOverlapRooms() { return overlapRooms; }
	
	static public boolean decorateRooms() { return decorateRooms; }
	static public void decorateRooms(boolean b) { decorateRooms = b; }
	
    /**
     * MTIndex sizes every icon at zoom()*2, which is 14, passed through pixelsToDP.
     */
    public static int zoom() { return 7; }

	/**
	 * The input bitmap is recycled before returning, unless createBitmap hands back bm itself (an
	 * immutable bitmap already at the new size), so callers must use only the result.
	 * Example: 100x50 to 14x14 scales by 0.14 horizontally and 0.28 vertically.
	 */
	static public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth(), height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width, scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		if (resizedBitmap != bm) bm.recycle();
		return resizedBitmap;
	}

	public static ArrayList<MTIndex> getMonsters() { return monsterPics; }
	public static ArrayList<MTIndex> getTreasures() { return treasurePics; }
    
    /**
     * With isFile false this is the files directory itself; with true it is the path of map.txt
     * inside it.
     */
    private static String getCustomFilepath(Context context, boolean isFile) { return context.getFilesDir().getAbsolutePath() + ((isFile) ? "/map.txt" : ""); }
    
	/**
	 * Writes the whole of data over any earlier map, since FileOutputStream without append
	 * truncates, and reports any exception as false after printing it.
	 */
	public static boolean saveMap(Context context, String data) {
		try {
			File dir = new File(Globals.getCustomFilepath(context, false));
			if(!dir.exists()) { dir.mkdirs(); }
			File mapFile = new File(Globals.getCustomFilepath(context, true));
			if(!mapFile.exists()) { mapFile.createNewFile(); }
			try (FileOutputStream outputStream = new FileOutputStream(mapFile)) {
				// getBytes uses the platform default charset, the same one the InputStreamReader
				// in loadMap decodes with.
				outputStream.write(data.getBytes());
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Splits on c without a regex. Example: "a,b,c" gives ["a", "b", "c"], "a,,b" keeps the
	 * empty piece as ["a", "", "b"], and "a," ends with one as ["a", ""]. An empty string gives an
	 * empty list; a one-character string other than c gives a list with that string.
	 */
	public static ArrayList<String> split(String string, char c) {
		ArrayList<String> arrayList = new ArrayList<>();
		int lastTocut = 0;
		for (int i = 0; i < string.length(); i++) {
			// A piece ends at each separator or at the last character; when the last character is
			// not c, the rest of the string from lastTocut is added and the loop stops.
			if (string.charAt(i) == c || i == string.length()-1) {
				if (string.charAt(i) != c) { arrayList.add(string.substring(lastTocut)); break; }
				arrayList.add(string.substring(lastTocut, i));
				lastTocut = i + 1;
				// A separator in the last position still owes the empty piece after it, which the
				// loop would never reach.
				if (i == string.length()-1) arrayList.add("");
			}
		}
		return arrayList;
	}

	/**
	 * Returns null when the file is missing or cannot be opened or read, and an empty string for
	 * an empty file.
	 */
	public static String loadMap(Context context) {
		File mapFile = new File(getCustomFilepath(context, true));
		if (!mapFile.exists()) { return null; } //look for saved map in app directory
		FileInputStream mapStream;
		try {
			mapStream = new FileInputStream(mapFile);
		} catch (Exception e) { return null; }
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(mapStream))) {
			StringBuilder builder = new StringBuilder();
			String currentLine;
			// readLine drops each line ending, so every line is rejoined with '\n'; "a\r\nb" comes
			// back as "a\nb\n", always ending in a newline.
			while((currentLine = reader.readLine()) != null) { builder.append(currentLine).append('\n'); }
			return builder.toString();
		} catch (Exception e) { return null; }
	}

	private static void buildBitmapIcons(Context c) {
		// The two lists are created together, so checking one is enough to know both exist.
		if (treasurePics != null) { return; } //already built
		// Builds 20 treasures with ids '0' to '9' and 'A' to 'J' and 23 monsters with ids '0' to
		// '9' and 'A' to 'M'; MTIndex casts c to AppCompatActivity, so c must be one.
		treasurePics = new ArrayList<>();
		monsterPics = new ArrayList<>();

		treasurePics.add(new MTIndex('0', "Treasure Chest", R.drawable.tre_chest, c));
		treasurePics.add(new MTIndex('1', "Barrel", R.drawable.tre_barrel, c));
		treasurePics.add(new MTIndex('2', "Crate", R.drawable.tre_crate, c));
		treasurePics.add(new MTIndex('3', "Vase", R.drawable.tre_vase, c));
		treasurePics.add(new MTIndex('4', "Key", R.drawable.tre_key, c));
		treasurePics.add(new MTIndex('5', "Silver", R.drawable.tre_silver, c));
		treasurePics.add(new MTIndex('6', "Gold", R.drawable.tre_gold, c));
		treasurePics.add(new MTIndex('7', "Crown", R.drawable.tre_crown, c));
		treasurePics.add(new MTIndex('8', "Grail", R.drawable.tre_grail, c));
		treasurePics.add(new MTIndex('9', "Magic Lamp", R.drawable.tre_lamp, c));

		treasurePics.add(new MTIndex('A', "Book", R.drawable.tre_book, c));
		treasurePics.add(new MTIndex('B', "Hourglass", R.drawable.tre_hourglass, c));
		treasurePics.add(new MTIndex('C', "Diamond", R.drawable.tre_diamond, c));
		treasurePics.add(new MTIndex('D', "Ruby", R.drawable.tre_ruby, c));
		treasurePics.add(new MTIndex('E', "Sapphire", R.drawable.tre_sapphire, c));
		treasurePics.add(new MTIndex('F', "Emerald", R.drawable.tre_emerald, c));
		treasurePics.add(new MTIndex('G', "Coffin", R.drawable.tre_coffin, c));
		treasurePics.add(new MTIndex('H', "Candy", R.drawable.tre_candy, c));
		treasurePics.add(new MTIndex('I', "Present", R.drawable.tre_present, c));
		treasurePics.add(new MTIndex('J', "Data Disk", R.drawable.tre_data, c));

		monsterPics.add(new MTIndex('0', "Skeleton", R.drawable.mon_skeleton, c));
		monsterPics.add(new MTIndex('1', "Goblin", R.drawable.mon_goblin, c));
		monsterPics.add(new MTIndex('2', "Lizard Man", R.drawable.mon_lizard, c));
		monsterPics.add(new MTIndex('3', "Spider", R.drawable.mon_spider, c));
		monsterPics.add(new MTIndex('4', "Wolf", R.drawable.mon_wolf, c));
		monsterPics.add(new MTIndex('5', "Knight", R.drawable.mon_knight, c));
		monsterPics.add(new MTIndex('6', "Wizard", R.drawable.mon_wizard, c));
		monsterPics.add(new MTIndex('7', "Demon", R.drawable.mon_demon, c));
		monsterPics.add(new MTIndex('8', "Evil Eye", R.drawable.mon_eye, c));
		monsterPics.add(new MTIndex('9', "Squid", R.drawable.mon_squid, c));

		monsterPics.add(new MTIndex('A', "Mimic", R.drawable.mon_mimic, c));
		monsterPics.add(new MTIndex('B', "Dragon", R.drawable.mon_dragon, c));
		monsterPics.add(new MTIndex('C', "Swamp Monster", R.drawable.mon_swamp, c));
		monsterPics.add(new MTIndex('D', "Fire Spirit", R.drawable.mon_fire, c));
		monsterPics.add(new MTIndex('E', "Ent", R.drawable.mon_ent, c));
		monsterPics.add(new MTIndex('F', "Rat", R.drawable.mon_rat, c));
		monsterPics.add(new MTIndex('G', "Hand", R.drawable.mon_hand, c));
		monsterPics.add(new MTIndex('H', "Zombie", R.drawable.mon_zombie, c));
		monsterPics.add(new MTIndex('I', "Vampire", R.drawable.mon_vampire, c));
		monsterPics.add(new MTIndex('J', "Ghost", R.drawable.mon_ghost, c));
		monsterPics.add(new MTIndex('K', "Pumpkin", R.drawable.mon_pumpkin, c));
		monsterPics.add(new MTIndex('L', "Robot", R.drawable.mon_robot, c));
		monsterPics.add(new MTIndex('M', "Alien", R.drawable.mon_alien, c));

		// Sorting orders each list by id character, and digits ('0' is 48) come before letters
		// ('A' is 65), so lookups and the order of rebuilt selection strings follow id order.
		Collections.sort(treasurePics);
		Collections.sort(monsterPics);

		// Needs selectedMonsters and selectedTreasures already set, or the loops there dereference
		// null.
		setPicsToSelection();
	}

	/**
	 * Clears every flag first so that icons missing from the strings end up unselected; a repeated
	 * character just selects the same icon again.
	 */
	public static void setPicsToSelection() {
		for (MTIndex m : monsterPics) { m.select(false); }
		for (MTIndex m : treasurePics) { m.select(false); }
		for (int i = 0; i < selectedMonsters.length(); i++) {
			char c = selectedMonsters.charAt(i);
			for (MTIndex m : monsterPics) {
				if (m.getID() == c) {
					m.select(true);
					break;
				}
			}
		}
		for (int i = 0; i < selectedTreasures.length(); i++) {
			char c = selectedTreasures.charAt(i);
			for (MTIndex m : treasurePics) {
				if (m.getID() == c) {
					m.select(true);
					break;
				}
			}
		}
	}

	/**
	 * Only the first icon with that id is flagged; used to keep the flags in step with the
	 * fallback selection below.
	 */
	private static void selectMonster(char id) {
		for (MTIndex m : monsterPics) {
			if (m.getID() == id) {
				m.select(true);
				break;
			}
		}
	}

	private static void selectTreasure(char id) {
		for (MTIndex m : treasurePics) {
			if (m.getID() == id) {
				m.select(true);
				break;
			}
		}
	}

	/**
	 * Rebuilds the strings from the flags in list order, so a stored "B0" becomes "0B" after a
	 * round trip.
	 */
	public static void setSelectedToPics() {
		selectedMonsters = "";
		selectedTreasures = "";
		for (MTIndex m : monsterPics) { if (m.isSelected()) { selectedMonsters += m.getID(); } }
		// An empty selection falls back to id '0', and the matching icon is flagged too so strings
		// and flags agree.
		if (selectedMonsters.length() < 1) {
			selectedMonsters = "0";
			selectMonster('0');
		} //set at least one selection
		for (MTIndex m : treasurePics) { if (m.isSelected()) { selectedTreasures += m.getID(); } }
		if (selectedTreasures.length() < 1) {
			selectedTreasures = "0";
			selectTreasure('0');
		} //set at least one selection
	}

	/**
	 * Builds the icons on first use, which needs the selection strings to be set; returns null
	 * when no treasure has id c.
	 */
	public static Bitmap getTreasure2(Context context,char c) {
		buildBitmapIcons(context);
		for (MTIndex m : treasurePics) { if (c == m.getID()) { return m.getImage(); } }
		return null;
	}

	public static Bitmap getMonster2(Context context, char c) {
		buildBitmapIcons(context);
		for (MTIndex m : monsterPics) { if (c == m.getID()) { return m.getImage(); } }
		return null;
	}

	/**
	 * c must be an AppCompatActivity. getPreferences is per activity, so load and save must be
	 * called from the same activity class. The keys must match saveUserData. Until a seed has been
	 * saved, each launch picks a new random one. The icons are built last, from the loaded
	 * selection.
	 */
	public static void loadUserData(Context c) {
		SharedPreferences preferences = ((AppCompatActivity) c).getPreferences(Context.MODE_PRIVATE);
		setDungeonWidth(preferences.getInt("map_width", 48));
		setDungeonHeight(preferences.getInt("map_height", 48));
		// The default is computed on every call even when a seed is stored; it is only used when
		// no "map_seed" key exists.
		setDungeonSeed(preferences.getLong("map_seed", Math.abs(new Random(System.currentTimeMillis()).nextLong()))); //map seed
		setNumRooms(preferences.getInt("num_rooms", 5));
		setMinRoomWidth(preferences.getInt("min_rw", 5));
		setMaxRoomWidth(preferences.getInt("max_rw", 10));
		setMinRoomHeight(preferences.getInt("min_rh", 5));
		setMaxRoomHeight(preferences.getInt("max_rh", 10));
		setOverlapRooms(preferences.getBoolean("overlap", false));
		setMaxDoors(preferences.getInt("max_doors", 3)); //max doors per room
		setCircleChance(preferences.getInt("cc", 100)); //round corner chance
		setNumMonsters(preferences.getInt("num_mon",5));
		setNumTreasures(preferences.getInt("num_tre",2));
		setMonsterDraw(preferences.getInt("mon_draw", 0));
		setTreasureDraw(preferences.getInt("tre_draw", 0));
		setStyleDraw(preferences.getInt("sty_draw", 0));
		setGridDraw(preferences.getInt("gri_draw", 1)); //on at first
		setCustomWallColor(preferences.getInt("custom_cw", Color.DKGRAY));
		setCustomEmptyColor(preferences.getInt("custom_ce", Color.BLACK));
		setCustomColor1(preferences.getInt("custom_c1", Color.rgb(155, 155, 155)));
		setCustomColor2(preferences.getInt("custom_c2", Color.WHITE));
		decorateRooms(preferences.getBoolean("decorate", true));
		setSelectedMonsters(preferences.getString("mon_sele", "0"));
		setSelectedTreasures(preferences.getString("tre_sele", "0"));
		buildBitmapIcons(c); //the icon dialogs list them before any icon is drawn
	}

	/**
	 * Straight-line distance, for example (0,0) to (3,4) gives 5.
	 */
	public static float dist(float x1, float y1, float x2, float y2) { return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)); }

	/**
	 * Grid distance summing both axis gaps, so (0,0) to (3,4) gives 7.
	 */
	public static int distMan(int x1, int y1, int x2, int y2) { return Math.abs(x1 - x2) + Math.abs(y1 - y2); }

	/**
	 * Keys and value types must match loadUserData or values load back as their defaults; apply
	 * queues the write and returns without a result.
	 */
	public static void saveUserData(Context c) {
		SharedPreferences preferences = ((AppCompatActivity) c).getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("map_seed", getDungeonSeed());
		editor.putInt("map_width", getDungeonWidth());
		editor.putInt("map_height", getDungeonHeight());
		editor.putInt("num_rooms", getNumRooms());
		editor.putInt("min_rw", getMinRoomWidth());
		editor.putInt("max_rw", getMaxRoomWidth());
		editor.putInt("min_rh", getMinRoomHeight());
		editor.putInt("max_rh", getMaxRoomHeight());
		editor.putBoolean("overlap", hasOverlapRooms());
		editor.putInt("max_doors", getMaxDoors());
		editor.putInt("cc", getCircleChance());
		editor.putInt("num_mon", getNumMonsters());
		editor.putInt("num_tre", getNumTreasures());
		editor.putInt("gri_draw", getGridDraw());
		editor.putInt("mon_draw", getMonsterDraw());
		editor.putInt("tre_draw", getTreasureDraw());
		editor.putInt("sty_draw", getStyleDraw());
		editor.putInt("custom_ce", getCustomEmptyColor());
		editor.putInt("custom_cw", getCustomWallColor());
		editor.putInt("custom_c1", getCustomColor1());
		editor.putInt("custom_c2", getCustomColor2());
		editor.putBoolean("decorate", decorateRooms());
		editor.putString("mon_sele", getSelectedMonsters());
		editor.putString("tre_sele", getSelectedTreasures());
		editor.apply();
	}

	/**
	 * Both ends are included: min 5 and max 10 call nextInt(6), giving 0 to 5, then add 5 for 5 to
	 * 10. max equal to min returns min, and max below min makes the bound zero or less, which
	 * nextInt rejects with IllegalArgumentException.
	 */
	public static int randomNumberInRange(Random random, int min,int max) { return random.nextInt((max - min) + 1) + min; }

	/**
	 * A null view is ignored; the request is built with no extra targeting.
	 */
	public static void initAds(AdView ad) {
		if (ad == null) { return; }
		AdRequest adRequest = new AdRequest.Builder().build();
		ad.loadAd(adRequest);
	}

	/**
	 * k of 0 gives a and k of 1 gives b; lerp(2, 10, 0.25) gives 4, and k outside 0 to 1
	 * extrapolates.
	 */
	static public float lerp(float a, float b, float k) { return (a + (b - a) * k); }
	
	/**
	 * Linear remap of x from one range to another: map(5, 0, 10, 0, 100) gives 50. Equal in_min
	 * and in_max divide by zero in float arithmetic, giving infinity or NaN rather than an
	 * exception.
	 */
	static public float map(float x, float in_min, float in_max, float out_min, float out_max) {
		return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * Blends hue, saturation and value separately, reusing hsv2 for the result. Hue is blended as
	 * a plain number, so 350 toward 10 at k 0.5 gives 180 rather than wrapping through 0, and
	 * HSVToColor(float[]) returns a fully opaque color whatever the input alphas.
	 */
	public static int lerpColor(int c1,int c2, float k) {
		float[] hsv1 = new float[3], hsv2 = new float[3];
		Color.colorToHSV(c1, hsv1);
		Color.colorToHSV(c2, hsv2);
		for (int i = 0; i < 3; i++) { hsv2[i] = Globals.lerp(hsv1[i], hsv2[i], k); }
		return Color.HSVToColor(hsv2);
	}

	/**
	 * Multiplies by the screen density and adds 0.5 so a later int cast rounds: at density 2, p of
	 * 14 gives 28.5, cast to 28.
	 */
	public static float pixelsToDP(AppCompatActivity c, int p) { return p * c.getResources().getDisplayMetrics().density + 0.5f; }

	/**
	 * Undoes the step above: at density 2, 28.5 gives (28.5 - 0.5) / 2 = 14.
	 */
	public static float dpToPixels(AppCompatActivity c,float dp) { return (dp - 0.5f) / c.getResources().getDisplayMetrics().density; }

	/**
	 * Does nothing for a null view or when the input method service is unavailable; the keyboard
	 * is hidden for the window the view is attached to.
	 */
	public static void hideSoftKeyboard(View view) {
		if (view == null) { return; }
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) { imm.hideSoftInputFromWindow(view.getWindowToken(), 0); }
	}
}

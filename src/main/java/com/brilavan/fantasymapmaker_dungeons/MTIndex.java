package com.brilavan.fantasymapmaker_dungeons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;

/**
 * Icon entry with a one-character id. Ordering uses only the id, by character code.
 */
public class MTIndex implements Comparable<MTIndex> {
	private int res;
	private char id;
	private String name;
	private Bitmap bm;
	private boolean selected;
	public MTIndex(char id,String name,int resource,Context c) {
		Bitmap b = BitmapFactory.decodeResource(c.getResources(), resource);
		// c must be an AppCompatActivity. The decoded full-size bitmap is recycled inside
		// getResizedBitmap unless it already has that size; only the square zoom()*2 bitmap is kept.
		bm = Globals.getResizedBitmap(b, (int)Globals.pixelsToDP((AppCompatActivity) c,Globals.zoom()*2),(int)Globals.pixelsToDP((AppCompatActivity) c,Globals.zoom()*2));
		this.name = name;
		res = resource;
		this.id = id;
		selected = false;
	}
	
	public int getResource() { return res; }
	public boolean isSelected() { return selected; }
	public void select(boolean s) { selected = s; }
	public char getID() { return id; }
	public Bitmap getImage() { return bm; }
	public String getName() { return name; }
	
	@Override
	public int compareTo(MTIndex another) {
		if (id < another.id) { return -1; }
		if (id > another.id) { return 1; }
		return 0;
	}
}

/*
 * Holds a tile-grid dungeon map, builds it from a seeded maze plus rooms, lets the user edit and
 * mark it up, and draws it onto a Canvas. Generation is a fixed series of passes over roomGrid,
 * run at once by generate or one per call by generate2. Each pass reads the cell codes the last
 * one left, so their order matters, and the passes that need randomness share one seeded Random.
 * Monsters and treasures are 2x2 markers kept as top-left anchors, placed by scoring or by hand
 * and saved with the grid as text. Two tapped floor cells feed an A* search on a background
 * thread, and render paints the path it finds.
 */
package com.brilavan.fantasymapmaker_dungeons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Random;

public class Dungeon {
    /**
     * View whose postInvalidate the pathfinding thread calls once a search ends, so the new path
     * or the failure gets drawn.
     */
    private AppCompatImageView imageViewHold;
    /**
     * Palette picked in getColor. Values 0 to 6 are shaded themes, and 6 takes its colours from
     * Globals; any other value gives one flat colour per cell type.
     */
    private int style = 0;
    /**
     * Cell codes stored in roomGrid. During generation FLOOR marks maze corridor and FLOOR2 marks
     * room interior, or later cells still to be joined. sectionOffEvenOdd briefly writes region
     * labels from 100 upward, which cannot clash with these codes.
     */
    final int EMPTY = -1;
    final int FLOOR = 0;
    final int DOOR = 1;
    final int WALL = 2;
    final int FLOOR2 = 3;
    final int TRAPDOOR = 4;

    /**
     * Direction codes from directionBetween, named from the first cell's side. EAST means the
     * second cell has the smaller x, WEST the larger x, NORTH the smaller y and SOUTH the larger
     * y. addCRoom uses them only as four case labels.
     */
    final int EAST = 0;
    final int WEST = 1;
    final int NORTH = 2;
    final int SOUTH = 3;
    private boolean stepping = false;
    private boolean stepRedo = false;
    /**
     * Start (slot 0) and goal (slot 1) cells for pathfinding, each stored as {x, y}; -1 in a
     * coordinate marks the slot as unset.
     */
    private int[][] touchPoints = new int[2][2];
    /**
     * One-based slot for the next setTouchPoint. It alternates 1, 2, 1, ..., so taps fill the
     * start, then the goal, then overwrite the start.
     */
    private int tpIndex = 1;
    /**
     * Cells of the last path found, ordered from goal back to start, or null. While it is
     * non-null, setTouchPoint and pathfind do nothing until resetTouchPoints clears it.
     */
    private ArrayList<int[]> pathFound;
    /**
     * Non-null from the start of a search until it finishes. The thread nulls it itself when aStar
     * returns, and resetTouchPoints drops the reference without stopping the thread.
     */
    private Thread pathfindingThread;
    /**
     * Set when a search runs out of reachable cells without meeting the goal; the aStarFailed()
     * getter clears it as it reports it.
     */
    private boolean aStarFailed;
    private boolean inEditMode;

    /**
     * One seeded generator shared by the generation passes, so a given seed with the same settings
     * replays the same draws and the same map. makeRandomOrders reseeds it.
     */
    private Random rand;
    /**
     * Fifty characters chosen by makeRandomOrders. Character i picks the bitmap drawn for monster
     * i, and randomTreasures does the same for treasure i.
     */
    private String randomMonsters;
    private String randomTreasures;

    private AppCompatActivity context;

    /**
     * A value of 0 shows that kind of marker; any other value hides it unless edit mode is on.
     */
    private int monsterStyle, treasureStyle;

    /**
     * Top-left anchors {x, y} of 2x2 markers, kept in placement order, which is also the order
     * used to pick each marker's character.
     */
    private ArrayList<int[]> monsters;
    private ArrayList<int[]> treasures;

    /**
     * Grid width and height in cells; load replaces them with the saved size.
     */
    private int dw, dh;
    /**
     * Cell codes indexed [x][y], with x in 0..dw-1 and y in 0..dh-1.
     */
    private int[][] roomGrid;
    /**
     * Cells covered by the markers that placeTreasures and placeMonsters set. addMonster and
     * addTreasure test overlap with wouldIntersect2x2 instead and leave this grid unchanged.
     */
    private boolean[][] occupied;

    /**
     * Copies the seed, marker, grid-line and palette settings from Globals, then fills the grid
     * with EMPTY; generation or load overwrites it later.
     */
    public Dungeon(AppCompatActivity context, int width, int height, AppCompatImageView imageViewHold) {

        this.imageViewHold = imageViewHold;
        resetTouchPoints();
        aStarFailed = false;
        inEditMode = false;
        this.context = context;
        // The generator and SKNoise receive the same seed value.
        rand = new Random(Globals.getDungeonSeed());
        SKNoise.sk_noise_set(Globals.getDungeonSeed());
        gridMode = Globals.getGridDraw();
        monsterStyle = Globals.getMonsterDraw();
        treasureStyle = Globals.getTreasureDraw();
        style = Globals.getStyleDraw();
        monsters = new ArrayList<int[]>();
        treasures = new ArrayList<int[]>();

        dw = width;
        dh = height;
        roomGrid = new int[dw][dh];
        occupied = new boolean[dw][dh];

        // Every cell starts as EMPTY (-1). The array default of 0 would read as FLOOR.
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                roomGrid[i][j] = EMPTY;
                occupied[i][j] = false;
            }
        }



    }
    /**
     * A touch point counts only when both coordinates are set and its cell is FLOOR or FLOOR2.
     * Coordinates past the grid are not checked here.
     */
    private boolean validTouchPoint(int index) {
        if (touchPoints[index][0] < 0) return false;
        if (touchPoints[index][1] < 0) return false;
        return (roomGrid[touchPoints[index][0]][touchPoints[index][1]] == FLOOR || roomGrid[touchPoints[index][0]][touchPoints[index][1]] == FLOOR2);

    }
    /**
     * True when both slots hold floor cells. aStar checks this on every iteration, so a reset
     * during a search makes it stop without a result.
     */
    public boolean hasValidTouchPoints() {
        if (touchPoints[0][0] < 0) return false;
        if (touchPoints[0][1] < 0) return false;
        if (touchPoints[1][0] < 0) return false;
        if (touchPoints[1][1] < 0) return false;
        return ((roomGrid[touchPoints[0][0]][touchPoints[0][1]] == FLOOR || roomGrid[touchPoints[0][0]][touchPoints[0][1]] == FLOOR2) && (roomGrid[touchPoints[1][0]][touchPoints[1][1]] == FLOOR || roomGrid[touchPoints[1][0]][touchPoints[1][1]] == FLOOR2));

    }
    /**
     * Synchronised with the block in aStar that publishes a path, so a path found just as the
     * points are reset is never stored afterwards. Setting tpIndex back to 1 sends the next tap to
     * the start slot.
     */
    public synchronized void resetTouchPoints() {
        touchPoints[0][0] = -1;
        touchPoints[0][1] = -1;
        touchPoints[1][0] = -1;
        touchPoints[1][1] = -1;
        tpIndex = 1;
        // The list is emptied before it is dropped, so any other reference to the same list also
        // sees it empty.
        if (pathFound != null) pathFound.clear();
        pathFound = null;
        pathfindingThread = null;
    }
    /**
     * Ignored while a search runs or a path is shown, so the two points cannot change under aStar
     * or under the drawn path. The cell is stored even if it is not floor; its validity is judged
     * only later.
     */
    public void setTouchPoint(int x, int y) {
        if (pathfindingThread == null && pathFound == null) {
            touchPoints[tpIndex - 1][0] = x;
            touchPoints[tpIndex - 1][1] = y;
            // 3 - tpIndex flips 1 to 2 and 2 to 1.
            tpIndex = 3 - tpIndex;
        }


    }

    /**
     * Display-only setters. They regenerate nothing and take effect on the next render.
     */
    public void setMonsterStyle(int style) {
        monsterStyle = style;
    }
    public void setTreasureStyle(int style) {
        treasureStyle = style;
    }
    public void setStyle(int val) { style = val; }


    /**
     * Scales a cell coordinate by Globals.zoom() and truncates to int before conversion; e.g. cell
     * 3 at zoom 7 passes 21.
     */
    private float pixelsToDP(float pixels) {
        return Globals.pixelsToDP(context, (int)(pixels * Globals.zoom()));
    }

    /**
     * Overwrites a frame of btype: bordery rows at the top and bottom edges and borderx columns at
     * the left and right edges. With 4 and 4 on a 40 by 30 grid, rows 0-3 and 26-29 and columns
     * 0-3 and 36-39 become btype. It expects dw >= borderx and dh >= bordery.
     */
    private void borderMap(int btype, int borderx, int bordery) {
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < bordery; j++) {
                if (Globals.stopThreads()) return;
                roomGrid[i][j] = btype;
                roomGrid[i][dh - 1 - j] = btype;
            }
        }
        for (int i = 0; i < borderx; i++) {
            for(int j = 0; j < dh; j++) {
                if (Globals.stopThreads()) return;
                roomGrid[i][j] = btype;
                roomGrid[dw - 1 - i][j] = btype;
            }
        }
    }

    /**
     * Stamps a w by h room with its top-left corner at (x1, y1). Edge cells become WALL and inner
     * cells FLOOR2, but an edge never overwrites FLOOR2, so a room laid over an earlier one keeps
     * the earlier interior open. doorx and doory name a cell to set to FLOOR; a negative value
     * skips it.
     */
    private void makeRoom(int x1, int y1, int w, int h, int doorx, int doory) {
        // circular() draws a random number only for square rooms, because && skips the call
        // otherwise. The number of draws therefore depends on the room shapes.
        boolean circled = w == h && circular();
        for (int i = x1; i < x1 + w; i++) {
            for (int j = y1; j < y1 + h; j++) {
                if (Globals.stopThreads()) return;
                // A square room may take the circled form, rolled once for the whole room: cells
                // whose distMan to the centre equals rad become wall, nearer cells floor, and
                // farther cells stay as they were.
                // Example: w = h = 9 gives rad 4 around (x1 + 4, y1 + 4).
                if (circled) {
                    int rad = w / 2;
                    int dist = Globals.distMan(i, j, x1 + rad, y1 + h / 2);
                    if (dist <= rad) {
                        if (dist == rad) {
                            // As with square edges, a ring cell that is already FLOOR2 stays open.
                            if (roomGrid[i][j] != FLOOR2) roomGrid[i][j] = WALL;
                        } else roomGrid[i][j] = FLOOR2;
                    }
                }  else {
                    // Edge test for the first or last column or row of the room. For example, x1 =
                    // 10 and w = 7 put walls at columns 10 and 16.
                    if ((i == x1) || (j == y1) || (i == (x1 + w - 1)) || (j == (y1 + h - 1))) {
                        if (roomGrid[i][j] != FLOOR2) roomGrid[i][j] = WALL;
                    }
                    else roomGrid[i][j] = FLOOR2;
                }
            }
        }
        if (doorx >= 0 && doory >= 0) {
            roomGrid[doorx][doory] = FLOOR;
        }

        // Accents apply only to rectangular rooms at least 9 by 9, which keeps every accent cell
        // inside the room's interior.
        if (!circled && w >= 9 && h >= 9) addAccent(x1, y1, w, h);



    }

    /**
     * Sets a square of (2 * radius + 1) cells a side, centred on (x, y), to tod, skipping cells
     * off the grid. Radius 0 sets one cell; radius 1 at (0, 0) sets only the four cells (0..1,
     * 0..1).
     */
    private void drawThing(int x, int y, int radius, int tod) {
        for (int i = (radius * -1); i <= radius; i++) {
            for (int j = (radius * -1); j <= radius; j++) {
                int nx = x + i;
                int ny = y + j;
                if (nx < 0 || nx >= dw || ny < 0 || ny >= dh) continue;

                roomGrid[nx][ny] = tod;
            }
        }
    }

    /**
     * Brush tools: overwrite a square around the cell, whatever it held.
     */
    public void drawWall(int x, int y, int radius) {
        drawThing(x, y, radius, WALL);
    }
    public void drawFloor(int x, int y, int radius) {
        drawThing(x, y, radius, FLOOR);
    }
    public void drawEmpty(int x, int y, int radius) {
        drawThing(x, y, radius, EMPTY);
    }

    /**
     * Fill tools: recolour the whole 4-connected area of the tapped cell's type.
     */
    public void paintWall(int x, int y) {
        paintThing(x, y, WALL);
    }
    public void paintFloor(int x, int y) {
        paintThing(x, y, FLOOR);
    }
    public void paintEmpty(int x, int y) {
        paintThing(x, y, EMPTY);
    }

    /**
     * Adds a 2x2 marker anchored at (x, y). Returns false only when 50 monsters already exist. If
     * the block would overlap any monster or treasure, nothing is added but the result is still
     * true. The cap of 50 matches the length of randomMonsters, which drawing indexes once per
     * monster.
     */
    public boolean addMonster(int x, int y) {
        if (monsters.size() >= 50) return false;
        for (int[] monster : monsters) {
            if (wouldIntersect2x2(monster[0], monster[1], x, y)) return true;
        }
        for (int[] treasure : treasures) {
            if (wouldIntersect2x2(treasure[0], treasure[1], x, y)) return true;
        }
        monsters.add(new int[] { x, y});
        return true;
    }
    /**
     * Same rules as addMonster, counted against treasures and the 50 characters of
     * randomTreasures.
     */
    public boolean addTreasure(int x, int y) {
        if (treasures.size() >= 50) return false;
        for (int[] monster : monsters) {
            if (wouldIntersect2x2(monster[0], monster[1], x, y)) return true;
        }
        for (int[] treasure : treasures) {
            if (wouldIntersect2x2(treasure[0], treasure[1], x, y)) return true;
        }
        treasures.add(new int[] { x, y});
        return true;
    }

    /**
     * Removes the first treasure whose 2x2 block covers (x, y), that is, whose anchor is (x, y),
     * (x - 1, y), (x, y - 1) or (x - 1, y - 1). For example, a tap at (6, 4) removes one anchored
     * at (5, 3). At most one treasure is removed per call.
     */
    public void removeTreasure(int x, int y) {
        for (int i = 0; i < treasures.size(); i++) {
            int[] treasure = treasures.get(i);
            if (treasure[0] == x && treasure[1] == y) {
                treasures.remove(i);
                return;
            }
            else if (treasure[0] == (x - 1) && treasure[1] == y) {
                treasures.remove(i);
                return;
            }
            else if (treasure[0] == x && treasure[1] == (y - 1)) {
                treasures.remove(i);
                return;
            }
            else if (treasure[0] == (x - 1) && treasure[1] == (y - 1)) {
                treasures.remove(i);
                return;
            }
        }
    }

    /**
     * Same cover test as removeTreasure, applied to monsters.
     */
    public void removeMonster(int x, int y) {
        for (int i = 0; i < monsters.size(); i++) {
            int[] monster = monsters.get(i);
            if (monster[0] == x && monster[1] == y) {
                monsters.remove(i);
                return;
            }
            else if (monster[0] == (x - 1) && monster[1] == y) {
                monsters.remove(i);
                return;
            }
            else if (monster[0] == x && monster[1] == (y - 1)) {
                monsters.remove(i);
                return;
            }
            else if (monster[0] == (x - 1) && monster[1] == (y - 1)) {
                monsters.remove(i);
                return;
            }
        }
    }



    // Flood fill replacing the connected region of the clicked cell's type.
    private void paintThing(int x, int y, int tod) {
        // Without this early return, replace would equal tod. Every repainted neighbour would
        // still match replace, and the queue would never empty.
        if (roomGrid[x][y] == tod) return;
        int replace = roomGrid[x][y];
        ArrayList<int[]> paints = new ArrayList<int[]>();
        paints.add(new int[]{x, y});
        while (!paints.isEmpty()) {
            // Taking from the front makes the fill breadth-first. Only the start cell gets its
            // first painting here; neighbours are painted as they are queued.
            int[] point = paints.remove(0);
            roomGrid[point[0]][point[1]] = tod;
            ArrayList<int[]> neighbours = getNeighboursOf(point);
            for (int[] n : neighbours) {
                if (roomGrid[n[0]][n[1]] == replace) {
                    // Painting before queuing takes the cell out of the replace set at once, so no
                    // other neighbour queues it again.
                    roomGrid[n[0]][n[1]] = tod;
                    paints.add(n);
                }
            }
        }
    }

    /**
     * Rolls once per eligible room. Results 0 to 3 choose an accent and 4 or 5 leave the room
     * plain, so two rooms in three are decorated. With decoration off the roll is skipped, which
     * shifts every later random draw.
     */
    private void addAccent(int x1, int y1, int w, int h) {
        if (Globals.decorateRooms() == false) return;
        switch (rand.nextInt(6)) {
            case 0 :
                add4Corners(x1, y1, w, h);
                break;
            case 1 :
                add45CenterCircle(x1, y1, w, h);
                break;
            case 2 :
                addCRoom(x1, y1, w, h);
                break;
            case 3 :
                addTRoom(x1, y1, w, h);
                break;
            default :
                break;
        }
    }

    /**
     * Draws a wall bar through the room's centre (x1 + w/2, y1 + h/2) along the longer side; a
     * square room picks the side by coin flip. For the horizontal case, w = 9 gives only the
     * centre cell, w = 11 three cells and w = 13 five. With x1 = y1 = 0, w = 11 and h = 9, the
     * walls are (4, 4), (5, 4) and (6, 4).
     */
    private void addTRoom(int x1, int y1, int w, int h) {
        boolean horizontal = false;
        if (w > h) horizontal = true;
        if (w == h) {
            if (rand.nextInt(2) == 0) horizontal = true;
        }
        if (horizontal) {
            for (int i = 0; i < (w - 6) / 2; i++) {
                roomGrid[(w / 2) + x1 - i][(h / 2) + y1] = WALL;
                roomGrid[(w / 2) + x1 + i][(h / 2) + y1] = WALL;
            }
        } else {
            for (int i = 0; i < (h - 6) / 2; i++) {
                roomGrid[(w / 2) + x1][(h / 2) + y1 - i] = WALL;
                roomGrid[(w / 2) + x1][(h / 2) + y1 + i] = WALL;
            }
        }
    }

    /**
     * Builds an inner wall ring 3 cells in from every side, running from offset 3 to offset w - 4
     * across and to h - 4 down. It then opens three FLOOR2 cells in the middle of one randomly
     * chosen side. For a 9 by 9 room at (0, 0), the ring is the 3x3 outline around (4, 4), and
     * opening a side removes that whole side.
     */
    private void addCRoom(int x1, int y1, int w, int h) {
        for (int i = x1 + 3; i < (x1 - 3) + w; i++) {
            roomGrid[i][(y1 + 3)] = WALL;
            roomGrid[i][(y1 + h) - 4] = WALL;
        }
        for (int i = y1 + 3; i < (y1 - 3) + h; i++) {
            roomGrid[x1 + 3][i] = WALL;
            roomGrid[(x1 + w) - 4][i] = WALL;
        }
        // opens a gap in one side of the inner ring
        switch (rand.nextInt(4)) {
            // The labels only stand for the four possible rolls: 0 opens row y1 + 3, 1 opens row
            // y1 + h - 4, 2 opens column x1 + 3 and 3 opens column x1 + w - 4.
            case EAST :
                roomGrid[x1 + w / 2][y1 + 3] = FLOOR2;
                roomGrid[x1 + w / 2 + 1][y1 + 3] = FLOOR2;
                roomGrid[x1 + w / 2 - 1][y1 + 3] = FLOOR2;
                break;
            case WEST :
                roomGrid[x1 + w / 2][y1 + h - 4] = FLOOR2;
                roomGrid[x1 + w / 2 + 1][y1 + h - 4] = FLOOR2;
                roomGrid[x1 + w / 2 - 1][y1 + h - 4] = FLOOR2;
                break;
            case NORTH :
                roomGrid[x1 + 3][y1 + h / 2] = FLOOR2;
                roomGrid[x1 + 3][y1 + h / 2 + 1] = FLOOR2;
                roomGrid[x1 + 3][y1 + h / 2 - 1] = FLOOR2;
                break;
            case SOUTH :
                roomGrid[x1 + w - 4][y1 + h / 2] = FLOOR2;
                roomGrid[x1 + w - 4][y1 + h / 2 + 1] = FLOOR2;
                roomGrid[x1 + w - 4][y1 + h / 2 - 1] = FLOOR2;
                break;
        }
    }
    /**
     * Sets to WALL the 13 cells within two steps of the centre (|dx| + |dy| <= 2), a solid diamond
     * five cells across.
     */
    private void add45CenterCircle(int x1, int y1, int w, int h) {
        int cx = (w / 2) + x1;
        int cy = (h / 2) + y1;
        roomGrid[cx][cy] = WALL;
        roomGrid[cx][cy + 1] = WALL;
        roomGrid[cx][cy + 2] = WALL;
        roomGrid[cx][cy - 1] = WALL;
        roomGrid[cx][cy - 2] = WALL;
        roomGrid[cx + 1][cy] = WALL;
        roomGrid[cx + 2][cy] = WALL;
        roomGrid[cx - 1][cy] = WALL;
        roomGrid[cx - 2][cy] = WALL;
        roomGrid[cx + 1][cy + 1] = WALL;
        roomGrid[cx + 1][cy - 1] = WALL;
        roomGrid[cx - 1][cy + 1] = WALL;
        roomGrid[cx - 1][cy - 1] = WALL;
    }
    /**
     * Puts a 2x2 wall block two cells in from each inner corner. For a 9 by 9 room at (0, 0), the
     * blocks cover columns 2-3 and 5-6 by rows 2-3 and 5-6.
     */
    private void add4Corners(int x1, int y1, int w, int h) {
        for (int i = 2; i < 4; i++) {
            for (int j = 2; j < 4; j++) {
                roomGrid[x1 + i][y1 + j] = WALL;
                roomGrid[x1 + i][(y1 + h) - j - 1] = WALL;
                roomGrid[(x1 + w) - i - 1][y1 + j] = WALL;
                roomGrid[(x1 + w) - i - 1][(y1 + h) - j - 1] = WALL;
            }
        }
    }
    /**
     * Tries to place num rooms, each with up to 5 random positions and sizes. A room that overlaps
     * an earlier one on every try is skipped, so fewer than num rooms can result.
     */
    private void makeRooms(int num, int minx, int maxx, int miny, int maxy) {
        // This local grid shadows the field of the same name. It records only the rooms placed in
        // this call and is dropped on return, leaving the marker grid untouched.
        boolean[][] occupied = new boolean[dw][dh];
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                occupied[i][j] = false;
            }
        }
        for (int k = 0; k < num; k++) {
            if (Globals.stopThreads()) return;
            boolean success = false;
            int tries = 5;
            while(!success && tries > 0) {
                if (Globals.stopThreads()) return;
                int sx, sy, tx, ty;

                // nextInt(n) + 4 gives 4..n + 3, so with dw = 64 and maxx = 12 the left edge falls
                // in 4..47. A grid too narrow for that range falls back to 4; the top edge follows
                // the same rule.
                if (dw - maxx - 8 > 0) sx = rand.nextInt(dw - maxx - 8) + 4;
                else sx = 4;
                if (dh - maxy - 8 > 0) sy = rand.nextInt(dh - maxy - 8) + 4;
                else sy = 4;

                tx = Globals.randomNumberInRange(rand, minx, maxx);
                ty = Globals.randomNumberInRange(rand, miny, maxy);
                tries--;

                // Overlap is checked only against the rectangles of rooms placed earlier in this
                // call.
                boolean overlap = false;
                for (int i = sx; i < sx + tx; i++) {
                    for (int j = sy; j < sy + ty; j++) {
                        if (occupied[i][j]) overlap = true;
                    }
                }
                // When overlapping rooms are allowed, the check above is still computed but then
                // ignored, so every room succeeds on its first try.
                if (Globals.hasOverlapRooms()) overlap = false;

                if (!overlap) {

                    // No door cell is given here; blowOpenDoors makes the doors later.
                    makeRoom(sx, sy, tx, ty, -1, -1);
                    for (int x = sx; x < sx + tx; x++) {
                        for (int y = sy; y < sy + ty; y++) {
                            occupied[x][y] = true;
                            if (Globals.stopThreads()) return;
                        }
                    }
                    success = true;
                }
            }
        }
    }

    /**
     * Shuffles the list in place. Each step moves a uniformly drawn element to a new list, then
     * all elements are appended back in that order, using one draw per element.
     */
    private void pseudoShuffle(ArrayList<int[]> list) {
        ArrayList<int[]> newList = new ArrayList<int[]>();
        while(!list.isEmpty()) {
            if (Globals.stopThreads()) return;
            newList.add(list.remove(rand.nextInt(list.size())));
        }
        for (int i = 0; i < newList.size(); i++) {
            if (Globals.stopThreads()) return;
            list.add(newList.get(i));
        }
    }

    // Recursive-backtracker maze carved on a two-cell stride.
    private void makeMaze() {
        // The whole grid becomes WALL and the visited grid is cleared before carving.
        ArrayList<int[]> nodes = new ArrayList<int[]>();
        ArrayList<int[]> stack = new ArrayList<int[]>();
        boolean[][] visited = new boolean[dw][dh];
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (Globals.stopThreads()) return;
                roomGrid[i][j] = WALL;
                nodes.add(new int[] {i, j});
                visited[i][j] = false;
            }
        }
        pseudoShuffle(nodes);

        // Shuffling every cell costs dw * dh draws, but only the first entry is used, as the
        // start. Its x and y parity decide which cells the two-step moves can reach.
        int[] current = nodes.remove(0);
        while (true) {
            if (Globals.stopThreads()) return;
            // Index 0 is the top of the stack. A cell reached by backtracking is pushed again
            // here, so it stays on the stack while it still has unvisited neighbours.
            stack.add(0, current);
            visited[current[0]][current[1]] = true;
            roomGrid[current[0]][current[1]] = FLOOR;

            ArrayList<int[]> mask = getMazeNeighboursOf(current);
            pseudoShuffle(mask);

            int[] neighbor = null;
            // Takes the first unvisited entry of the shuffled two-step neighbours, which picks one
            // at random.
            while (neighbor == null && !mask.isEmpty()) {
                neighbor = mask.remove(0);
                if (visited[neighbor[0]][neighbor[1]]) neighbor = null;
            }

            // At a dead end, cells are popped until one still has an unvisited two-step neighbour,
            // and carving continues from it. An empty stack means every reachable cell is carved
            // and the maze is finished.
            if (neighbor == null) {
                boolean isBacktrack = false;
                while (!isBacktrack) {
                    if (Globals.stopThreads()) return;
                    if (stack.isEmpty()) return;
                    neighbor = stack.remove(0);

                    ArrayList<int[]> neighbours = getMazeNeighboursOf(neighbor);
                    for (int[] n : neighbours) {
                        if (!visited[n[0]][n[1]]) isBacktrack = true;
                    }
                }
                current = neighbor;
                continue;
            }

            // Opens the cell between current and neighbor. directionBetween names the side current
            // lies on, so current (4, 6) and neighbor (6, 6) give WEST and (5, 6) is carved.
            int dir;
            dir = directionBetween(current, neighbor);

            if (dir == EAST) {
                roomGrid[current[0] - 1][current[1]] = FLOOR;
                visited[current[0] - 1][current[1]] = true;
            }
            if (dir == WEST) {
                roomGrid[current[0] + 1][current[1]] = FLOOR;
                visited[current[0] + 1][current[1]] = true;
            }
            if (dir == SOUTH) {
                roomGrid[current[0]][current[1] + 1] = FLOOR;
                visited[current[0]][current[1] + 1] = true;
            }
            if (dir == NORTH) {
                roomGrid[current[0]][current[1] - 1] = FLOOR;
                visited[current[0]][current[1] - 1] = true;
            }

            current = neighbor;
        }

    }

    /**
     * Turns into DOOR every WALL that has both a corridor (FLOOR) neighbour and a room-interior
     * (FLOOR2) neighbour, that is, each wall cell between a room and the maze.
     */
    private void blowOpenDoors() {
        ArrayList<int[]> choices = new ArrayList<int[]>();
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[i][j] == WALL && connectsRoomToOutside(i, j)) {
                    choices.add(new int[] {i, j});
                }
            }
        }
        // Doors are written only after the scan. A new DOOR would not change any other candidate's
        // count anyway, since doors count as neither FLOOR nor FLOOR2.
        for (int[] t : choices) {
            roomGrid[t[0]][t[1]] = DOOR;
            if (Globals.stopThreads()) return;
        }
    }
    /**
     * Walls up doors that touch another door. The scan runs down each column (y inner) and changes
     * cells in place, so in a straight run each earlier cell sees a door ahead of it and closes.
     * Doors at (5, 3), (5, 4) and (5, 5) leave only (5, 5) open.
     */
    private void removeDoubleDoors() {
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (roomGrid[i][j] == DOOR) {
                    if (Globals.stopThreads()) return;
                    boolean removeMe = false;
                    ArrayList<int[]> neighbours = getNeighboursOf(i, j);
                    for (int[] n : neighbours) {
                        if (Globals.stopThreads()) return;
                        if (roomGrid[n[0]][n[1]] == DOOR) removeMe = true;
                    }
                    if (removeMe) {
                        roomGrid[i][j] = WALL;
                    }
                }
            }
        }
    }
    /**
     * FLOOR here means maze corridor and FLOOR2 means room interior, as makeMaze and makeRoom left
     * them; doors and walls count toward neither.
     */
    private boolean connectsRoomToOutside(int x, int y) {
        int outs = 0;
        int roomf = 0;
        ArrayList<int[]> neighbours = getNeighboursOf(x, y);
        for (int[] n : neighbours) {
            if (Globals.stopThreads()) return false;
            if (roomGrid[n[0]][n[1]] == FLOOR) outs++;
            if (roomGrid[n[0]][n[1]] == FLOOR2) roomf++;
        }

        return (outs > 0 && roomf > 0);
    }

    /**
     * A WALL whose in-grid neighbours are all WALL or EMPTY becomes EMPTY, leaving only the walls
     * that border floor, doors or other codes. All candidates are collected before any is changed.
     */
    private void removeExtraWalls() {
        ArrayList<int[]> choices = new ArrayList<int[]>();
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[i][j] == WALL && surroundedByWalls(i, j)) {
                    choices.add(new int[] {i, j});
                }
            }
        }
        for (int[] t : choices) {
            if (Globals.stopThreads()) return;
            roomGrid[t[0]][t[1]] = EMPTY;
        }
    }
    private boolean surroundedByWalls(int x, int y) {
        ArrayList<int[]> neighbours = getNeighboursOf(x, y);
        for (int[] n : neighbours) {
            if (Globals.stopThreads()) return false;
            // Only WALL and EMPTY neighbours allow removal. Cells on the grid edge simply have
            // fewer neighbours to check.
            if (roomGrid[n[0]][n[1]] != WALL && roomGrid[n[0]][n[1]] != EMPTY) return false;
        }
        return true;
    }

    /**
     * Returns -1 for null input, for equal cells, and for cells that share neither a row nor a
     * column.
     */
    private int directionBetween(int[] a, int[] b) {
        if (a == null || b == null) return -1;
        if (a[0] == b[0] && a[1] < b[1]) return SOUTH;
        if (a[0] == b[0] && a[1] > b[1]) return NORTH;
        if (a[1] == b[1] && a[0] < b[0]) return WEST;
        if (a[1] == b[1] && a[0] > b[0]) return EAST;
        return -1;
    }

    private ArrayList<int[]> getNeighboursOf(int x, int y) {
        int[] a = new int[] {x, y};
        return getNeighboursOf(a);
    }

    /**
     * Returns the four orthogonal neighbours inside the grid, in the order x - 1, x + 1, y - 1, y
     * + 1; edge cells get three and corner cells two. fillInDeadEnds2 follows the last floor cell
     * in this order.
     */
    private ArrayList<int[]> getNeighboursOf(int[] a) {
        ArrayList<int[]> result = new ArrayList<int[]>();
        if (a[0]-1 >= 0) result.add(new int[] {a[0]-1, a[1]});
        if (a[0]+1 <= dw-1) result.add(new int[] {a[0]+1, a[1]});
        if (a[1]-1 >= 0) result.add(new int[] {a[0], a[1]-1});
        if (a[1]+1 <= dh-1) result.add(new int[] {a[0], a[1]+1});
        return result;
    }

    /**
     * Returns the cells two steps away in the four directions, inside the grid, which is the
     * maze's node spacing.
     */
    private ArrayList<int[]> getMazeNeighboursOf(int[] a) {
        ArrayList<int[]> result = new ArrayList<int[]>();
        if (a[0]-2 >= 0) result.add(new int[] {a[0]-2, a[1]});
        if (a[0]+2 <= dw-1) result.add(new int[] {a[0]+2, a[1]});
        if (a[1]-2 >= 0) result.add(new int[] {a[0], a[1]-2});
        if (a[1]+2 <= dh-1) result.add(new int[] {a[0], a[1]+2});
        return result;
    }
    /**
     * A WALL at a cell whose x and y are both multiples of 3 becomes FLOOR when it touches
     * corridor and touches nothing but FLOOR or WALL. For example, a wall at (6, 9) with
     * neighbours FLOOR, WALL, WALL, WALL opens, but one beside a door or room interior stays.
     */
    public void eatUpWalls() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (x % 3 == 0 && y % 3 == 0) {
                    if (roomGrid[x][y] == WALL) {
                        int nfloor = 0;
                        int ndoors = 0;

                        ArrayList<int[]> neighbours = getNeighboursOf(x, y);
                        for (int[] n : neighbours) {
                            if (roomGrid[n[0]][n[1]] == FLOOR) nfloor += 1;
                            else if (roomGrid[n[0]][n[1]] != WALL) ndoors += 1;
                        }
                        // ndoors counts any neighbour that is neither FLOOR nor WALL, so doors,
                        // room interior and EMPTY cells all block the change.
                        if (nfloor > 0 && ndoors < 1) {
                            roomGrid[x][y] = FLOOR;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every pass in one call. Unlike stepping through generate2, it caps doors at 3 rather
     * than at Globals.getMaxDoors(), and it ends after removeDoors with no reconnection, no
     * markers and no character orders.
     */
    public void generate() {
        makeMaze();
        // Without rooms the bare maze is the result; the borders and every room-based pass are
        // skipped.
        if (Globals.getNumRooms() < 1) return;
        borderMap(WALL, 4, 4);
        makeRooms(Globals.getNumRooms(), Globals.getMinRoomWidth(), Globals.getMaxRoomWidth(), Globals.getMinRoomHeight(), Globals.getMaxRoomHeight());

        // Order matters here. Doors need corridor and room cells side by side. fillInDeadEnds and
        // convertToFloor2 then work outward from those doors, and fillInNonFloor2 walls up any
        // corridor they did not reach.
        blowOpenDoors();
        removeDoubleDoors();
        eatUpWalls();
        fillInDeadEnds();
        setMaxDoorsToRoom(3);
        fillInDeadEnds();
        convertToFloor2();
        fillInNonFloor2();
        fillInDeadEnds2();
        removeExtraWalls();
        // Labels each connected area from 100 upward so connectNearUnconnectedPassages can tell
        // the areas apart; that pass turns the labels back into FLOOR.
        sectionOffEvenOdd(100);
        connectNearUnconnectedPassages();
        removeDoors();
    }
    /**
     * Draws one number in 0..99, so a circle chance of 30 makes about 30 in every 100 square rooms
     * round.
     */
    private boolean circular() {
        return rand.nextInt(100) < Globals.getCircleChance();
    }
    // Runs one generation step; returns true once generation is finished.
    public boolean generate2(int state) {
        // Callers step state from 0 upward, one pass per call, and stop on true; any state past 20
        // returns true. With no rooms, state 0 builds the character orders and returns true at
        // once, skipping the room passes.
        if (state == 0) {
            makeMaze();
            if (Globals.getNumRooms() < 1) {
                makeRandomOrders();
                return true;
            }

        }
        else if (state == 1) {
            borderMap(WALL, 4, 4);
        }
        else if (state == 2) {
            makeRooms(Globals.getNumRooms(), Globals.getMinRoomWidth(), Globals.getMaxRoomWidth(), Globals.getMinRoomHeight(), Globals.getMaxRoomHeight());
        }
        else if (state == 3){
            blowOpenDoors();
        }
        else if (state == 4){
            removeDoubleDoors();
        }
        else if (state == 5){
        }
        else if (state == 6){
            fillInDeadEnds();
        }
        else if (state == 7){
            // Here the door cap comes from Globals.getMaxDoors(); a value of 0 or less leaves
            // every door in place.
            setMaxDoorsToRoom(Globals.getMaxDoors());
        }
        else if (state == 8){
            fillInDeadEnds();
        }
        else if (state == 9) {
            convertToFloor2();
        }
        else if (state == 10){
            fillInNonFloor2();
        }
        else if (state == 11){
            fillInDeadEnds2();
        }

        else if (state == 12) {
            removeExtraWalls();
        }
        else if (state == 13) {
            sectionOffEvenOdd(100);
        }
        else if (state == 14) {
            connectNearUnconnectedPassages();
        }
        else if (state == 15){
            removeDoors();
        }
        else if (state == 16) {
            // walkMaze joins all floor into one area, then any TRAPDOOR cells become WALL.
            walkMaze();
            setTo(TRAPDOOR, WALL);
        }
        else if (state == 17) {
            // walkMaze turned every EMPTY cell into WALL, so walls touching no floor are cleared
            // back to EMPTY here.
            removeExtraWalls();
        }
        else if (state == 18) {
            // Treasures go first because monster scoring measures distance to the treasures
            // already placed.
            placeTreasures();
        }
        else if (state == 19) {
            placeMonsters();
        }
        else if (state == 20) {
            // Reseeding before picking makes the characters depend only on the seed and the
            // selections, not on how many draws earlier passes made.
            makeRandomOrders();
        }

        else return true;
        return false;
    }


    /**
     * Builds two 50-character strings by drawing, with repetition, from the selected monster and
     * treasure characters. Each selection must be non-empty, since Random.nextInt rejects a bound
     * of zero.
     */
    public void makeRandomOrders() {
        rand = new Random(Globals.getDungeonSeed());
        randomMonsters = "";
        for (int i = 0; i < 50; i++) {
            randomMonsters += Globals.getSelectedMonsters().charAt(rand.nextInt(Globals.getSelectedMonsters().length()));
        }
        randomTreasures = "";
        for (int i = 0; i < 50; i++) {
            randomTreasures += Globals.getSelectedTreasures().charAt(rand.nextInt(Globals.getSelectedTreasures().length()));
        }

    }
    private void setTo(int oldThing, int newThing) {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == oldThing) roomGrid[x][y] = newThing;
            }
        }
    }

    /**
     * Scores a candidate treasure anchor by its distance to the nearest placed treasure, or
     * Integer.MAX_VALUE while none is placed. Picking the highest score therefore spreads
     * treasures as far apart as possible.
     */
    private float scoreTreasureSpot(int[] position) {
        float nearestDist = Integer.MAX_VALUE;
        for (int[] treasure : treasures) {
            float dist = Globals.dist(treasure[0], treasure[1], position[0], position[1]);
            if (dist < nearestDist) nearestDist = dist;
        }
        return nearestDist;
    }
    /**
     * Scores a candidate monster anchor; higher is better. Spots within min(dungeon width, height)
     * * 0.09375 of a monster are rejected with Integer.MIN_VALUE, which is 6 cells on a 64-cell
     * side. Otherwise the score is 1.25 times the summed distance to monsters, minus the summed
     * distance to treasures, minus 0.66 times the distance to the grid centre.
     */
    private float scoreMonsterSpot(int[] position) {
        float distc1 = 0;
        float distc0 = 0;
        float distm0 = Integer.MAX_VALUE;
        float distm1 = Integer.MAX_VALUE;
        float distcen = 0;

        for (int[] monster : monsters) {
            float dist = Globals.dist(monster[0], monster[1], position[0], position[1]);
            if (dist < distm0) distm0 = dist;
            distc0 += dist;
        }
        for (int[] treasure : treasures) {
            float dist = Globals.dist(treasure[0], treasure[1], position[0], position[1]);
            if (dist < distm1) distm1 = dist;
            distc1 += dist;
        }
        // With no treasures, the nearest distance is set to 6, inside the allowed band, so the
        // treasure term stays 0.
        if (treasures.isEmpty()) distm1 = 6;
        // A nearest treasure 4 or fewer cells away, or more than 16, sets the subtracted treasure
        // term to 9999999. That is a large penalty, yet it still leaves the score above
        // Integer.MIN_VALUE.
        if (distm1 <= 4 || distm1 > 16) distc1 = 9999999;
        if (distm0 <= Math.min(Globals.getDungeonHeight(), Globals.getDungeonWidth()) * 0.09375f) return Integer.MIN_VALUE;


        // The centre is truncated, so dw = 63 gives x 31.
        distcen = Globals.dist(position[0], position[1], (int)(dw / 2f), (int)(dh / 2f));
        float score = distc0 * 1.25f;
        score -= distc1;
        score -= distcen * 0.66f;

        return score;

    }
    /**
     * Places up to Globals.getNumMonsters() monsters greedily. The candidates are all anchors
     * whose 2x2 block is free FLOOR, shuffled so that equal scores are broken at random. Each
     * round takes the best-scoring candidate, re-checks it, and marks its four cells occupied. It
     * stops early when the candidates run out.
     */
    private void placeMonsters() {
        if (Globals.getNumMonsters() < 1) return;
        ArrayList<int[]> positions = new ArrayList<int[]>();
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (placeCheck(i, j)) {
                    positions.add(new int[] { i, j });
                }
            }
        }
        pseudoShuffle(positions);
        for(int i = 0; i < Globals.getNumMonsters(); i++) {
            boolean success = false;
            while (!success) {
                if (positions.isEmpty()) return;
                // Once every remaining candidate scores Integer.MIN_VALUE, the strict comparison
                // in bestMonsterIndex never moves off index 0, so the first remaining candidate is
                // taken.
                int[] position = positions.remove(bestMonsterIndex(positions));

                // The re-check is needed because the candidate list was built before earlier
                // markers claimed their cells.
                if (placeCheck(position)) {
                    success = true;
                    occupied[position[0]][position[1]] = true;
                    occupied[position[0] + 1][position[1]] = true;
                    occupied[position[0]][position[1] + 1] = true;
                    occupied[position[0] + 1][position[1] + 1] = true;

                    monsters.add(position);
                }
            }
        }

    }


    /**
     * Returns the index of the highest score, keeping the first one on ties. Scores are never
     * negative, so starting from -1 always selects some entry.
     */
    private int bestTreasureIndex(ArrayList<int[]> list) {
        float bScore = -1;
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            float score = scoreTreasureSpot(list.get(i));
            if (score > bScore) {
                index = i;
                bScore = score;
            }
        }
        return index;
    }
    private int bestMonsterIndex(ArrayList<int[]> list) {
        float bScore = Integer.MIN_VALUE;
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            float score = scoreMonsterSpot(list.get(i));
            if (score > bScore) {
                index = i;
                bScore = score;
            }
        }
        return index;
    }
    /**
     * Same greedy scheme as placeMonsters, scored by scoreTreasureSpot. The first treasure goes to
     * the first shuffled candidate, since all candidates score alike while none is placed.
     */
    private void placeTreasures() {
        if (Globals.getNumTreasures() < 1) return;

        ArrayList<int[]> positions = new ArrayList<int[]>();
        for (int i = 0; i < dw; i++) {
            for (int j = 0; j < dh; j++) {
                if (placeCheck(i, j)) {
                    positions.add(new int[] { i, j });
                }
            }
        }
        pseudoShuffle(positions);
        for(int i = 0; i < Globals.getNumTreasures(); i++) {
            boolean success = false;
            while (!success) {
                if (positions.isEmpty()) return;
                int index = bestTreasureIndex(positions);
                int[] position = positions.remove(index);

                if (placeCheck(position)) {
                    success = true;
                    occupied[position[0]][position[1]] = true;
                    occupied[position[0] + 1][position[1]] = true;
                    occupied[position[0]][position[1] + 1] = true;
                    occupied[position[0] + 1][position[1] + 1] = true;

                    treasures.add(position);
                }
            }
        }
    }

    // True if the 2x2 block starting at (x, y) is free floor.
    private boolean placeCheck(int x, int y) {
        // Anchors on the last column or row are refused so that x + 1 and y + 1 stay inside the
        // grid. Only FLOOR counts, not FLOOR2; after walkMaze all floor is FLOOR.
        if (x == dw - 1) return false;
        if (y == dh - 1) return false;

        boolean a = (roomGrid[x][y] == FLOOR && !occupied[x][y]);
        boolean b = (roomGrid[x + 1][y] == FLOOR && !occupied[x + 1][y]);
        boolean c = (roomGrid[x][y + 1] == FLOOR && !occupied[x][y + 1]);
        boolean d = (roomGrid[x + 1][y + 1] == FLOOR && !occupied[x + 1][y + 1]);

        return (a && b && c && d);
    }
    private boolean placeCheck(int[] pos) {
        return placeCheck(pos[0], pos[1]);
    }

    // Connects every floor region into one by carving paths between them.
    private void walkMaze() {
        // First, every floor cell becomes FLOOR2, meaning not yet joined, and every EMPTY or WALL
        // cell becomes WALL, so paths can be carved through any non-floor cell.
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == FLOOR || roomGrid[x][y] == FLOOR2) roomGrid[x][y] = FLOOR2;
                if (roomGrid[x][y] == EMPTY || roomGrid[x][y] == WALL) roomGrid[x][y] = WALL;
            }
        }
        // The first FLOOR2 cell, scanning x then y, seeds the joined area, and a breadth-first
        // fill turns that area into FLOOR.
        int sx = -1;
        int sy = -1;
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (sx < 0) {
                    if (roomGrid[x][y] == FLOOR2) {
                        sx = x;
                        sy = y;
                    }
                }
            }
        }

        ArrayList<int[]> search = new ArrayList<int[]>();
        search.add(new int[] {sx, sy});
        while (!search.isEmpty()) {
            if (Globals.stopThreads()) return;
            int[] a = search.remove(0);
            roomGrid[a[0]][a[1]] = FLOOR;
            ArrayList<int[]> neighbours = getNeighboursOf(a);
            for (int[] n : neighbours) {
                if (roomGrid[n[0]][n[1]] == FLOOR2) {
                    roomGrid[n[0]][n[1]] = FLOOR;
                    search.add(n);
                }
            }
        }
        // Repeats walkMazeHelp while any FLOOR2 cell remains or until a stop is requested, since
        // has() then returns false.
        while (has(FLOOR2)) {
            if (Globals.stopThreads()) return;
            walkMazeHelp();
        }

    }
    /**
     * Finds the first unjoined FLOOR2 cell f, scanning x then y, and the FLOOR cell c nearest to
     * it by distMan, taking the earliest in the scan on ties. It carves from f toward c, setting
     * each cell to FLOOR2, until a cell touches FLOOR. A breadth-first fill from c then turns
     * connected FLOOR2 into FLOOR. For f = (10, 4) and c = (6, 4) with walls between, the walk
     * carves (9, 4), (8, 4) and (7, 4).
     */
    private void walkMazeHelp() {
        int fx = -1;
        int fy = -1;
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (fx < 0) {
                    if (roomGrid[x][y] == FLOOR2) {
                        fx = x;
                        fy = y;
                    }
                }
            }
        }

        int cx = -1;
        int cy = -1;
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == FLOOR) {
                    if (cx < 0) {
                        cx = x;
                        cy = y;
                    } else {
                        int dist1 = Globals.distMan(x, y, fx, fy);
                        int dist2 = Globals.distMan(cx, cy, fx, fy);
                        if (dist1 < dist2) {
                            cx = x;
                            cy = y;
                        }
                    }
                }
            }
        }


        int[] target = new int[]{fx, fy};
        while (target != null) {
            if (Globals.stopThreads()) return;
            int[] cell = target;
            roomGrid[cell[0]][cell[1]] = FLOOR2;
            if (hasNeighbourOf(cell, FLOOR)) {
                target = null;
                continue;
            }
            ArrayList<int[]> neighbors = getNeighboursOf(cell);
            for (int[] n : neighbors) {
                // Each neighbour is compared with the best so far, starting from the current cell,
                // so the closest neighbour wins and ties keep the earlier one.
                if (Globals.distMan(cx, cy, n[0], n[1]) < Globals.distMan(cx, cy, target[0], target[1])) target = n;
            }
        }
        ArrayList<int[]> search = new ArrayList<int[]>();
        search.add(new int[] {cx, cy});
        while (!search.isEmpty()) {
            if (Globals.stopThreads()) return;
            int[] a = search.remove(0);
            roomGrid[a[0]][a[1]] = FLOOR;
            ArrayList<int[]> neighbours = getNeighboursOf(a);
            for (int[] n : neighbours) {
                if (roomGrid[n[0]][n[1]] == FLOOR2) {
                    roomGrid[n[0]][n[1]] = FLOOR;
                    search.add(n);
                }
            }
        }

    }
    private int[] getClosest(int[] cell, int thing) {
        int ax = -1;
        int ay = -1;
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (roomGrid[x][y] == thing) {
                    if (ax < 0) {
                        ax = x;
                        ay = y;
                    }
                    else {
                        int dist1 = Globals.distMan(x, y, cell[0], cell[1]);
                        int dist2 = Globals.distMan(ax, ay, cell[0], cell[1]);
                        if (dist1 < dist2) {
                            ax = x;
                            ay = y;
                        }
                    }
                }
            }
        }
        if (ax < 0) return new int[0];
        return new int[] {ax, ay};
    }
    private boolean hasNeighbourOf(int[] cell, int thing) {
        ArrayList<int[]> neighbours = getNeighboursOf(cell);
        for (int[] n : neighbours) {
            if (roomGrid[n[0]][n[1]] == thing) return true;
        }
        return false;
    }
    /**
     * Also returns false when a stop is requested, which ends loops that wait for a code to
     * disappear.
     */
    private boolean has(int thing) {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return false;
                if (roomGrid[x][y] == thing) return true;
            }
        }
        return false;
    }
    /**
     * Last clean-up pass: doors become plain FLOOR, so the finished map has no DOOR cells.
     */
    private void removeDoors() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == DOOR) roomGrid[x][y] = FLOOR;
            }
        }
    }

    // Opens single walls between differently numbered sections and merges them.
    private void connectNearUnconnectedPassages() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == WALL) {

                    // source is the first label seen around the wall; valid turns true when a
                    // different label also touches it.
                    boolean valid = false;
                    int source = -1;
                    ArrayList<int[]> neighbours = getNeighboursOf(x, y);
                    for (int[] n : neighbours) {
                        if (Globals.stopThreads()) return;
                        if (roomGrid[n[0]][n[1]] >= 100) {
                            if (source < 0) {
                                source = roomGrid[n[0]][n[1]];

                            } else {
                                if (source != roomGrid[n[0]][n[1]]) valid = true;
                            }
                        }

                    }
                    // The wall joins source's area. A breadth-first walk from the wall then
                    // relabels to source every differently labelled cell it reaches; cells already
                    // labelled source are not walked. The two areas then share one label, so later
                    // walls between them stay. For areas 100 and 101 split by walls at (8, 5) and
                    // (8, 9), only (8, 5) is opened.
                    if (valid) {
                        roomGrid[x][y] = source;
                        boolean[][] visitedCuz = new boolean[dw][dh];
                        ArrayList<int[]> search = new ArrayList<int[]>();
                        visitedCuz[x][y] = true;
                        search.add(new int[]{x, y});
                        while (!search.isEmpty()) {
                            if (Globals.stopThreads()) return;
                            int[] cell = search.remove(0);
                            if (roomGrid[cell[0]][cell[1]] >= 100) roomGrid[cell[0]][cell[1]] = source;
                            ArrayList<int[]> ns = getNeighboursOf(cell);
                            for (int[] n : ns) {
                                if (roomGrid[n[0]][n[1]] >= 100 && roomGrid[n[0]][n[1]] != source && !visitedCuz[n[0]][n[1]]) {
                                    search.add(n);
                                    visitedCuz[n[0]][n[1]] = true;
                                }
                                // Doors are walked too, so areas joined through a door are
                                // relabelled together.
                                if (roomGrid[n[0]][n[1]] == DOOR && !visitedCuz[n[0]][n[1]]) {
                                    search.add(n);
                                    visitedCuz[n[0]][n[1]] = true;
                                }
                            }


                        }

                    }
                }
            }
        }
        // Every label turns back into FLOOR, so FLOOR2 no longer appears after this pass.
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] >= 100) roomGrid[x][y] = FLOOR;
            }
        }
    }


    // Labels each connected floor region with its own number, starting at startingAt.
    private void sectionOffEvenOdd(int startingAt) {
        // Labels count up from startingAt in scan order, x outer and y inner. Doors are passed
        // through but keep the DOOR code, so areas joined by a door share a label.
        int index = startingAt;
        boolean[][] visited = new boolean[dw][dh];
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == FLOOR || roomGrid[x][y] == FLOOR2) {
                    if (!visited[x][y]) {
                        ArrayList<int[]> search = new ArrayList<int[]>();
                        search.add(new int[] { x, y} );
                        visited[x][y] = true;

                        while (!search.isEmpty()) {
                            if (Globals.stopThreads()) return;
                            int[] s = search.remove(0);
                            if (roomGrid[s[0]][s[1]] == FLOOR || roomGrid[s[0]][s[1]] == FLOOR2) roomGrid[s[0]][s[1]] = index;
                            ArrayList<int[]> neighbours = getNeighboursOf(s);

                            for (int[] n : neighbours) {
                                if (Globals.stopThreads()) return;
                                if (!visited[n[0]][n[1]]){
                                    // Walls are marked visited as well, but only floor and door
                                    // cells are ever queued.
                                    visited[n[0]][n[1]] = true;
                                    if (roomGrid[n[0]][n[1]] == FLOOR || roomGrid[n[0]][n[1]] == FLOOR2 || roomGrid[n[0]][n[1]] == DOOR) {
                                        search.add(n);
                                    }
                                }
                            }
                        }
                        index += 1;
                    }
                }
            }
        }
    }
    /**
     * Walls up dead ends until none remain. Each floor cell with at least three WALL or EMPTY
     * neighbours becomes WALL, and the walk then follows its last floor neighbour, so a whole
     * blind corridor closes in one chain. A corridor (10, 5), (10, 6), (10, 7) ending in walls
     * closes from (10, 7) back to the junction beyond (10, 5). Doors count as open, and an
     * isolated floor cell is simply walled.
     */
    private void fillInDeadEnds2() {
        while (hasDeadEnd()) {
            if (Globals.stopThreads()) return;

            for (int x = 0; x < dw; x++) {
                for (int y = 0; y < dh; y++) {
                    if (Globals.stopThreads()) return;

                    int[] target = new int[] {x, y};
                    while (target != null) {
                        if (Globals.stopThreads()) return;
                        int[] point = target;
                        target = null;
                        if (roomGrid[point[0]][point[1]] == FLOOR || roomGrid[point[0]][point[1]] == FLOOR2) {
                            if (isDeadEnd(point[0], point[1])) {
                                roomGrid[point[0]][point[1]] = WALL;
                                boolean moved = false;
                                ArrayList<int[]> neighbours = getNeighboursOf(point);
                                for (int[] n : neighbours) {
                                    if (Globals.stopThreads()) return;
                                    if (roomGrid[n[0]][n[1]] == FLOOR || roomGrid[n[0]][n[1]] == FLOOR2) {
                                        target = n;
                                        moved = true;
                                    }
                                }
                                if (moved == false) {
                                    target = null;
                                }
                            } else target = null;
                        } else target = null;
                    }
                }
            }
        }
    }
    private boolean hasDeadEnd() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return false;
                if (roomGrid[x][y] == FLOOR || roomGrid[x][y] == FLOOR2) {
                    if (isDeadEnd(x, y)) return true;
                }
            }
        }
        return false;
    }
    /**
     * Counts WALL and EMPTY neighbours. Corner cells of the grid have only two neighbours and so
     * are never dead ends; edge cells need all three.
     */
    private boolean isDeadEnd(int x, int y) {
        int noTerminators = 0;
        ArrayList<int[]> neighbours = getNeighboursOf(x, y);
        for (int[] n : neighbours) {
            if (Globals.stopThreads()) return false;
            if (roomGrid[n[0]][n[1]] == WALL || roomGrid[n[0]][n[1]] == EMPTY) noTerminators += 1;
        }
        return (noTerminators >= 3);
    }
    private void fillInDeadRooms() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == FLOOR2) {
                    boolean[][] visited = new boolean[dw][dh];
                    ArrayList<int[]> search = new ArrayList<int[]>();
                    search.add(new int[] {x, y});
                    boolean hasDoor = false;
                    while (!search.isEmpty()) {
                        if (Globals.stopThreads()) return;
                        int[] cell = search.remove(0);
                        visited[cell[0]][cell[1]] = true;
                        if (roomGrid[cell[0]][cell[1]] == FLOOR2) roomGrid[cell[0]][cell[1]] = FLOOR;
                        ArrayList<int[]> neighbours = getNeighboursOf(cell);
                        for (int[] n : neighbours) {
                            if (Globals.stopThreads()) return;
                            if (roomGrid[n[0]][n[1]] == FLOOR2) {
                                search.add(n);
                                roomGrid[n[0]][n[1]] = FLOOR;
                            } else if (roomGrid[n[0]][n[1]] == DOOR) {
                                hasDoor = true;
                            }
                        }
                    }
                    if (!hasDoor) {
                        for (int i = 0; i < dw; i++) {
                            for (int j = 0; j < dh; j++) {
                                if (visited[i][j]) roomGrid[i][j] = WALL;
                            }
                        }
                    }
                }
            }
        }
    }
    // Walls up randomly chosen doors of each room until at most num remain.
    private void setMaxDoorsToRoom(int num) {
        // A num of 0 or less means no limit.
        if (num <= 0) return;
        boolean[][] visited = new boolean[dw][dh];
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                // A breadth-first search over each unvisited FLOOR2 area collects the DOOR cells
                // touching it. Doors are marked visited too, so a door shared by two areas counts
                // only for the first area found.
                if (roomGrid[x][y] == FLOOR2 && !visited[x][y]) {
                    ArrayList<int[]> search = new ArrayList<int[]>();
                    ArrayList<int[]> doors = new ArrayList<int[]>();

                    search.add(new int[] {x, y});
                    while (!search.isEmpty()) {
                        if (Globals.stopThreads()) return;
                        int[] cell = search.remove(0);
                        visited[cell[0]][cell[1]] = true;
                        ArrayList<int[]> neighbours = getNeighboursOf(cell);
                        for (int[] n : neighbours) {
                            if (Globals.stopThreads()) return;
                            if (roomGrid[n[0]][n[1]] == FLOOR2 && !visited[n[0]][n[1]]) {
                                search.add(n);
                                visited[n[0]][n[1]] = true;
                            } else if (roomGrid[n[0]][n[1]] == DOOR && !visited[n[0]][n[1]]) {
                                visited[n[0]][n[1]] = true;
                                doors.add(n);
                            }
                        }
                    }
                    // Shuffling and then walling from the front leaves num doors chosen at random.
                    // For example, an area with 5 doors and num = 3 loses 2.
                    pseudoShuffle(doors);
                    while (doors.size() > num) {
                        if (Globals.stopThreads()) return;
                        int[] cell = doors.remove(0);
                        roomGrid[cell[0]][cell[1]] = WALL;
                    }
                }
            }
        }
    }
    private boolean isRoom(int x, int y) {
        if (!(roomGrid[x][y] == FLOOR || roomGrid[x][y] == FLOOR2)) return false;
        ArrayList<int[]> neighbours = getNeighboursOf(x, y);
        for (int[] n : neighbours) {
            if (Globals.stopThreads()) return false;
            if (!(roomGrid[n[0]][n[1]] == FLOOR || roomGrid[n[0]][n[1]] == FLOOR2)) return false;
        }
        return true;
    }
    /**
     * For each DOOR, a depth-first search runs through corridor (FLOOR) cells from it, and meeting
     * any other door means the corridor leads somewhere. If no other door is met, the door and
     * every corridor cell visited become WALL, closing a door that opens onto a blind branch
     * together with that branch.
     */
    private void fillInDeadEnds() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == DOOR) {
                    boolean[][] visited = new boolean[dw][dh];
                    ArrayList<int[]> search = new ArrayList<int[]>();
                    search.add(new int[] {x, y});
                    boolean hasExit = false;
                    while (!search.isEmpty() && !hasExit) {
                        if (Globals.stopThreads()) return;
                        int[] cell = search.remove(0);
                        visited[cell[0]][cell[1]] = true;
                        ArrayList<int[]> neighbours = getNeighboursOf(cell);
                        for (int[] n : neighbours) {
                            if (Globals.stopThreads()) return;
                            if (!visited[n[0]][n[1]] && roomGrid[n[0]][n[1]] == FLOOR) {
                                // Pushing at the front makes the search depth-first. A cell can be
                                // pushed more than once, because visited is set only when the cell
                                // is taken.
                                search.add(0, n);
                            } else if (roomGrid[n[0]][n[1]] == DOOR && (x != n[0] || y != n[1])) {
                                hasExit = true;
                            }
                        }
                    }
                    if (!hasExit) {
                        for (int i = 0; i < dw; i++) {
                            for (int j = 0; j < dh; j++) {
                                if (Globals.stopThreads()) return;
                                if (visited[i][j]) roomGrid[i][j] = WALL;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs after convertToFloor2. Any corridor still FLOOR was not reachable from a door and
     * becomes WALL.
     */
    private void fillInNonFloor2() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == FLOOR) roomGrid[x][y] = WALL;
            }
        }
    }
    /**
     * From each door, a breadth-first fill turns the reachable corridor (FLOOR) into FLOOR2, the
     * same code as room interiors; the door cell keeps its code.
     */
    private void convertToFloor2() {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                if (roomGrid[x][y] == DOOR) {

                    ArrayList<int[]> search = new ArrayList<int[]>();
                    search.add(new int[] {x, y});
                    while (!search.isEmpty()) {
                        if (Globals.stopThreads()) return;
                        int[] cell = search.remove(0);
                        if (roomGrid[cell[0]][cell[1]] == FLOOR) roomGrid[cell[0]][cell[1]] = FLOOR2;
                        ArrayList<int[]> neighbours = getNeighboursOf(cell);
                        for (int[] n : neighbours) {
                            if (Globals.stopThreads()) return;
                            if (roomGrid[n[0]][n[1]] == FLOOR) search.add(n);
                        }
                    }


                }
            }
        }
    }

    /**
     * Draws one rectangle per cell. For example, at zoom 2, cell (3, 2) spans the converted values
     * of 6 to 8 across and 4 to 6 down.
     */
    private void drawRooms(Canvas canvas, Paint paint) {
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                if (Globals.stopThreads()) return;
                paint.setColor(getColor(roomGrid[x][y], x, y));
                canvas.drawRect(pixelsToDP(x), pixelsToDP(y), pixelsToDP(x + 1), pixelsToDP(y + 1), paint);

            }
        }
    }

    /**
     * TRAPDOOR is red in every palette. Palettes 0-6 shade FLOOR and FLOOR2 alike, blending two
     * colours by the SKNoise value at (x, y), and give WALL one flat colour; EMPTY is black except
     * in palette 6. DOOR has no case in those palettes and falls through to black. Any other style
     * value maps each code, DOOR included, to its own flat colour.
     */
    private int getColor(int cell, int x, int y) {
        if (cell == TRAPDOOR) return Color.RED;
        if (style == 0) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.DKGRAY, Color.LTGRAY, SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(65, 65, 65);
                case FLOOR2:
                    return Globals.lerpColor(Color.DKGRAY, Color.LTGRAY, SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 2) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.rgb(0, 81, 116), Color.rgb(153, 217, 234), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(0, 80, 80);
                case FLOOR2:
                    return Globals.lerpColor(Color.rgb(0, 81, 116), Color.rgb(153, 217, 234), SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 1) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.rgb(0, 100, 0), Color.rgb(0, 200, 0), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(92, 61, 43);
                case FLOOR2:
                    return Globals.lerpColor(Color.rgb(0, 100, 0), Color.rgb(0, 200, 0), SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 3) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.rgb(128, 0, 0), Color.rgb(220, 120, 0), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(65, 65, 65);
                case FLOOR2:
                    return Globals.lerpColor(Color.rgb(128, 0, 0), Color.rgb(220, 120, 0), SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 4) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.rgb(70, 0, 128), Color.rgb(150, 0, 250), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(60, 0, 80);
                case FLOOR2:
                    return Globals.lerpColor(Color.rgb(70, 0, 128), Color.rgb(150, 0, 250), SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 5) {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Globals.lerpColor(Color.rgb(255, 186, 127), Color.rgb(254, 253, 209), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Color.rgb(128, 93, 63);
                case FLOOR2:
                    return Globals.lerpColor(Color.rgb(255, 186, 127), Color.rgb(254, 253, 209), SKNoise.sk_noise(x, y, 8));
            }
        } else if (style == 6) {
            switch (cell) {
                case EMPTY:
                    return Globals.getCustomEmptyColor();
                case FLOOR:
                    return Globals.lerpColor(Globals.getCustomColor1(), Globals.getCustomColor2(), SKNoise.sk_noise(x, y, 8));
                case WALL:
                    return Globals.getCustomWallColor();
                case FLOOR2:
                    return Globals.lerpColor(Globals.getCustomColor1(), Globals.getCustomColor2(), SKNoise.sk_noise(x, y, 8));
            }
        } else {
            switch (cell) {
                case EMPTY:
                    return Color.BLACK;
                case FLOOR:
                    return Color.BLUE;
                case WALL:
                    return Color.WHITE;
                case DOOR:
                    return Color.RED;
                case FLOOR2:
                    return Color.GREEN;
                case TRAPDOOR:
                    return Color.rgb(255, 128, 0);
            }
        }
        return Color.BLACK;
    }

    /**
     * Estimates the cost to the goal as the distMan between the cells, matching the unit step cost
     * of four-way moves.
     */
    private float heuristic(Node a, Node b) {
        return Globals.distMan(a.getX(), a.getY(), b.getX(), b.getY());
    }
    /**
     * Compares with Node.equals(Node) directly. ArrayList.contains would call Object.equals, which
     * Node does not override, and so would match only the same object.
     */
    private boolean contains(ArrayList<Node> set, Node val) {
        for (Node i : set) {
            if (i.equals(val)) return true;
        }
        return false;
    }


    public void load(String data) {
        ArrayList<String> lines = Globals.split(data, '\n');
        ArrayList<String> dims = Globals.split(lines.get(0), ',');
        dw = Integer.parseInt(dims.get(0).trim());
        dh = Integer.parseInt(dims.get(1).trim());
        roomGrid = new int[dw][dh];
        ArrayList<String> positions = Globals.split(lines.get(1), '|');
        for (String position : positions) {
            ArrayList<String> pieces = Globals.split(position, ',');
            int x = Integer.parseInt(pieces.get(0).trim());
            int y = Integer.parseInt(pieces.get(1).trim());
            int val = Integer.parseInt(pieces.get(2).trim());
            roomGrid[x][y] = val;
        }

        ArrayList<String> monsterPositions = Globals.split(lines.get(2), '|');
        monsters.clear();
        // Index 0 is the 'm' marker, so entries start at 1; the treasure loop below skips 't' the
        // same way.
        for (int i = 1; i < monsterPositions.size(); i++) {
            String position = monsterPositions.get(i);
            ArrayList<String> pieces = Globals.split(position, ',');

            int x = Integer.parseInt(pieces.get(0).trim());
            int y = Integer.parseInt(pieces.get(1).trim());
            monsters.add(new int[] { x, y });

        }

        ArrayList<String> treasurePositions = Globals.split(lines.get(3), '|');
        treasures.clear();
        for (int i = 1; i < treasurePositions.size(); i++) {
            String position = treasurePositions.get(i);
            ArrayList<String> pieces = Globals.split(position, ',');

            int x = Integer.parseInt(pieces.get(0).trim());
            int y = Integer.parseInt(pieces.get(1).trim());
            treasures.add(new int[] { x, y });

        }


    }

    /**
     * Writes the grid size, then every cell as "x,y,code" in x-then-y order joined by '|', then
     * the monster and the treasure anchors, each after an 'm' or 't' marker, one section per line.
     * A 2 by 1 grid of WALL and FLOOR with one monster at (0, 0) and no treasures gives
     * 2,1\n0,0,2|1,0,0\nm|0,0\nt\n.
     */
    public String getSaveData() {
        String result = "";
        result += "" + dw + "," + dh + "\n";
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                result += "" + x + "," + y + "," + roomGrid[x][y] + (x == dw-1 && y == dh-1 ? "" : "|");
            }
        }
        result += "\nm";
        for (int[] monster : monsters) {
            result += "|" + monster[0] + "," + monster[1];
        }
        result += "\nt";
        for (int[] treasure : treasures) {
            result += "|" + treasure[0] + "," + treasure[1];
        }
        result += "\n";
        return result;
    }

    /**
     * Grid cell used by aStar; equality compares coordinates only.
     */
    private class Node {
        private int x, y;

        public Node(int x, int y) {
            this.x = x;
            this.y = y;
        }
        public int getX() { return x; }
        public int getY() { return y; }

        public boolean equals(Node other) {
            return (this.x == other.x && this.y == other.y);
        }
    }
    /**
     * Scans linearly for the open node with the lowest fScore; ties keep the earlier node.
     */
    private int indexOfCheapest(float[][] fScores, ArrayList<Node> nodes) {
        int index = 0;
        for (int i = 1; i < nodes.size(); i++) {
            if (fScores[nodes.get(i).getX()][nodes.get(i).getY()] < fScores[nodes.get(index).getX()][nodes.get(index).getY()]) {
                index = i;
            }
        }
        return index;
    }




    /**
     * Runs A* from touchPoints[0] to touchPoints[1] over four-way moves of cost 1 through FLOOR
     * and FLOOR2, with open and closed sets held in plain lists. On reaching the goal, it walks
     * cameFrom back to the start, whose entry is null, so the path runs goal first. If the open
     * set empties, it sets aStarFailed. For start (2, 2) and goal (5, 2), the start's fScore is 0
     * + 3.
     */
    private void aStar() {
        float[][] gScore = new float[dw][dh];
        float[][] fScore = new float[dw][dh];
        Node[][] cameFrom = new Node[dw][dh];
        for (int x = 0; x < dw; x++) {
            for (int y = 0; y < dh; y++) {
                gScore[x][y] = Integer.MAX_VALUE;
                fScore[x][y] = Integer.MAX_VALUE;
            }
        }
        ArrayList<Node> closedSet = new ArrayList<Node>();
        ArrayList<Node> openSet = new ArrayList<Node>();

        // The touch points are read once here; setTouchPoint refuses changes while the thread
        // reference is set.
        Node start = new Node(touchPoints[0][0], touchPoints[0][1]);
        Node goal = new Node(touchPoints[1][0], touchPoints[1][1]);

        gScore[start.getX()][start.getY()] = 0;
        fScore[start.getX()][start.getY()] = heuristic(start, goal);
        openSet.add(start);
        while (!openSet.isEmpty()) {
            // Returns quietly if the points were reset meanwhile, so neither a path nor a failure
            // is reported.
            if (!hasValidTouchPoints()) return;
            int cindex = indexOfCheapest(fScore, openSet);
            Node current = openSet.remove(cindex);
            if (current.equals(goal)) {
                ArrayList<int[]> path = new ArrayList<int[]>();

                while (current != null) {
                    path.add(new int[] { current.getX(), current.getY()});
                    current = cameFrom[current.getX()][current.getY()];
                }
                // Shown only once whole, and not after the touch points were reset meanwhile.
                synchronized (this) {
                    if (hasValidTouchPoints()) pathFound = path;
                }
                return;
            }
            closedSet.add(current);

            ArrayList<int[]> neighbours = getNeighboursOf(current.getX(), current.getY());
            for (int[] neighbour : neighbours) {
                Node n = new Node(neighbour[0], neighbour[1]);
                if (!(roomGrid[n.getX()][n.getY()] == FLOOR || roomGrid[n.getX()][n.getY()] == FLOOR2)) continue;
                if (contains(closedSet, n)) continue;

                float tentativeGScore = gScore[current.getX()][current.getY()] + 1;
                // A node joins the open set before its score is compared. Unseen cells start at
                // Integer.MAX_VALUE, so the first path to a cell always sets its scores.
                if (!contains(openSet, n)) openSet.add(n);
                if (tentativeGScore >= gScore[n.getX()][n.getY()]) continue;

                cameFrom[n.getX()][n.getY()] = current;
                gScore[n.getX()][n.getY()] = tentativeGScore;
                fScore[n.getX()][n.getY()] = heuristic(n, goal) + gScore[n.getX()][n.getY()];
            }


        }
        aStarFailed = true;
    }

    /**
     * Floor means FLOOR or FLOOR2; the coordinates are not bounds-checked.
     */
    public boolean isFloor(int x, int y) {
        return (roomGrid[x][y] == FLOOR || roomGrid[x][y] == FLOOR2);
    }

    /**
     * Starts at most one search; nothing happens while a path is shown or a thread is set. The
     * thread clears its own reference and calls postInvalidate, which View allows from a non-UI
     * thread, so the result is redrawn.
     */
    public void pathfind() {
        if (pathFound != null) return;
        if (pathfindingThread != null) return;
        pathfindingThread = new Thread() {
            @Override
            public void run() {
                try {
                    aStar();
                    pathfindingThread = null;
                    imageViewHold.postInvalidate();
                }
                catch (Exception e) {

                }
            }
        };
        pathfindingThread.start();
    }

    /**
     * Reports a failure once. The flag is cleared as it is read, so later calls return false until
     * another search fails.
     */
    public boolean aStarFailed() {
        if (aStarFailed) {
            aStarFailed = false;
            return true;
        }
        return false;
    }



    public void setGridMode(int mode) {
        gridMode = mode;
    }

    /**
     * A value of 0 draws no grid lines, 1 draws black lines and any other positive value draws
     * white lines.
     */
    private int gridMode;
    /**
     * Draws in layers, each over the last: black background, cells, optional grid lines, the two
     * touch points in white, the path in half-transparent white (alpha 128), then the markers.
     */
    public void render(Canvas canvas, Paint paint) {
        canvas.drawColor(Color.BLACK);
        drawRooms(canvas, paint);

        if (gridMode > 0) {
            if (gridMode == 1) paint.setColor(Color.BLACK);
            else paint.setColor(Color.WHITE);

            // Lines sit on cell borders 1..dw-1 and 1..dh-1, so the outer edge of the map gets
            // none.
            for (int i = 1; i < dw; i++) {
                canvas.drawLine(pixelsToDP(i), 0, pixelsToDP(i), pixelsToDP(dh), paint);
            }
            for (int i = 1; i < dh; i++) {
                canvas.drawLine(0, pixelsToDP(i), pixelsToDP(dw), pixelsToDP(i), paint);
            }
        }
        paint.setColor(Color.WHITE);

        // Unset or non-floor touch points are not drawn.
        if (validTouchPoint(0)) {
            canvas.drawRect(pixelsToDP(touchPoints[0][0]), pixelsToDP(touchPoints[0][1]), pixelsToDP(touchPoints[0][0]+1), pixelsToDP(touchPoints[0][1]+1), paint);
        }
        if (validTouchPoint(1)) {
            canvas.drawRect(pixelsToDP(touchPoints[1][0]), pixelsToDP(touchPoints[1][1]), pixelsToDP(touchPoints[1][0]+1), pixelsToDP(touchPoints[1][1]+1), paint);
        }
        if (pathFound != null) {
            paint.setColor(Color.argb(128, 255, 255, 255));
            for (int[] cell : pathFound) {
                canvas.drawRect(pixelsToDP(cell[0]), pixelsToDP(cell[1]), pixelsToDP(cell[0]+1), pixelsToDP(cell[1]+1), paint);
            }
            paint.setColor(Color.WHITE);
        }
        drawMonstersAndTreasures(canvas, paint);
    }
    public void setEditMode(boolean editMode) {
        inEditMode = editMode;
    }

    /**
     * Each marker's bitmap is placed with its top-left corner at the anchor. Outside edit mode,
     * the i-th marker uses character i of randomMonsters or randomTreasures, so makeRandomOrders
     * must have run first. In edit mode every marker uses character '0' and gets a red one-cell
     * square at its anchor.
     */
    private void drawMonstersAndTreasures(Canvas canvas, Paint paint) {
        paint.setColor(Color.RED);
        int index = 0;
        if (monsterStyle == 0 || inEditMode) {
            for (int[] monster : monsters) {
                canvas.drawBitmap(Globals.getMonster2(context, (inEditMode ? '0' : randomMonsters.charAt(index))), pixelsToDP(monster[0]), pixelsToDP(monster[1]), paint);
                index++;
                if (inEditMode) {
                    canvas.drawRect(pixelsToDP(monster[0]), pixelsToDP(monster[1]), pixelsToDP(monster[0] + 1), pixelsToDP(monster[1] + 1), paint);
                }
            }
        }
        index = 0;
        if (treasureStyle == 0 || inEditMode) {
            for (int[] treasure : treasures) {
                canvas.drawBitmap(Globals.getTreasure2(context, (inEditMode ? '0' : randomTreasures.charAt(index))), pixelsToDP(treasure[0]), pixelsToDP(treasure[1]), paint);
                index++;
                if (inEditMode) {
                    canvas.drawRect(pixelsToDP(treasure[0]), pixelsToDP(treasure[1]), pixelsToDP(treasure[0] + 1), pixelsToDP(treasure[1] + 1), paint);

                }
            }
        }
    }
    /**
     * The sixteen tests together hold exactly when the anchors differ by at most 1 in both x and
     * y, which are the cases where two 2x2 blocks share a cell. For example, (3, 3) against (4, 2)
     * overlaps, while (3, 3) against (5, 3) does not.
     */
    private boolean wouldIntersect2x2(int x1, int y1, int x2, int y2) {
        // compares corner offsets of the two 2x2 blocks

        if (x1 == x2 && y1 == y2) return true;
        if (x1 == x2 && y1 + 1 == y2) return true;
        if (x1 + 1 == x2 && y1 == y2) return true;
        if (x1 + 1 == x2 && y1 + 1 == y2) return true;

        if (x1 == x2 + 1 && y1 == y2) return true;
        if (x1 == x2 + 1 && y1 + 1 == y2) return true;
        if (x1 + 1 == x2 + 1 && y1 == y2) return true;
        if (x1 + 1 == x2 + 1 && y1 + 1 == y2) return true;

        if (x1 == x2 && y1 == y2 + 1) return true;
        if (x1 == x2 && y1 + 1 == y2 + 1) return true;
        if (x1 + 1 == x2 && y1 == y2 + 1) return true;
        if (x1 + 1 == x2 && y1 + 1 == y2 + 1) return true;

        if (x1 == x2 + 1 && y1 == y2 + 1) return true;
        if (x1 == x2 + 1 && y1 + 1 == y2 + 1) return true;
        if (x1 + 1 == x2 + 1 && y1 == y2 + 1) return true;
        if (x1 + 1 == x2 + 1 && y1 + 1 == y2 + 1) return true;

        return false;
    }
}

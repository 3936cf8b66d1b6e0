/*
 * Keeps a fixed-capacity set of animated sprites in parallel arrays ordered by a sort key, and
 * shares images between sprites that name the same image path through a reference-counted bitmap
 * table. addSprite inserts a sprite in key order and gets its bitmap from loadBitmap; removeSprite
 * shifts later sprites down and hands the bitmap back to releaseBitmap. Each update call moves and
 * animates visible sprites and removes sprites killed since the last pass, and draw paints active,
 * unhidden sprites in array order. Sprite indices are array positions, so adding or removing one
 * sprite can change the index of others.
 */
package game;

import javax.microedition.lcdui.Graphics;

class SpritesHandler {

    /**
     * Passed, cast to short, to each new Bitmap.
     */
    private int containerWidth, containerHeight;

    /**
     * Per-sprite arrays share one slot index; slots 0 to spriteCount-1 are in use. frameSets holds
     * the frame numbers given to drawFrame and stays null until setAnimationFrames is called.
     */
    private int[][] frameSets;
    /**
     * Indexed by bitmap slot, not sprite slot: the number of sprites currently using bitmaps at
     * the same position.
     */
    private int[] refCounts;
    private int[] frameIndex;
    private int[] heights;
    private int[] bitmapIndex;
    private Bitmap[] bitmaps;

    private boolean[] active;
    private boolean[] playOnce;
    private boolean[] hidden;

    /**
     * Bounds both the sprite arrays and the bitmap table, since each sprite uses at most one
     * bitmap.
     */
    private int capacity;
    private int bitmapCount;
    private int spriteCount;
    private int[] posX;
    private int[] posY;
    /**
     * Slots stay in ascending sortKey order, so lower keys are drawn first and higher keys end up
     * on top.
     */
    private int[] sortKey;
    private int[] frameDelay;
    /**
     * Counts down once per update; the frame advances when it reaches zero or below.
     */
    private int[] frameTimer;
    private int[] velX;
    private int[] velY;
    private int[] widths;

    /**
     * Finds an existing bitmap by comparing image paths one by one, so two sprites with the same
     * path share one slot with a count of 2. A new path is appended to the table.
     */
    private int loadBitmap(String path, int columns, int rows) {
        int idx = 0;
        while ((idx < bitmapCount)
                && (path.compareTo(bitmaps[idx].getImageURL()) != 0)) {
            idx++;
        }
        if (idx < bitmapCount) {
            if (refCounts[idx] <= 0) {
                bitmaps[idx].load();
                // Clamps a count that fell to zero or below before the increment, so a reloaded
                // image restarts at 1.
                refCounts[idx] = 0;
            }
            refCounts[idx]++;
        } else {
            // The search ended at bitmapCount, which is the first free slot.
            bitmaps[idx] = new Bitmap((short) containerWidth,
                    (short) containerHeight, path, columns, rows);
            refCounts[idx] = 1;
            bitmapCount++;
        }
        return idx;
    }

    /**
     * At a count of zero the image is deloaded and dropped from the table by shifting later
     * entries down, and the sprites that use those entries follow them.
     */
    private void releaseBitmap(int idx) {
        refCounts[idx]--;
        if (refCounts[idx] <= 0) {
            bitmaps[idx].deload();
            for (int i = idx + 1; i < spriteCount; i++) {
                bitmaps[i - 1] = bitmaps[i];
                refCounts[i - 1] = refCounts[i];
            }
            for (int i = 0; i < spriteCount; i++) {
                if (bitmapIndex[i] > idx)
                    bitmapIndex[i]--;
            }
            bitmapCount--;
        }
    }

    public SpritesHandler(int capacity, int containerWidth, int containerHeight) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.capacity = capacity;
        spriteCount = 0;
        bitmapIndex = new int[capacity];
        widths = new int[capacity];
        heights = new int[capacity];
        frameIndex = new int[capacity];
        frameDelay = new int[capacity];
        frameTimer = new int[capacity];
        posX = new int[capacity];
        posY = new int[capacity];
        sortKey = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        frameSets = new int[capacity][];
        hidden = new boolean[capacity];
        active = new boolean[capacity];
        playOnce = new boolean[capacity];
        bitmapCount = 0;
        refCounts = new int[capacity];
        bitmaps = new Bitmap[capacity];
    }

    /**
     * Returns the new sprite's slot, or -1 when all capacity slots are full.
     */
    public int addSprite(String imageURL, int columns, int rows,
            int frameDly, int sKey, boolean playsOnce) {
        if (spriteCount == capacity)
            return -1;

        int idx = spriteCount;
        // Insertion step: shifts slots with a larger key up by one. Equal keys stop the loop, so a
        // new sprite goes after existing sprites with the same key.
        while ((idx > 0) && (sKey < sortKey[idx - 1])) {
            bitmapIndex[idx] = bitmapIndex[idx - 1];
            widths[idx] = widths[idx - 1];
            heights[idx] = heights[idx - 1];
            frameIndex[idx] = frameIndex[idx - 1];
            frameDelay[idx] = frameDelay[idx - 1];
            frameTimer[idx] = frameTimer[idx - 1];
            posX[idx] = posX[idx - 1];
            posY[idx] = posY[idx - 1];
            sortKey[idx] = sortKey[idx - 1];
            velX[idx] = velX[idx - 1];
            velY[idx] = velY[idx - 1];
            frameSets[idx] = frameSets[idx - 1];
            hidden[idx] = hidden[idx - 1];
            active[idx] = active[idx - 1];
            playOnce[idx] = playOnce[idx - 1];
            idx--;
        }

        // initializing
        if (frameDly < 0)
            frameDly = 0;
        frameDelay[idx] = frameDly;
        frameTimer[idx] = 0;
        frameIndex[idx] = 0;
        posX[idx] = 0;
        posY[idx] = 0;
        sortKey[idx] = sKey;
        velX[idx] = 0;
        velY[idx] = 0;
        frameSets[idx] = null;
        hidden[idx] = false;
        active[idx] = true;
        playOnce[idx] = playsOnce;
        // Loading happens after the shift, so it works on the final slot.
        bitmapIndex[idx] = loadBitmap(imageURL, columns, rows);
        widths[idx] = bitmaps[bitmapIndex[idx]].getWidth();
        heights[idx] = bitmaps[bitmapIndex[idx]].getHeight();
        spriteCount++;

        return idx;
    }

    /**
     * After this call the arrays are null, so the methods that index them cannot be used on this
     * handler again.
     */
    public void clear() {
        bitmapIndex = null;
        widths = null;
        heights = null;
        frameIndex = null;
        frameDelay = null;
        frameTimer = null;
        posX = null;
        posY = null;
        sortKey = null;
        velX = null;
        velY = null;
        frameSets = null;
        hidden = null;
        active = null;
        playOnce = null;
        for (int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = null;
        }
        bitmaps = null;
        spriteCount = 0;
        bitmapCount = 0;
        refCounts = null;
        System.gc();
    }

    /**
     * Only frame numbers from frameSets are drawn, at the top-left-anchored position.
     */
    public void draw(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            if (active[i] && !hidden[i]) {
                bitmaps[bitmapIndex[i]].drawFrame(g, posX[i], posY[i],
                        frameSets[i][frameIndex[i]],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public int getHeight(int idx) {
        return bitmaps[bitmapIndex[idx]].getHeight();
    }

    public int getWidth(int idx) {
        return bitmaps[bitmapIndex[idx]].getWidth();
    }

    public void initAnime(int idx) {
        frameIndex[idx] = 0;
    }

    public boolean isAnimed(int idx) {
        // Only a play-once sprite can report false, and only while it sits on its last frame.
        return (!playOnce[idx])
                || (frameIndex[idx] != frameSets[idx].length - 1);
    }

    public void kill(int idx) {
        active[idx] = false;
    }

    /**
     * Also used by update to apply the velocity once per pass.
     */
    public void move(int idx, int xDiff, int yDiff) {
        posX[idx] += xDiff;
        posY[idx] += yDiff;
    }

    public void removeSprite(int idx) {
        if (spriteCount == 0) // without sprites
            return;

        // Saved before the shift, which overwrites bitmapIndex[idx] with the next sprite's entry.
        int removedBitmap = bitmapIndex[idx];
        for (int i = idx + 1; i < spriteCount; i++) {
            bitmapIndex[i - 1] = bitmapIndex[i];
            widths[i - 1] = widths[i];
            heights[i - 1] = heights[i];
            frameIndex[i - 1] = frameIndex[i];
            frameDelay[i - 1] = frameDelay[i];
            frameTimer[i - 1] = frameTimer[i];
            posX[i - 1] = posX[i];
            posY[i - 1] = posY[i];
            sortKey[i - 1] = sortKey[i];
            velX[i - 1] = velX[i];
            velY[i - 1] = velY[i];
            frameSets[i - 1] = frameSets[i];
            hidden[i - 1] = hidden[i];
            active[i - 1] = active[i];
            playOnce[i - 1] = playOnce[i];
        }
        releaseBitmap(removedBitmap);
        spriteCount--;
    }

    /**
     * Stores the caller's array itself, so later changes to it affect this sprite. Restarts the
     * animation at the first entry.
     */
    public void setAnimationFrames(int idx, int[] frames) {
        frameSets[idx] = frames;
        frameIndex[idx] = 0;
    }

    public void setHide(int idx, boolean state) {
        hidden[idx] = state;
    }

    public void setPosition(int idx, int x, int y) {
        posX[idx] = x;
        posY[idx] = y;
    }

    public void setVelocity(int idx, int dx, int dy) {
        velX[idx] = dx;
        velY[idx] = dy;
    }

    /**
     * Hidden sprites are skipped entirely, so they neither move nor animate. With a frameDelay of
     * 3, a new sprite's timer goes from 0 to -1 on the first pass, so it advances to frame 1 and
     * the timer resets to 3; after that it advances on every third pass.
     */
    public void update() {
        for (int i = 0; i < spriteCount; i++) {
            // Removal shifts the next sprite into slot i, and the rest of this pass then works on
            // that sprite.
            if (!active[i]) { // killed while updating
                removeSprite(i);
                if (i >= spriteCount)
                    return;
            }

            if (hidden[i])
                continue;

            move(i, velX[i], velY[i]);

            // With a frameDelay of 0, the timer is at or below zero on every pass, so the frame
            // advances on each update.
            frameTimer[i]--;
            if (frameTimer[i] <= 0) {
                frameTimer[i] = frameDelay[i];
                frameIndex[i]++;
                // Past the end, a play-once sprite holds its last frame and any other sprite goes
                // back to frame 0.
                if (frameIndex[i] >= frameSets[i].length) {
                    if (playOnce[i]) {
                        frameIndex[i] = frameSets[i].length - 1;
                    } else {
                        frameIndex[i] = 0;
                    }
                }
            }
        }
    }

    public void updateSprite(int idx) {
    }

}

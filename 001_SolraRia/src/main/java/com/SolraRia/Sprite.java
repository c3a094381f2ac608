/*
 * Each frame is a record of six ints: source x, source y, width, height, then x and y draw
 * offsets. The grid constructors set the offsets to zero, and the data constructor reads all six
 * as big-endian signed 16-bit values. draw applies the offsets and the current transform, then
 * drawFrame copies the region only if it lies inside the image. After release the frames remain,
 * but drawing does nothing and getByte returns 0.
 */
package com.SolraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one image: a uniform grid, or rectangles with offsets and a sequence from a data resource.
public final class Sprite {
    public int[][] frames;
    public int cellWidth;
    public int cellHeight;
    public int byteCount;
    private byte[] sequence;
    private Image image;
    private int transform;

    public Sprite(int id, int pack, int cols, int rows) {
        this(Utils.createImage(id, pack), cols, rows);
    }

    public Sprite(Image img, int cols, int rows) {
        this.image = img;
        // Integer division drops leftover pixels: a 100-pixel-wide image cut into 3 columns gives
        // 33-pixel cells, and the last pixel column is never used.
        this.cellWidth = Utils.getImageWidth(img) / cols;
        this.cellHeight = Utils.getImageHeight(img) / rows;
        this.frames = new int[cols * rows][];
        for (int i = 0; i < this.frames.length; i++) {
            // Frames are numbered row by row: with 4 columns, frame 5 sits at column 1 of row 1.
            this.frames[i] = new int[] { i % cols * this.cellWidth, i / cols * this.cellHeight, this.cellWidth, this.cellHeight, 0, 0 };
        }
    }

    public Sprite(int imageId, int dataId, int pack) {
        this.image = Utils.createImage(imageId, pack);
        byte[] data = ResourceLoader.loadData(dataId, pack);
        // Missing data becomes two zero bytes, which are read as zero frames and an empty
        // sequence.
        if (data == null) {
            data = new byte[2];
        }
        int p = 0;
        // The data layout is a frame-count byte, then 12 bytes per frame, then a sequence-length
        // byte and that many sequence bytes.
        int count = data[p++] & 0xFF;
        this.frames = new int[count][6];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 6; j++) {
                // The cast to short sign-extends, so the bytes 0xFF 0xF6 give -10, which allows
                // negative offsets.
                this.frames[i][j] = (short) ((data[p] << 8) | (data[p + 1] & 0xFF));
                p += 2;
            }
        }
        this.byteCount = data[p++] & 0xFF;
        this.sequence = new byte[this.byteCount];
        System.arraycopy(data, p, this.sequence, 0, this.byteCount);
    }

    public final int getFrameWidth(int frame) {
        return this.frames[frame][2];
    }

    public final int getFrameHeight(int frame) {
        return this.frames[frame][3];
    }

    /**
     * The step is clamped into the sequence: with 5 bytes, step 9 returns byte 4 and step -1
     * returns byte 0.
     */
    public final int getByte(int step) {
        if (this.byteCount == 0) {
            return 0;
        }
        if (step >= this.byteCount) {
            step = this.byteCount - 1;
        }
        if (step < 0) {
            step = 0;
        }
        return this.sequence[step] & 0xFF;
    }

    public final void setTransform(int transform) {
        this.transform = transform;
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        int[] f = this.frames[frame];
        // In MIDP, transform 2 is TRANS_MIRROR. When mirrored, the offset is applied leftward and
        // the width is subtracted so the frame flips about x: with offset 4 and width 10 at x 50,
        // drawing starts at 36 instead of 54.
        if (this.transform == 2) {
            x -= f[4] + f[2];
        } else {
            x += f[4];
        }
        // Anchor 20 is TOP|LEFT, so x and y give the frame's top-left corner.
        drawFrame(g, frame, x, y + f[5], 20, this.transform);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        int[] f = this.frames[frame];
        // drawRegion throws IllegalArgumentException for a region beyond the source image, so such
        // frames and empty frames are skipped silently.
        if (this.image == null || f[2] <= 0 || f[3] <= 0
                || f[0] < 0 || f[1] < 0 || f[0] + f[2] > this.image.getWidth() || f[1] + f[3] > this.image.getHeight()) {
            return;
        }
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], transform, x, y, anchor);
    }

    /**
     * byteCount is reset so that getByte returns 0 instead of indexing the cleared sequence.
     */
    public final void release() {
        this.image = null;
        this.sequence = null;
        this.byteCount = 0;
    }
}

/*
 * Holds a list of sprite pieces, each placing one frame rectangle at an offset with its own flip
 * flags, and draws or measures them together. readBoxes fills the pieces from a byte buffer.
 * setFrames supplies the shared frame table that each piece's third column indexes. Both must be
 * called before draw, getWidth or getHeight.
 */
package unnamed;

import java.lang.reflect.Array;

class HitBoxSet {

    /**
     * Read as a signed byte, so counts above 127 come out negative and yield no pieces.
     */
    private byte count;

    /**
     * Each row holds two offsets, a frame index and flag bits.
     */
    private short[][] boxes;

    private short[][] frames;

    public HitBoxSet() {
    }

    /**
     * Spans the offsets in column 1 plus the frames' column 3 over all pieces. Example: offsets 0
     * and 10 with extents 20 and 30 give min 0 and max 40, so the result is 40.
     */
    public int getWidth() {
        int result = 0;
        if (this.count > 0) {
            short min = this.boxes[0][1];
            int max = this.frames[this.boxes[0][2]][3] + this.boxes[0][1];

            for (int i = 1; i < this.count; ++i) {
                if (min > this.boxes[i][1]) {
                    min = this.boxes[i][1];
                }

                if (max < this.boxes[i][1] + this.frames[this.boxes[i][2]][3]) {
                    max = this.boxes[i][1] + this.frames[this.boxes[i][2]][3];
                }
            }

            return max - min;
        }

        return result;
    }

    /**
     * Each piece takes six bytes, two shorts then two bytes, so a count of 2 consumes 13 bytes
     * including the count; returns the offset just past them.
     */
    public int readBoxes(byte[] data, int offset) {
        this.count = data[offset];
        offset += 1;
        if (this.count > 0) {
            int[] dimensions = new int[]{this.count, 4};
            this.boxes = (short[][]) Array.newInstance(Short.TYPE, dimensions);

            for (int i = 0; i < this.count; ++i) {
                this.boxes[i][0] = Tools.readShort(data, offset);
                offset += 2;
                this.boxes[i][1] = Tools.readShort(data, offset);
                offset += 2;
                this.boxes[i][2] = data[offset++];
                this.boxes[i][3] = data[offset++];
            }
        }

        return offset;
    }

    public void draw(CanvasGraphics g, Picture image, int x, int y, short transform) {
        if (this.count != 0) {
            for (int i = 0; i < this.count; ++i) {
                // Piece flags are XORed with the caller's transform, so flipping an already
                // flipped piece cancels the flip. Bit 2 mirrors the x offset and bit 1 mirrors the
                // y offset about the origin; when bit 4096 is set, the frame's other extent is
                // used.
                short flags = (short) (this.boxes[i][3] ^ transform);
                short dx = this.boxes[i][0];
                if ((flags & 2) != 0) {
                    if ((flags & 4096) != 0) {
                        dx = (short) (-(dx + this.frames[this.boxes[i][2]][3]));
                    } else {
                        dx = (short) (-(dx + this.frames[this.boxes[i][2]][2]));
                    }
                }

                short dy = this.boxes[i][1];
                if ((flags & 1) != 0) {
                    if ((flags & 4096) != 0) {
                        dy = (short) (-(dy + this.frames[this.boxes[i][2]][2]));
                    } else {
                        dy = (short) (-(dy + this.frames[this.boxes[i][2]][3]));
                    }
                }

                Tools.drawImage(g, x + dx, y + dy, image, this.frames[this.boxes[i][2]][0], this.frames[this.boxes[i][2]][1], this.frames[this.boxes[i][2]][2], this.frames[this.boxes[i][2]][3], flags);
            }
        }

    }

    public void setFrames(short[][] frames) {
        this.frames = frames;
    }

    public int getHeight() {
        if (this.count > 0) {
            short min = this.boxes[0][0];
            int max = this.frames[this.boxes[0][2]][2] + this.boxes[0][0];

            for (int i = 1; i < this.count; ++i) {
                if (min > this.boxes[i][0]) {
                    min = this.boxes[i][0];
                }

                if (max < this.boxes[i][0] + this.frames[this.boxes[i][2]][2]) {
                    max = this.boxes[i][0] + this.frames[this.boxes[i][2]][2];
                }
            }

            return max - min;
        }

        return 0;
    }
}

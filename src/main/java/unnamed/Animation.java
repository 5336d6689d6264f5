/*
 * Plays sprite animations cut from one sheet picture: parse reads a binary table of rectangles,
 * then frames built on those rectangles, then sequences built on the frames, and draw hands the
 * selected sequence the sheet to render. The loaders fetch the sheet and a .dat file, parse it,
 * then turn looping on and select sequence 0. current picks the sequence that draw and the
 * current-sequence getters use, and previous lets setSequence rewind a sequence only when the
 * selection changes. copy shares the parsed rectangles, frames and sheet but clones each sequence,
 * so copies keep their own playback position.
 */
package unnamed;

import java.io.InputStream;

public class Animation {
    public boolean enabled = true;
    private Picture sheet;
    private byte sequenceCount;
    private byte current = 0;
    /**
     * Last selected sequence; it starts equal to current, so setSequence(0) on a fresh object does
     * not rewind anything.
     */
    private byte previous = 0;
    private byte frameCount;
    private short rectCount;
    private FrameAnimation[] sequences;
    private short[][] rects;
    private HitBoxSet[] frames;

    /**
     * The copy starts enabled with current and previous at 0; the rectangle table, frame boxes and
     * sheet are the same objects as in this one.
     */
    public Animation copy() {
        Animation result = new Animation();
        result.sequenceCount = this.sequenceCount;
        result.sequences = new FrameAnimation[result.sequenceCount];
        int i = 0;

        for (int count = this.sequenceCount; i < count; ++i) {
            result.sequences[i] = this.sequences[i].copy();
        }

        result.frames = this.frames;
        result.rectCount = this.rectCount;
        result.rects = this.rects;
        result.frameCount = this.frameCount;
        result.sheet = this.sheet;
        return result;
    }

    public void setSequence(int index) {
        // Any index at or above sequenceCount falls back to 0: with 3 sequences, setSequence(5)
        // selects sequence 0.
        this.current = (byte) (index >= this.sequenceCount ? 0 : index);
        // Rewinds to frame 0 only on a change, so calling this every tick with the same index
        // keeps playback running.
        if (this.previous != this.current) {
            this.previous = this.current;
            this.sequences[this.current].setFrame((byte) 0);
        }

    }

    public void draw(CanvasGraphics graphics, int x, int y, int anchor) {
        // Nothing is drawn while disabled or before a successful parse, when sequenceCount is
        // still 0.
        if (this.enabled && this.current < this.sequenceCount && this.sequences[this.current] != null) {
            this.sequences[this.current].play(graphics, this.sheet, x, y, (short) anchor);
        }

    }

    public void drawSequence(CanvasGraphics graphics, int sequence, int frame, int x, int y, int anchor) {
        this.setSequence(sequence);
        // Set after setSequence so the requested frame wins over the rewind that a sequence change
        // causes.
        this.sequences[this.current].setFrame((byte) frame);
        this.draw(graphics, x, y, anchor);
    }

    public void drawFrame(CanvasGraphics graphics, int sequence, int x, int y, boolean looping, int anchor) {
        if (this.enabled) {
            // The cast wraps the index into byte range before setSequence checks it, so 260
            // becomes 4.
            this.setSequence((byte) sequence);
            this.setLooping(looping);
            this.draw(graphics, x, y, anchor);
        }

    }

    public void setSheet(Picture sheet) {
        this.sheet = sheet;
    }

    public void loadFromSheet(Picture sheet, String datName) {
        this.setSheet(sheet);

        try {
            InputStream stream = Tools.openCommonAsset("/res/ani/" + datName + ".dat");
            // A null stream is only logged; the read below then throws, and the catch returns with
            // no sequences loaded.
            if (stream == null) {
                Tools.logDebug("animation init is " + stream + "  , dat = " + datName);
            }

            // The whole .dat must fit in one 8000-byte buffer and arrive from a single read;
            // parsing starts at offset 0.
            byte[] buffer = new byte[8000];
            stream.read(buffer);
            this.parse(buffer, 0);
            stream.close();
        } catch (Exception e) {
            Tools.logDebug("Open /res/ani/" + datName + ".dat error!");
            return;
        }

        // Reached only after a successful load, because a failure returns from the catch first.
        this.setLooping(true);
        this.setSequence(0);
    }

    public void loadFromPaths(String imageName, String datName) {
        Picture sheet = Tools.loadImage("/res/pic/" + imageName + ".png");
        this.loadFromSheet(sheet, datName);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void parse(byte[] data, int offset) {
        try {
            // The rectangle count is one byte taken as unsigned, so -56 becomes 200.
            this.rectCount = data[offset];
            if (this.rectCount < 0) {
                this.rectCount = (short) (this.rectCount + 256);
            }

            ++offset;
            // Each rectangle is four shorts of two bytes each, so the table takes rectCount * 8
            // bytes.
            this.rects = new short[this.rectCount][4];

            int i;
            int index;
            for (index = 0; index < this.rectCount; ++index) {
                for (i = 0; i < 4; ++i) {
                    this.rects[index][i] = Tools.readShort(data, offset);
                    offset += 2;
                }
            }

            this.frameCount = data[offset];
            ++offset;
            this.frames = new HitBoxSet[this.frameCount];

            for (index = 0; index < this.frameCount; ++index) {
                this.frames[index] = new HitBoxSet();
                // readBoxes returns the offset just past its record, which chains each frame's
                // read to the next one; every frame is then bound to the shared rectangle table.
                offset = this.frames[index].readBoxes(data, offset);
                this.frames[index].setFrames(this.rects);
            }

            this.sequenceCount = data[offset];
            this.sequences = new FrameAnimation[this.sequenceCount];
            i = offset + 1;

            for (index = 0; index < this.sequenceCount; ++index) {
                this.sequences[index] = new FrameAnimation();
                // Each sequence also returns its end offset and is bound to the shared frame
                // array.
                i = this.sequences[index].parseFrames(data, i);
                this.sequences[index].setParts(this.frames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getCurrentDuration() {
        return this.sequences[this.current].maxWidth();
    }

    public void resetSequence(int index) {
        // Rewinds whichever sequence setSequence last selected.
        this.sequences[this.current].setFrame((byte) 0);
    }

    public void loadFromScreen(String imageName, String datName) {
        Picture sheet = Tools.loadVipImage("/res/pic/" + imageName + ".png");
        this.setSheet(sheet);

        try {
            // Follows the same steps as loadFromSheet, but the picture and data come from the vip
            // asset methods and the data must fit in 3000 bytes.
            InputStream stream = Tools.openVipAsset("/res/ani/" + datName + ".dat");
            if (stream == null) {
                Tools.logDebug("animation initByScreen is " + stream + "  , dat = " + datName);
            }

            byte[] buffer = new byte[3000];
            stream.read(buffer);
            this.parse(buffer, 0);
            stream.close();
        } catch (Exception e) {
            Tools.logDebug("Open /res/ani/" + datName + ".dat error!");
            return;
        }

        this.setLooping(true);
        this.setSequence(0);
    }

    public void setLooping(boolean looping) {
        // An animation whose data could not be read has no sequences.
        if (this.current < this.sequenceCount) {
            this.sequences[this.current].setLooping(looping);
        }
    }

    public int getCurrentFrame() {
        return this.sequences[this.current].maxHeight();
    }

    /**
     * index must be below sequenceCount; there is no fallback here as there is in setSequence.
     */
    public int getSequenceFrames(int index) {
        return this.sequences[index].totalTime();
    }

    public int getSequenceStep(int index) {
        return this.sequences[index].getFrameCount();
    }

    public void releaseSheet() {
        this.sheet = null;
    }

    public void releaseAll() {
        // Rewinds every sequence and keeps the sheet.
        for (int i = 0; i < this.sequenceCount; ++i) {
            this.sequences[i].rewind();
        }

    }

    public boolean isFinished() {
        return this.sequences[this.current].isFinished();
    }

    /**
     * Drops only the sheet reference; parsed data and playback state remain, and draw then passes
     * a null sheet to the sequence.
     */
    public void reset() {
        this.releaseSheet();
    }
}

/*
 * Plays a list of frames, each pairing a part index into a HitBoxSet array with a duration in
 * ticks. parseFrames fills the list from bytes and setParts supplies the parts; both must be set
 * before play, maxWidth, maxHeight or isFinished. Each play call draws the current part and counts
 * one tick, moving on when the frame's duration is reached. At the end it wraps to the start when
 * looping, or else stays on the last frame, which is when isFinished turns true.
 */
package unnamed;

import java.lang.reflect.Array;

class FrameAnimation {
    /**
     * debugLabel and debugStep record how far the last play call got and which indices it saw.
     */
    public static String debugLabel;
    public static int debugStep = 0;
    public byte[][] frames;
    private byte frameCount;
    private HitBoxSet[] parts;
    private short frameTick = 0;
    private byte frameIndex = 0;
    private boolean looping = true;

    public FrameAnimation() {
    }

    /**
     * Reads a count byte and then two bytes per frame, returning the index just past them. Bytes
     * 2, 0, 3, 1, 5 at nIndex give frames {0,3} and {1,5} and return nIndex + 5.
     */
    public int parseFrames(byte[] bs, int nIndex) {
        int nLen = nIndex + 1;
        this.frameCount = bs[nIndex];
        this.frames = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{this.frameCount, 2});
        for (int i = 0; i < this.frameCount; i++) {
            for (int j = 0; j < 2; j++) {
                int nLen2 = nLen + 1;
                this.frames[i][j] = bs[nLen];
                nLen = nLen2;
            }
        }
        return nLen;
    }

    /**
     * The copy shares the frames and parts arrays but starts at frame 0 with its own tick count
     * and with looping on, so several copies can play one animation independently.
     */
    public FrameAnimation copy() {
        FrameAnimation animation = new FrameAnimation();
        animation.frameCount = this.frameCount;
        animation.frames = this.frames;
        animation.parts = this.parts;
        return animation;
    }

    /**
     * Indices at or above frameCount are ignored.
     */
    public void setFrame(int nW) {
        if (nW < this.frameCount) {
            this.frameTick = 0;
            this.frameIndex = (byte) nW;
        }
    }

    public void play(CanvasGraphics g, Picture pic, int nX, int nY, short style) {
        if (this.frameCount != 0) {
            debugLabel = "";
            debugStep = 0;
            if (this.frames != null && this.frameIndex < this.frames.length) {
                debugLabel = "a" + ((int) this.frameIndex) + "b" + this.frames.length;
            }
            debugStep = 1;
            if (this.parts != null && this.frames[this.frameIndex][0] < this.parts.length) {
                debugLabel = String.valueOf(debugLabel) + "c" + ((int) this.frames[this.frameIndex][0]) + "d" + this.parts.length;
            }
            debugStep = 2;
            this.parts[this.frames[this.frameIndex][0]].draw(g, pic, nX, nY, style);
            debugStep = 3;
            this.frameTick = (short) (this.frameTick + 1);
            // With durations 3 and 5, frame 0 is drawn 3 times and frame 1 five times; a
            // non-looping animation then keeps drawing frame 1.
            if (this.frameTick >= this.frames[this.frameIndex][1]) {
                this.frameIndex = (byte) (this.frameIndex + 1);
                debugStep = 4;
                if (this.frameIndex >= this.frameCount) {
                    if (this.looping) {
                        this.frameTick = 0;
                        this.frameIndex = 0;
                    } else {
                        this.frameIndex = (byte) (this.frameCount - 1);
                    }
                } else {
                    this.frameTick = 0;
                }
            }
            debugStep = 5;
        }
    }

    public void setLooping(boolean l_en) {
        this.looping = l_en;
    }

    public void setParts(HitBoxSet[] subSets2) {
        this.parts = subSets2;
    }

    /**
     * The sum of all durations: frames {0,3} and {1,5} give 8 ticks.
     */
    public int totalTime() {
        int total = 0;
        for (int i = 0; i < this.frameCount; i++) {
            total += this.frames[i][1];
        }
        return total;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public void rewind() {
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    /**
     * The widest part used by any frame, or 0 when there are no frames; maxHeight does the same
     * for heights.
     */
    public int maxWidth() {
        if (this.frameCount > 0) {
            int wR = this.parts[this.frames[0][0]].getWidth();
            for (int i = 1; i < this.frameCount; i++) {
                if (wR < this.parts[this.frames[i][0]].getWidth()) {
                    wR = this.parts[this.frames[i][0]].getWidth();
                }
            }
            return wR;
        }
        return 0;
    }

    public int maxHeight() {
        if (this.frameCount > 0) {
            int HR = this.parts[this.frames[0][0]].getHeight();
            for (int i = 1; i < this.frameCount; i++) {
                if (HR < this.parts[this.frames[i][0]].getHeight()) {
                    HR = this.parts[this.frames[i][0]].getHeight();
                }
            }
            return HR;
        }
        return 0;
    }

    /**
     * Needs the last frame with its full duration reached. Once play clamps, frameTick stays at or
     * above that duration, so this stays true until rewind or setFrame.
     */
    public boolean isFinished() {
        if (this.looping || this.frameTick < this.frames[this.frameIndex][1] || this.frameIndex != this.frameCount - 1) {
            return false;
        }
        return true;
    }
}

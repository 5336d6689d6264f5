/*
 * Supplies pictures from two caches of 30 slots each: one keyed by numeric id and filled from
 * packed entries in equip.dat, the other keyed by resource path and filled by loading that file.
 * getInstance creates the single instance and has loadIndex read the id table. When getById misses
 * its cache, findIndexById searches that table's ids, sizes and derived offsets. loadById then
 * skips to the entry, reads it, and has buildPng wrap it with the fixed signature, header and end
 * chunks before decoding. Both caches evict by shifting out the oldest insertion.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ImageManager {
    /**
     * Byte position of each entry in equip.dat, computed in loadIndex rather than read from the
     * file.
     */
    private int[] entryOffsets;
    private short[] entrySizes;

    private short[] entryIds;
    private int entryCount;

    /**
     * Parallel to imageIds; only the first idCount slots are live.
     */
    private Picture[] idImages;
    /**
     * Parallel to imageNames; only the first namedCount slots are live.
     */
    private Picture[] namedImages;
    private short idCount;
    private byte[] ihdrChunk;
    private short namedCount;
    private String[] imageNames;
    private byte[] pngSignature;
    private byte[] iendChunk;
    private short[] imageIds;

    // Assembles a PNG from stored chunk data: signature, IHDR, palette, a generated tRNS chunk, image data and IEND.
    private Picture buildPng(byte[] data) {
        // The first 4 bytes of data are the palette chunk's length field, so that whole chunk
        // spans paletteLength + 12 bytes (length, type, data, CRC) and is copied unchanged to
        // offset 33, right after the signature and header.
        int paletteLength = Tools.readIntBigEndian(data, 0);
        int colorCount = paletteLength / 3;
        // The image chunk's length sits 4 bytes past the palette chunk's end, and those 4 leading
        // bytes are copied along with the chunk further down.
        int dataLength = Tools.readIntBigEndian(data, paletteLength + 12 + 4);
        // Worked example: a 48-byte palette gives 16 colours, and its 60-byte palette chunk fills
        // offsets 33 to 92, so the tRNS chunk starts at 93.
        byte[] png = new byte[paletteLength + 12 + 33 + (colorCount + 12) + (dataLength + 12) + 12];
        System.arraycopy(this.pngSignature, 0, png, 0, 8);
        System.arraycopy(this.ihdrChunk, 0, png, 8, 25);
        System.arraycopy(data, 0, png, 33, paletteLength + 12);
        int trnsStart = paletteLength + 12 + 33;
        // The tRNS length is one byte per palette colour, and the chunk's type bytes follow it.
        Tools.writeIntBigEndian(png, trnsStart, colorCount);
        int pos = trnsStart + 4;
        png[pos++] = 116;
        png[pos++] = 82;
        png[pos++] = 78;
        png[pos++] = 83;
        int i = 0;

        // every palette entry opaque except the last one
        while (i < colorCount - 1) {
            png[pos++] = -1;
            i++;
        }

        png[pos++] = 0;
        // Copies the 4 leading bytes and the image chunk of dataLength + 12 bytes in one call.
        System.arraycopy(data, paletteLength + 12, png, pos, dataLength + 4 + 12);
        pos += dataLength + 4 + 12;
        System.arraycopy(this.iendChunk, 0, png, pos, 12);
        pos += 12;
        // Decodes only the pos bytes actually written.
        return Picture.decodeByteArray(png, 0, pos);
    }

    private static ImageManager instance;

    /**
     * Created on first call and the loadIndex result is not checked; if loading fails before the
     * table is built, entryIds stays null and findIndexById reports -1 for every id.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
            instance.loadIndex();
        }

        return instance;
    }

    /**
     * When all 30 slots are used, entries 1 to 29 shift down by one, which drops slot 0 (the
     * earliest insertion still held), and the new image goes into slot 29. A cache hit in getById
     * does not move its entry, so eviction follows insertion order.
     */
    private void cacheById(int id, Picture image) {
        byte cacheSize = 30;
        if (idCount >= cacheSize) {
            int i = 0;

            for (int last = cacheSize - 1; i < last; ++i) {
                imageIds[i] = imageIds[i + 1];
                idImages[i] = idImages[i + 1];
            }

            idImages[cacheSize - 1] = null;
            idImages[cacheSize - 1] = image;
            imageIds[cacheSize - 1] = (short) id;
        } else {
            imageIds[idCount] = (short) id;
            idImages[idCount] = image;
            ++idCount;
        }

    }

    private Picture loadById(int id) {
        Picture pic = null;
        byte[] buffer = new byte[1024];
        // -1 means the id is not in the index, and null is returned without opening the file.
        int entryIndex = this.findIndexById(id);
        if (entryIndex != -1) {
            InputStream stream = null;
            try {
                stream = Tools.openCommonAsset("/res/item/equip.dat");
            } catch (Exception e) {
            }

            try {
                // Entry offsets count from the start of the file, so each load opens a fresh
                // stream and skips from there.
                skipFully(stream, entryOffsets[entryIndex]);
                // An entry must fit in the 1024-byte buffer.
                readFully(stream, buffer, 0, this.entrySizes[entryIndex]);
                stream.close();
            } catch (Exception e) {
            }
            pic = buildPng(buffer);
        }

        return pic;
    }

    /**
     * Loops because one read may return fewer bytes than requested; at end of stream it returns
     * the count read so far.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = stream.read(buffer, offset + total, length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * skip may return 0 without being at the end, so a single read tells the two cases apart: a
     * byte read counts as one skipped, and -1 ends the loop.
     */
    private static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0) {
            long n = stream.skip(count);
            if (n <= 0) {
                if (stream.read() < 0) {
                    break;
                }
                n = 1;
            }
            count -= n;
        }
    }

    // Binary search over the sorted entry ids.
    private int findIndexById(int id) {
        if (this.entryIds == null) {
            return -1;
        }
        int left = 0;
        int right = this.entryCount - 1;

        // Example with ids 3, 7, 9 searching for 8: midpoint 1 holds 7, so left becomes 2;
        // midpoint 2 holds 9, and since midPoint equals left the search returns -1 instead of
        // letting right drop below left.
        while (true) {
            int midPoint = (right + left) / 2;
            if (id == this.entryIds[midPoint]) {
                return midPoint;
            }

            if (left == right) {
                return -1;
            }

            if (id < this.entryIds[midPoint]) {
                if (midPoint == left) {
                    return -1;
                }

                right = midPoint - 1;
            } else {
                if (midPoint == right) {
                    return -1;
                }

                left = midPoint + 1;
            }
        }

    }

    /**
     * Returns the cache slot chosen by addImage, or -1 if the picture could not be loaded.
     */
    private int loadNamed(String imagePath) {
        Picture image = Tools.loadImage(imagePath);
        if (image == null) {
            Tools.logTagged("ImageManager", "addItem", "can't load image " + imagePath);
            return -1;
        } else {
            return this.addImage(imagePath, image);
        }
    }

    private int findCachedIndex(int id) {
        for (int i = 0; i < this.idCount; ++i) {
            if (this.imageIds[i] == id) {
                return i;
            }
        }

        return -1;
    }

    private int loadNamedScaled(String imagePath) {
        Picture image = Tools.loadImage(imagePath);
        if (image == null) {
            Tools.logTagged("ImageManager", "addItem", "can't load image " + imagePath);
            return -1;
        } else {
            // Stores the alpha-applied copy under the plain path, so the list never holds both
            // versions of one path. Whichever of getByName or getScaledByName loads a path first
            // decides what both later return for it.
            return this.addImage(imagePath, Tools.applyAlpha(image, 164));
        }
    }

    /**
     * Linear search over the live slots; compareTo returning 0 means the strings are equal.
     */
    private int findNamedIndex(String imagePath) {
        for (int i = 0; i < this.namedCount; ++i) {
            if (this.imageNames[i].compareTo(imagePath) == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same insertion-order eviction as cacheById and returns the slot the image went to,
     * which is 29 once the list is full. Names are not checked for duplicates, and findNamedIndex
     * returns the earliest match.
     */
    public int addImage(String imageName, Picture image) {
        if (this.namedCount >= 30) {
            int i = 0;

            for (int last = 29; i < last; ++i) {
                this.namedImages[i] = this.namedImages[i + 1];
                this.imageNames[i] = this.imageNames[i + 1];
            }

            this.namedImages[29] = image;
            this.imageNames[29] = imageName;
            return 29;
        } else {
            this.imageNames[this.namedCount] = imageName;
            this.namedImages[this.namedCount] = image;
            short returnValue = this.namedCount;
            ++this.namedCount;
            return returnValue;
        }
    }

    public Picture getById(int id) {
        int index = this.findCachedIndex(id);
        Picture image;
        if (index >= 0) {
            image = this.idImages[index];
        } else {
            image = this.loadById(id);
            if (image != null) {
                this.cacheById(id, image);
            }
        }

        return image;
    }

    public Picture getByName(String imagePath) {
        Picture image;
        int index = this.findNamedIndex(imagePath);
        if (index >= 0) {
            image = this.namedImages[index];
        } else {
            int loadedIndex = this.loadNamed(imagePath);
            if (loadedIndex >= 0) {
                image = this.namedImages[loadedIndex];
            } else {
                image = null;
            }
        }
        return image;
    }

    public Picture getScaledByName(String imagePath) {
        Picture image;
        int index = this.findNamedIndex(imagePath);
        if (index >= 0) {
            image = this.namedImages[index];
        } else {
            int loadedIndex = this.loadNamedScaled(imagePath);
            if (loadedIndex >= 0) {
                image = this.namedImages[loadedIndex];
            } else {
                image = null;
            }
        }
        return image;
    }

    /**
     * Releases and drops only the named pictures; the id cache keeps its images.
     */
    public void clear() {
        for (int i = 0; i < this.namedImages.length; ++i) {
            if (this.namedImages[i] != null) {
                this.namedImages[i].release();
                this.namedImages[i] = null;
            }
        }

        for (int i = 0; i < this.imageNames.length; ++i) {
            this.imageNames[i] = null;
        }

        this.namedCount = 0;
    }

    /**
     * The header is a 2-byte entry count followed by 4 bytes per entry (an id, then a size), so
     * the 2048-byte buffer limits the table to 512 entries.
     */
    public boolean loadIndex() {
        byte[] tempBuffer = new byte[2048];

        try {
            InputStream stream = Tools.openCommonAsset("/res/item/equip.dat");
            if (stream == null) {
                return false;
            }
            readFully(stream, tempBuffer, 0, 2);
            this.entryCount = Tools.readShort(tempBuffer, 0);
            readFully(stream, tempBuffer, 0, this.entryCount * 4);
            this.entryIds = new short[this.entryCount];
            this.entryOffsets = new int[this.entryCount];
            this.entrySizes = new short[this.entryCount];
            // Entries follow the table back to back, so offsets accumulate from the table's end: 3
            // entries with sizes 100, 200 and 50 get offsets 14, 114 and 314.
            int currentOffset = this.entryCount * 4 + 2;
            int bufferIndex = 0;

            for (int i = 0; i < this.entryCount; ++i) {
                this.entryIds[i] = Tools.readShort(tempBuffer, bufferIndex);
                bufferIndex += 2;
                this.entrySizes[i] = Tools.readShort(tempBuffer, bufferIndex);
                bufferIndex += 2;
                this.entryOffsets[i] = currentOffset;
                currentOffset += this.entrySizes[i];
            }

            stream.close();
            return true;
        } catch (IOException e) {
            // Returns false when reading fails.
            return false;
        }
    }

    /**
     * Allocates both 30-slot caches and fills the fixed signature, header and end-chunk bytes that
     * buildPng copies into every image it assembles.
     */
    ImageManager() {
        this.pngSignature = new byte[8];
        this.ihdrChunk = new byte[25];
        this.iendChunk = new byte[12];
        this.namedCount = 0;
        this.namedImages = new Picture[30];
        this.imageNames = new String[30];
        this.idImages = new Picture[30];
        this.imageIds = new short[30];
        this.idCount = 0;
        this.pngSignature[0] = -119;
        this.pngSignature[1] = 80;
        this.pngSignature[2] = 78;
        this.pngSignature[3] = 71;
        this.pngSignature[4] = 13;
        this.pngSignature[5] = 10;
        this.pngSignature[6] = 26;
        this.pngSignature[7] = 10;
        this.ihdrChunk[0] = 0;
        this.ihdrChunk[1] = 0;
        this.ihdrChunk[2] = 0;
        this.ihdrChunk[3] = 13;
        this.ihdrChunk[4] = 73;
        this.ihdrChunk[5] = 72;
        this.ihdrChunk[6] = 68;
        this.ihdrChunk[7] = 82;
        this.ihdrChunk[8] = 0;
        this.ihdrChunk[9] = 0;
        this.ihdrChunk[10] = 0;
        this.ihdrChunk[11] = 22;
        this.ihdrChunk[12] = 0;
        this.ihdrChunk[13] = 0;
        this.ihdrChunk[14] = 0;
        this.ihdrChunk[15] = 22;
        this.ihdrChunk[16] = 8;
        this.ihdrChunk[17] = 3;
        this.ihdrChunk[18] = 0;
        this.ihdrChunk[19] = 0;
        this.ihdrChunk[20] = 0;
        this.ihdrChunk[21] = -13;
        this.ihdrChunk[22] = 106;
        this.ihdrChunk[23] = -100;
        this.ihdrChunk[24] = 9;
        this.iendChunk[0] = 0;
        this.iendChunk[1] = 0;
        this.iendChunk[2] = 0;
        this.iendChunk[3] = 0;
        this.iendChunk[4] = 73;
        this.iendChunk[5] = 69;
        this.iendChunk[6] = 78;
        this.iendChunk[7] = 68;
        this.iendChunk[8] = -82;
        this.iendChunk[9] = 66;
        this.iendChunk[10] = 96;
        this.iendChunk[11] = -126;
    }
}

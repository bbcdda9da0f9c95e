import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static Display display;

    public short level; // current level ID
    public short area; // current area ID

    public int cursorIndex;

    public static long lastKeyTime;

    // game data
    public static String[] messages = new String[360];
    public static int dataSize;
    public static int loadRate;
    public static Image bgImage;
    public static Image[] tileImages; // tile set images
    public static short offsetX;
    public static short offsetY; // map view offset
    public static short mapRows;
    public static short mapCols; // map size in tiles
    public byte[] mapData; // level-specific map data
    public static int shakeOffset;
    public static int anchorX, anchorY; // entry point in pixels
    public static int scrollX, boundRight; // left and right bounds of scroll
    public static int scrollY, boundBottom;
    public short entryCount;

    public short[] entries2 = new short[300];
    public byte[][] sheetData;

    public static short objectCount;
    public byte[][] cachedBytes = new byte[100][];

    public Vector pendingMessages = new Vector();

    public static short doneCount;
    public short[] doneIds = new short[540];

    public byte[][] entries = new byte[100][]; // level-specific triggers
    public static short entryCount2;

    public static short[] itemIds;
    public static short[] diceValues;
    public static short[] codes;
    public static short[] groupIds;
    public static short[] groupKinds;
    public static Image[] cachedImages = new Image[2];
    public short[] damageResults = new short[2];
    public static short[] imageIndexes;

    public static int[] indexOffsets;

    public byte[] blockTypes;
    public static int battleCount;
    public static byte cursorFlags;

    public short[] itemCounts = new short[50];
    public byte[] paletteData = new byte[16];
    public byte[] indexFlags;
    public static int hitRectY;
    public static int playerY;
    public static short direction;
    public static short stepSize = 8;
    public static short cellHeight;
    public static short hitHeight;
    public static short hitLeft;
    public static short hitTop;
    public static short hitWidth;
    public static short hitHeight2;

    /**
     * Queues an object record unless flag 0x80 is set and its condition fails. Byte 9 holds an
     * index in the high nibble and a test in the low nibble. Tests 0-3 compare paletteData[index]
     * with byte 10, and 4-7 compare itemCounts[byte 10] with the index. Any other test keeps the
     * record hidden, so nothing is queued and false is returned.
     */
    public final boolean queueIfVisible(byte[] binData) {
        // check if the trigger conditions are not met
        if ((binData[5] & 0x80) != 0) {
            boolean hidden = true;
            int item = (binData[9] >> 4) & 0x0f;
            int cond = binData[9] & 0x0f;
            // For tests 4-7, byte 10 must be within the 50 slots of itemCounts.
            if (((cond == 0 && (paletteData[item] & 0xff) == (binData[10] & 0xff)) // color palette matching
                    ||
                    (cond == 1 && (paletteData[item] & 0xff) > (binData[10] & 0xff)) // color palette greater-than
                    ||
                    (cond == 2 && (paletteData[item] & 0xff) < (binData[10] & 0xff)) // color palette less-than
                    ||
                    (cond == 3 && (paletteData[item] & 0xff) != (binData[10] & 0xff)) // color palette not matching
                    ||
                    (cond == 4 && itemCounts[binData[10]] == item) // item inventory matching
                    ||
                    (cond == 5 && itemCounts[binData[10]] > item) // item inventory greater-than
                    ||
                    (cond == 6 && itemCounts[binData[10]] < item) // item inventory less-than
                    ||
                    (cond == 7 && itemCounts[binData[10]] != item))) { // item inventory not matching
                hidden = false;

            }
            if (hidden == true) {
                return false;
            }
        }
        // The record itself is queued, so clearing bit 0 also changes the queued element.
        pendingMessages.addElement(binData); // add item to the pending list
        binData[5] &= 0xfe;

        return true;
    }

    /**
     * Only the triggers kept by the last loadLevel are touched.
     */
    public final void clearEntryFlags() {
        for (short i = 0; i < entryCount2; i++) {
            entries[i][1] &= 0xfe;
        }
    }

    public final void loadLevel(short level) {
        try {
            // The old map is released before collecting so its memory is free for the new one.
            mapData = null;
            System.gc();

            InputStream is = getClass().getResourceAsStream("/oje");

            is.read();
            is.read();
            is.read(); // file header

            // read the number of entries, scripts only
            int entryNum = is.read() * 256 + is.read();

            int condNum;
            int offset = 0;
            byte agroup = 0;

            entryCount2 = 0;

            // Triggers come in groups led by a group byte and a count. Every record is read even
            // if dropped, to keep the stream in step.
            for (int i = 0; i < entryNum; i++) {
                if (offset == 0) {
                    agroup = (byte) is.read();
                    offset = is.read();
                }

                offset--;

                int x = is.read(); // horizontal start
                int y = is.read(); // vertical start

                int magroup = is.read();
                int w = magroup >> 4; // horizontal size disp
                int h = magroup & 0x0f; // vertical size disp
                int testflags = is.read(); // number of conditions and enabler

                byte[] binData = new byte[(testflags & 0x3f) + 7];

                binData[0] = agroup;
                // The top two bits of testflags pick the enabler bit 2, 4, 8 or 16, and the low
                // six bits are the condition count.
                binData[1] = (byte) (2 << (testflags >> 6)); // enabler bit
                binData[2] = (byte) x;
                binData[3] = (byte) y;
                binData[4] = (byte) (x + w);
                binData[5] = (byte) (y + h);

                condNum = testflags & 0x3F; // low six bits
                binData[6] = (byte) condNum;

                // trigger conditions
                for (int k = 0; k < binData[6]; k++) {
                    binData[6 + k + 1] = (byte) is.read();
                }

                // This filters on this.level, which enterStage sets before the call. Triggers of a
                // group with high nibble 0xF are kept for every level.
                if (binData[0] == this.level
                        ||
                        (binData[0] & 0xf0) == 0xf0) {
                    // entries has 100 slots. A 101st kept trigger throws, and the outer catch then
                    // abandons the rest of the load.
                    entries[entryCount2++] = binData;
                }
            }

            int areaNum = is.read();

            // Level records are 6 bytes each.
            is.skip(6 * level); // skip to this level's record

            // loadLevel uses this value as the number of map blocks to pass over in /ojm.
            shakeOffset = is.read();
            // Limits are stored in 24-px tiles, so 3 becomes 72.
            scrollX = is.read() * 24; // scroll limits
            scrollY = is.read() * 24;
            boundRight = is.read() * 24;
            boundBottom = is.read() * 24;
            cursorFlags = (byte) is.read();

            is.skip((areaNum - 1 - level) * 6); // skip the rest of the levels

            int l;
            int a;

            areaNum = is.read(); // get a number of quadruples

            // Each record is 4 bytes: top 3 bits direction and low 5 bits area, then level, then
            // tile x and y. If none matches, the anchor and direction keep the last record read.
            for (l = 0; l < areaNum; l++) {
                int testflags = is.read();

                direction = (short) (testflags >> 5);
                a = testflags & 0x1f;

                int entryLevel = is.read();

                anchorX = is.read() * 24;
                anchorY = is.read() * 24;

                if (a == this.area
                        && entryLevel == this.level) {
                    break;
                }
            }

            // Half the screen is rounded down to a multiple of 16. For example, width 176 gives
            // 80, so anchorX 240 gives 160. The right-hand clamp runs last, so on a map narrower
            // than the screen it wins and offsetX can fall below scrollX.
            offsetX = (short) (anchorX - ((getWidth() / 2) & 0xff0));
            if (offsetX < scrollX) {
                offsetX = (short) scrollX;
            }
            if (offsetX > boundRight - getWidth() + 24) {
                offsetX = (short) (boundRight - getWidth() + 24);
            }

            offsetY = (short) (anchorY - ((getHeight() / 2) & 0xff0));
            if (offsetY < scrollY) {
                offsetY = (short) scrollY;
            }
            if (offsetY > boundBottom - getHeight() + 24) {
                offsetY = (short) (boundBottom - getHeight() + 24);
            }

            is.skip((areaNum - 1 - l) * 4); // skip the rest of the quadruples

            sheetData = new byte[(is.read())][];

            for (int i = 0; i < sheetData.length; i++) {
                a = is.read();
                sheetData[i] = new byte[a];
                is.read(sheetData[i], 0, a);
            }

            imageIndexes = new short[is.read()];
            indexOffsets = new int[imageIndexes.length];
            indexFlags = new byte[imageIndexes.length * 2];

            for (int i = 0; i < imageIndexes.length; i++) {
                imageIndexes[i] = (short) (is.read() * 256 + is.read());
                // The offset is high byte * 1024 + low byte * 4, so bytes 2 and 5 give 2068.
                indexOffsets[i] = is.read() * 1024;
                indexOffsets[i] = indexOffsets[i] + is.read() * 4;
                indexFlags[i * 2] = (byte) is.read();
                indexFlags[i * 2 + 1] = (byte) is.read();
            }

            groupIds = new short[is.read()];
            groupKinds = new short[groupIds.length];

            for (int i = 0; i < groupIds.length; i++) {
                groupIds[i] = (short) is.read();
                groupKinds[i] = (short) is.read();
            }

            codes = new short[(is.read())];
            diceValues = new short[codes.length];
            itemIds = new short[codes.length];

            // Each record is 5 bytes: a 16-bit code, one byte, then a 16-bit item id.
            for (int i = 0; i < codes.length; i++) {
                codes[i] = (short) (is.read() * 256 + is.read());
                diceValues[i] = (short) is.read();
                itemIds[i] = (short) (is.read() * 256 + is.read());
            }

            entryCount = 0;

            byte[] eflags = {(byte) 0xfc, (byte) 0xfb, (byte) 0x7f, (byte) 0xff};

            // A failure while reading objects keeps those read so far, and the load goes on with
            // the map.
            try {
                int ThmPck;
                int objagcount = is.read() * 256 + is.read();

                objectCount = 0;

                byte magroup = 0;
                int magroupsize = 0;
                int objcoord = 0;
                int thgroupsize = 0;

                // Objects are grouped twice, by a scene run (scene byte, count) and an event run
                // (start number, count). Each object uses one from both, and the event number
                // counts up from the run start.
                for (int i = 0; i < objagcount; i++) {
                    if (magroupsize == 0) {
                        magroup = (byte) is.read();
                        magroupsize = is.read();
                        objcoord = 0;
                    }
                    magroupsize--;
                    if (thgroupsize == 0) {
                        objcoord = is.read();
                        thgroupsize = is.read();
                    }
                    thgroupsize--;

                    byte[] binData = new byte[27];
                    binData[2] = (byte) objcoord++; // event number
                    binData[3] = magroup; // scene number
                    binData[4] = (byte) is.read(); // object type
                    binData[5] = (byte) is.read(); // flags

                    // Read order must match the file layout. With both 0x02 and 0x80 set, both
                    // condition pairs are read and the second overwrites [9] and [10].
                    if ((binData[5] & 0x02) != 0) {
                        binData[6] = (byte) is.read();
                        binData[9] = (byte) is.read(); // condition
                        binData[10] = (byte) is.read(); // condition operand
                    }

                    if ((binData[5] & 0x80) != 0) {
                        binData[9] = (byte) is.read(); // condition
                        binData[10] = (byte) is.read(); // condition operand
                    }

                    binData[0] = (byte) 0xff;
                    binData[1] = (byte) 0xff;

                    if (binData[4] == 0x0c) {
                    }

                    if (binData[4] == 0x14) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x0d) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x11) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x10) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x15) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x16) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x17) {
                        binData[11] = (byte) is.read();
                    }
                    if (binData[4] == 0x04) {
                        binData[13] = (byte) is.read();
                        binData[11] = (byte) is.read();
                        binData[12] = (byte) is.read();
                    }
                    if (binData[4] == 0x0f) {
                        binData[11] = (byte) is.read();
                        // Up to 15 extra bytes go to [12] to [26], the end of the 27-byte record.
                        for (int x = 0; x < (binData[11] & 0x0f); x++) {
                            binData[11 + x + 1] = (byte) is.read();
                        }
                    }

                    // The file gives the second byte of each pair first. The first loop fills
                    // [13], [15]..., the second [12], [14]....
                    if (binData[4] == 0x13) {
                        binData[11] = (byte) is.read();
                        for (int x = 0; x < (binData[11] & 0x07); x++) {
                            binData[12 + x * 2 + 1] = (byte) is.read();
                        }
                        for (int x = 0; x < (binData[11] & 0x07); x++) {
                            binData[12 + x * 2] = (byte) is.read();
                        }
                    }

                    // [11] counts pairs. The first list goes to [13], [15]... and the second to
                    // [12], [14].... A count with the top bit set reads as negative and loads no
                    // pairs.
                    if (binData[4] == 0x05) {
                        binData[11] = (byte) is.read();
                        for (int x = 0; x < binData[11]; x++) {
                            binData[11 + x * 2 + 2] = (byte) is.read();
                        }
                        for (int x = 0; x < binData[11]; x++) {
                            binData[11 + x * 2 + 1] = (byte) is.read();
                        }
                    }

                    // Bytes arrive in the order [11], [13], [14], [12]. The low three bits of [14]
                    // then count the lists stored at [16], [18]... and [15], [17]....
                    if (binData[4] == 0x03) {
                        binData[11] = (byte) is.read();
                        binData[13] = (byte) is.read();
                        binData[14] = (byte) is.read();
                        binData[12] = (byte) is.read();
                        for (int x = 0; x < (binData[14] & 0x07); x++) {
                            binData[14 + x * 2 + 2] = (byte) is.read();
                        }
                        for (int x = 0; x < (binData[14] & 0x07); x++) {
                            binData[14 + x * 2 + 1] = (byte) is.read();
                        }
                    }

                    if (binData[4] == 0x02) {
                        binData[15] = 1;
                        ThmPck = is.read();
                        binData[16] = (byte) is.read();
                        // The top two bits of the packed byte choose one of the four eflags
                        // values. The low six bits go to [14].
                        binData[13] = eflags[ThmPck >> 6];
                        binData[14] = (byte) (ThmPck & 0x3f);
                    }

                    // This is the same level filter as the triggers, and cachedBytes has 100
                    // slots.
                    if (binData[3] == this.level
                            ||
                            (binData[3] & 0xf0) == 0xf0) {
                        cachedBytes[objectCount] = binData;
                        objectCount++;
                    }
                }

                is.close();
            } catch (Exception e) {

            }

            // Objects whose id is in doneIds get bit 3 of their flags set. The id is event number
            // + scene * 256, so event 5 in scene 2 has id 517.
            for (int i = 0; i < objectCount; i++) {
                for (a = 0; a < doneCount; a++) {
                    short id = (short) ((cachedBytes[i][2] & 0xff) + (cachedBytes[i][3] & 0xff) * 256);
                    if (doneIds[a] == id) {
                        // set a ready flag
                        cachedBytes[i][5] |= 8;
                        break;
                    }
                }
            }

            System.gc();

            is = getClass().getResourceAsStream("/ojm");

            is.read();
            is.read();
            is.read(); // file header

            a = is.read();

            is.read();

            // For example, a = 4, shakeOffset = 2 and sizes 100 and 50 give 8 + 99 + 49 + 1 = 157
            // bytes skipped.
            int textag = a * 2; // offset of the selected map

            for (int i = 0; i < shakeOffset; i++) {
                textag += is.read() * 256 + is.read() - 1;
            }

            textag++;

            is.skip(textag);

            int srcWidth = is.read();
            int srcHeight = is.read(); // stored map size in tiles

            battleCount = is.read() * 65536 + is.read() * 256 + is.read();

            byte tscript = (byte) is.read();
            blockTypes = new byte[is.read()];

            is.read(blockTypes);
            // This must run before cursorFlags may take tscript below. A cursorFlags of -1 leaves
            // blockTypes unchanged, and tscript becomes the value isBlocked uses for 0x7f tiles.
            for (int i = 0; i < blockTypes.length; i++) {
                if (blockTypes[i] == (tscript & 0x7f)
                        && cursorFlags != -1) {
                    blockTypes[i] = (byte) (cursorFlags & 0x7f);
                }
            }

            if (cursorFlags == -1) {
                cursorFlags = tscript;
            }

            is.read(); // unused
            is.read();

            a = is.read(); // orientation and mirror flags

            // splitx and splitw are the first and last rows, and splity and splith the first and
            // last columns, all in tiles. For example, scrollX 48 and boundRight 240 give columns
            // 2 to 10, so mapCols is 9.
            int splitx = scrollY / 24; // visible tile range
            int splity = scrollX / 24;
            int splitw = boundBottom / 24;
            int splith = boundRight / 24;

            mapCols = (short) (splith - splity + 1);
            mapRows = (short) (splitw - splitx + 1);

            mapData = new byte[mapCols * mapRows];

            int rowCount;
            int rowLength;

            // Bits 0-1 pick the layout. 0 keeps it as stored and 3 mirrors it left to right. 1 and
            // 2 transpose it, so stored rows become columns and the row count and length swap.
            if ((a & 0x03) != 1
                    && (a & 0x03) != 2) {
                rowCount = srcHeight;
                rowLength = srcWidth;
            } else {
                rowCount = srcWidth;
                rowLength = srcHeight;
            }
            byte[] rowdata = new byte[rowLength];

            for (int i = 0; i < rowCount; i++) {
                is.read(rowdata);

                // Mirroring works on stored rows, before the orientation mapping, and replaces
                // only right-half tiles equal to 0x7f.
                if ((a & 0x04) > 0) {
                    // mirror the left half onto placeholder tiles of the right half
                    for (int x = 0; x < rowLength / 2; x++) {
                        if ((rowdata[rowLength - 1 - x] & 0xff) == 0x7f) {
                            rowdata[rowLength - 1 - x] = rowdata[x];
                        }
                    }
                }
                if ((a & 0x03) == 0 && i >= splitx && i <= splitw) {
                    for (int x = splity; x <= splith; x++) {
                        mapData[x - splity + ((i - splitx) * mapCols)] = rowdata[x];
                    }
                }
                if ((a & 0x03) == 3 && i >= splitx && i <= splitw) {
                    for (int x = splity; x <= splith; x++) {
                        mapData[x - splity + ((i - splitx) * mapCols)] = rowdata[rowLength - 1 - x];
                    }
                }
                if ((a & 0x03) == 1 && i >= splity && i <= splith) {
                    for (int x = splitx; x <= splitw; x++) {
                        mapData[i - splity + ((x - splitx) * mapCols)] = rowdata[rowLength - 1 - x];
                    }
                }
                if ((a & 0x03) == 2 && rowCount - 1 - i >= splity && rowCount - 1 - i <= splith) {
                    for (int x = splitx; x <= splitw; x++) {
                        mapData[rowCount - 1 - i - splity + ((x - splitx) * mapCols)] = rowdata[x];
                    }
                }
            }

            is.close();

            System.gc();

            loadTexts(); // reading the text messages

        } catch (Exception ef) {
        }

        // These run even when loading failed. Level 0 uses 24-px steps and cells, and other levels
        // use a taller cell.
        if (level == 0) {
            cellHeight = 24;
            hitHeight = 24;
            hitLeft = 4;
            hitTop = 4;
            hitWidth = 16;
            hitHeight2 = 16;
            stepSize = 24;
        } else {
            cellHeight = 26;
            hitHeight = 50;
            hitLeft = 2;
            hitTop = 26;
            hitWidth = 20;
            hitHeight2 = 20;
            stepSize = 12;
        }
    }

    public final void loadTexts() {
        // b2 holds one line of up to 257 two-byte characters, and b3 the decoded text.
        byte[] b2 = new byte[2 * 257];
        byte[] b3 = new byte[1000];
        int a = 0, b, c;
        int sum = 0;
        int i = 0, offset = 0;
        boolean startLoad = false;

        long startRate = System.currentTimeMillis();

        try {
            InputStream is = getClass().getResourceAsStream("/ojd");

            is.read();
            is.read();
            is.read(); // file header

            offset = is.read() * 256 + is.read(); // number of text lines

            // The size is 32 bits built from two big-endian halves, so halves 1 and 2 give 65538.
            dataSize = is.read() * 256 + is.read();
            dataSize *= 65536;
            dataSize += is.read() * 256 + is.read();

            byte[] ta = new byte[offset];
            byte[] tb = new byte[offset];

            is.read(ta); // level of each line, delta-coded

            for (int j = 1; j < offset; j++) {
                // Each byte is a difference from the previous line's level, so the running sum
                // gives the level. For example, deltas 0, 0, 1, 0 give levels 0, 0, 1, 1.
                ta[j] += ta[j - 1];
            }

            is.read(tb); // number of characters in each line

            for (; i < offset; i += c) { // for each block of lines
                b = is.read() * 256 + is.read(); // index of the block's first message

                a += b;
                c = is.read(); // number of lines in the block

                for (int j = 0; j < c; j++) {

                    int start = 0;

                    is.read(b2, 0, (tb[i + j] & 0xff) * 2); // read this line into array

                    // decode the masked 16-bit characters into UTF-8
                    for (int x = 0; x < (tb[i + j] & 0xff); x++) {

                        // Each character is two masked bytes, low byte first. sum adds the bytes
                        // before unmasking and ends up in cursorIndex.
                        sum += (b2[x * 2] & 0xff) + (b2[x * 2 + 1] & 0xff);
                        b2[x * 2] ^= 0x0c;
                        b2[x * 2 + 1] ^= 0x85;

                        // After unmasking, a zero high byte gives a one-byte character. Otherwise
                        // the 16-bit value is written as a three-byte UTF-8 sequence. A line of
                        // 255 characters needs at most 765 bytes plus the terminator, which fits
                        // in b3.
                        if (b2[x * 2 + 1] == 0) {
                            b3[start++] = b2[x * 2];
                        } else {
                            b3[start++] = (byte) (0xe0 | ((b2[x * 2 + 1] >> 4) & 0x0f));
                            b3[start++] = (byte) (0x80 | ((((b2[x * 2 + 1] & 0xff) << 2) & 0x3c) | (((b2[x * 2] & 0xff) >> 6) & 0x03)));
                            b3[start++] = (byte) (0x80 | (b2[x * 2] & 0x3f));
                        }
                    }

                    b3[start] = 0;

                    // Lines of one level sit together, so once a matching line has been stored,
                    // the first line of another level ends reading. Before that, lines of other
                    // levels are cleared unless their level has high nibble 0xF, so shared lines
                    // keep their text.
                    if ((ta[i + j] & 0xff) == level) {

                        messages[b + j] = new String(b3, 0, start, "UTF-8");
                        startLoad = true;

                    } else if (startLoad) {
                        is.close();
                        return;

                    } else if ((ta[i + j] & 0xf0) != 0xf0) {
                        messages[b + j] = null;
                    }
                }
            }
            is.close();
        } catch (Exception ef) {
        }

        if (level == 0xf0) {
            // loadRate is measured only when level is 0xf0.
            loadRate = (int) (System.currentTimeMillis() - startRate) * 1000 / a;
        }

        cursorIndex = sum;
    }

    /**
     * Cuts the sheet into 24-px tiles in row-major order, with tile i at column i % cols and row i
     * / cols. Counts round up, so width 100 gives 5 columns. createImage rejects a region beyond
     * the source, so the sheet must be a multiple of 24 px each way.
     */
    public static final void sliceTileSheet() {
        bgImage = oj.loadImage(6, 1);

        int cols = ((bgImage.getWidth() + 23) / 24); // number of tiles in width
        int rows = ((bgImage.getHeight() + 23) / 24); // number of tiles in height
        tileImages = new Image[cols * rows];

        for (int i = 0; i < cols * rows; i++) {
            tileImages[i] = Image.createImage(bgImage,
                    i % cols * 24,
                    i / cols * 24,
                    24,
                    24,
                    0);
        }

        // Only the tiles are kept.
        bgImage = null;
    }

    // Enter a stage and update the game state accordingly
    public final void enterStage(int area, int level) {
        // level and area are set first because loadLevel and loadTexts filter by these fields.
        this.level = (short) level;
        this.area = (short) area;

        loadLevel((short) level); // load maps and other stuff
        flushSlots();

        // The player starts at the entry point found by loadLevel.
        hitRectY = (short) anchorX;
        playerY = (short) anchorY;
    }

    /**
     * Points outside the scroll bounds count as open. Tile value 0x7f stands for cursorFlags
     * before the solid test.
     */
    public final boolean isBlocked(int x, int y) {

        if (x < scrollX || x >= boundRight + 24 // outside the map
                || y < scrollY || y >= boundBottom + 24) {
            return false;
        }

        // get a tile byte from the map
        byte mapType = mapData[(y - scrollY) / 24 * mapCols
                + (x - scrollX) / 24];

        if ((mapType & 0x7f) == 0x7f) {
            mapType = cursorFlags;
        }

        // check if the block is solid
        for (short i = 0; i < blockTypes.length; i++) {
            if ((mapType & 0x7f) == (blockTypes[i] & 0x7f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the view one pixel at a time until the rectangle is at least 48 px from each edge or a
     * scroll limit is reached. The right and bottom loops run last, so they win when the view is
     * too small for both margins. Returns true if any step was taken, even if steps cancel.
     */
    public final boolean updateView(int x, int y, int width, int height) {
        boolean tscript = false;

        // the current view offsets
        short id0 = offsetX;
        short id1 = offsetY;

        // scroll the view to keep the point in range
        while (x - id0 < 48 // within 48 px of the left edge
                && id0 > scrollX) { // scroll boundaries
            id0--;
            tscript = true;
        }
        while (x - id0 > getWidth() - 48 - width // within 48 px of the right edge
                && id0 < boundRight - getWidth() + 24) { // scroll boundaries
            id0++;
            tscript = true;
        }
        while (y - id1 < 48 // within 48 px of the top edge
                && id1 > scrollY) { // scroll boundaries
            id1--;
            tscript = true;
        }
        while (y - id1 > getHeight() - 48 - height // within 48 px of the bottom edge
                && id1 < boundBottom - getHeight() + 24) { // scroll boundaries
            id1++;
            tscript = true;
        }

        offsetX = id0;
        offsetY = id1;

        return tscript;
    }
}

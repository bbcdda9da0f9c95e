import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: per-entry state handling, drawing helpers for frames, bars, lines and titles,
// and the main screen layout.
public class GameScreen
        extends GameCanvas
        implements Runnable
{
    public static Display display;
    public boolean active = true;

    public static long lastKeyTime;

    public static int turnCount;



    public static String[] messages = new String[360];

    public static Image[] tileImages;
    public static short mapCols;




    public short[] entries2 = new short[300];
    public static short listY;

    public byte[][] groupTable;
    public byte[][] cachedBytes = new byte[100][];
    public Vector pendingMessages = new Vector();
    public static short doneCount;
    public short[] doneIds = new short[540];





    public static short[] imageIndexes;

    public static Image[] cachedImages = new Image[2];
    public static int currentSprite;

    public static short animFrame;
    public static int menuIndex;
    public static int menuTop;
    public static short damage;
    public short[] offsets = new short[2];
    public static int listCount;
    public static String menuTitle;
    public static int index;
    public int[] activeFlags = new int[3];
    public static short actionTarget;
    public int[] clockwiseOrder = {1, 2, 0};
    public static byte[] currentBlock;
    public static int lastRoll;
    public static int roundCount;
    public static int savedItemPage;
    public static int resetCount;
    public static short listVisibleRows;
    public static short partyActionCount = 4;
    public static short helpLines;
    public static short[] itemIds;
    public static short partySize = 1;
    public int[] assigned = new int[2];
    public static int selectedSlot;
    public int[] maxHp = new int[2];
    public int[] hp = new int[2];
    public int[] ammo = new int[2];
    public int[] energy = new int[2];


    public static int bestScore;

    public short[] itemCounts = new short[50];
    public static short bonus;
    public static int battleCounter;

    /**
     * Hit test against a rectangle given in 24-pixel tiles (bytes 2-5) with a one-pixel margin;
     * e.g. entry[2]=3 and entry[4]=5 accept x from 71 to 145. Bit 0 of entry[1] must be clear and
     * entry[1] must share a bit with initial.
     */
    public final boolean isHit(byte[] entry, int x, int y, int initial) {
        if ((int)entry[2] * 24 - 1 <= x && (int)entry[4] * 24 + 24 + 1 >= x &&
                ((int)entry[3] * 24 - 1 <= y && ((int)entry[5] * 24 + 24 + 1 >= y &&
                        (entry[1] & 0x1) == 0 && ((int)entry[1] & initial) != 0))) {
            // currentBlock is set on every hit, even when false is returned.
            currentBlock = entry;
            boolean changed = false;
            // entry[6] holds a count of ids stored from entry[7] on; sub-blocks already marked
            // done (bit 0x8) are not queued again.
            int n = entry[6];
            for (int i = 0; i < n; ++i) {
                byte[] subBlock = this.findItemById((byte)(entry[6 + i + 1]));
                if (subBlock != null && ((int)subBlock[5] & 0x8) == 0) {
                    changed |= this.queueIfVisible(subBlock);
                }
            }
            // Flag 0x10 makes a hit report false, but the sub-blocks above are still queued.
            if (((int)entry[1] & 0x10) != 0) {
                return false;
            }
            return changed;
        }
        return false;
    }

    /**
     * Dispatches on the entry type in byte 4. Returns true only for types not handled here and for
     * type 12, which falls through to the end.
     */
    public final boolean handleCommand(byte[] entry) {
        // Bit 0 is cleared and 0x10 set before any type runs; addId and removeId manage bits 0 and
        // 0x8.
        entry[5] = (byte)((int)entry[5] & -2);
        entry[5] = (byte)((int)entry[5] | 0x10);
        if (entry[4] == 20) {
            if ((entry[5] & 0x20) != 0) {
                addId(entry);
            }
            byte[] temp = new byte[27];
            initEntry(temp, (byte)-5, (byte)20);
            temp[11] = (byte)-7;
            queueIfVisible(temp);
            SpriteBank.eventHandler.onEvent(entry[11]);
        }
        if (entry[4] == 2) {
            entry[12] = 0;
            listCount = 0;
            return this.handleActionResult(entry);
        }
        if (entry[4] == 15) {
            index = 0;
            byte[] newEntry = new byte[120];
            lastRoll = 0;
            roundCount = 0;
            savedItemPage = 0;
            resetCount = 0;
            menuTop = 0;
            turnCount = 0;
            initEntry(newEntry, (byte)-3, (byte)8);
            listY = 17;
            listVisibleRows = 7;
            listY = 20;
            helpLines = (short)(80);
            loadItemMenu(newEntry, entry);
            queueIfVisible(newEntry);
            return false;
        }
        if (entry[4] == 4 || entry[4] == 13 || entry[4] == 17 || entry[4] == 16 || entry[4] == 23) {
            animFrame = 0;
            return false;
        }
        if (entry[4] == 3) {
            bonus = 0;
            menuTop = 0;
            menuIndex = 0;
            selectedSlot = 0;
            for (int i2 = 0; i2 < 2; ++i2) {
                if (hp[i2] > 0) {
                    assigned[i2] = i2;
                    continue;
                }
                advanceSlot();
            }
            currentBlock[1] = (byte)((int)currentBlock[1] & -2);
            entry[7] = 0;
            animFrame = 0;
            actionTarget = (short)((short)(clockwiseOrder[0]));
            for (int i2 = 0; i2 < 3; ++i2) {
                activeFlags[i2] = 0;
            }
            // At most three counters are filled, so entry[14] >> 3 must not exceed 2 (entry[14]
            // below 24).
            for (int i2 = 0; i2 < ((int)entry[14] >> 3) + 1; ++i2) {
                activeFlags[i2] = this.getUnitHp((short)entry[11]);
                if ((entry[5] & 0x20) != 0) {
                    activeFlags[i2] *= 10;
                }
            }
            damage = 0;
            // Sprite indexes carry a bank in the bits from 10 up (offset from bank 8) and an image
            // in the low byte; e.g. 0x0C05 gives bank 11, image 5.
            currentSprite = imageIndexes[entry[11]];
            cachedImages[0] = SpriteBank.getBankImage(8 + (currentSprite >> 10), currentSprite & 0xFF);
            SpriteBank.images[0] = SpriteBank.getBankImage(8 + (imageIndexes[0] >> 10), imageIndexes[0] & 0xFF);
            SpriteBank.images[1] = SpriteBank.getBankImage(8 + (imageIndexes[1] >> 10), imageIndexes[1] & 0xFF);


            // Runs after the sprite images are replaced, so the old ones can be reclaimed before
            // the remaining images load.
            System.gc();
            SpriteBank.images[10] = SpriteBank.getImage(15);
            SpriteBank.images[8] = SpriteBank.getBankImage(7, 2);
            SpriteBank.images[7] = SpriteBank.getImage(17);
            SpriteBank.images[9] = SpriteBank.getBankImage(2, 3);
            SpriteBank.images[4] = SpriteBank.getImage(19);
            SpriteBank.images[5] = SpriteBank.getImage(20);
            SpriteBank.images[13] = SpriteBank.getImage(23);

            SpriteBank.images[11] = SpriteBank.getImage(21);
            SpriteBank.images[12] = SpriteBank.getImage(22);

            SpriteBank.images[14] = SpriteBank.getImage(24);
            SpriteBank.images[6] = SpriteBank.getImage(18);
            return this.handleActionResult(entry);
        }
        if (entry[4] == 8) {
            if (menuIndex == 255) {
                menuIndex = (int)((byte)0);
                menuTop = 0;
            }
            // Step back until the menu index is below the entry's limit
            while (menuIndex >= entry[11]) {
                --menuIndex;
                --menuTop;
                if (menuTop < 0) {
                    menuTop = 0;
                }
            }
            entry[5] = (byte)((int)entry[5] & -2);
            return this.handleActionResult(entry);
        }
        if (entry[4] == 11) {
            menuTop = 0;
            entry[5] = (byte)((int)entry[5] & -2);
            return this.handleActionResult(entry);
        }
        if (entry[4] == 12) {
            // partySize must not exceed 2, the length of the stat arrays.
            for (int i2 = 0; i2 < partySize; ++i2) {
                hp[i2] = this.maxHp[i2];
                energy[i2] = this.ammo[i2];
            }
            if ((entry[5] & 0x20) != 0) {
                addId(entry);
            }
            currentBlock[1] = (byte)((int)currentBlock[1] | 0x1);
        }
        if (entry[4] == 5) {
            ++battleCounter;
            entry[5] = (byte)((int)entry[5] | 0x1);
            entry[5] = (byte)((int)entry[5] & -17);
            // The sign of the first amount chooses the message prefix for the whole list.
            if (entry[13] < 0) {
                messages[8] = "\u5931\u53bb";
            } else {
                messages[8] = "\u5f97\u5230 ";
            }
            // entry[11] pairs follow from byte 12: an item id, then a signed amount.
            for (int i2 = 0; i2 < entry[11]; ++i2) {
                if (i2 > 0) {
                    StringBuffer stringBuffer = new StringBuffer();
                    messages[8] = stringBuffer.append(messages[8])
                            .append("\u548c ")
                            .toString();
                }
                // Item id 99 stands for money
                if (entry[11 + i2 * (int)2 + 1] == 99) {
                    // Money amounts count in hundreds, e.g. 5 adds 500. Only the upper bound is
                    // capped, so losses can push the total below zero.
                    bestScore += entry[11 + i2 * (int)2 + 2] * 100;
                    StringBuffer stringBuffer = new StringBuffer();
                    messages[8] = stringBuffer.append(messages[8])
                            .append(Math.abs(entry[11 + i2 * (int) 2 + 2] * 100))
                            .append(" \u4e24\u94f6\u5b50")
                            .toString();
                    if (bestScore > 99999) {
                        bestScore = 99999;
                    }
                    continue;
                }
                // Item ids other than 99 index itemCounts and must be below 50.
                itemCounts[entry[11 + i2 * (int)2 + 1]] += entry[11 + i2 * (int)2 + 2];
                String data = splitLine(messages[itemIds[entry[11 + i2 * (int)2 + 1]]], 1);
                StringBuffer stringBuffer = new StringBuffer();
                messages[8] = stringBuffer.append(messages[8])
                        .append(Math.abs(entry[11 + i2 * (int)2 + 2]))
                        .append(" \u4e2a")
                        .append(data)
                        .toString();
            }
            byte[] newEntry = new byte[27];
            initEntry(newEntry, (byte)-5, (byte)2);
            newEntry[13] = (byte)-5;
            newEntry[14] = 0;
            newEntry[15] = 1;
            newEntry[16] = 8;
            queueIfVisible(newEntry);
            if ((entry[5] & 0x20) != 0) {
                addId(entry);
            }
        }
        if (entry[4] == 19) {
            return false;
        }
        return true;
    }

    // Removes the entry's id (bytes 2-3, little endian) from the done list
    public final void removeId(byte[] entry) {
        entry[5] = (byte)((int)entry[5] & -9);
        entry[5] = (byte)((int)entry[5] & -2);
        short n = (short)((entry[2] & 0xFF) + (entry[3] & 0xFF) * 256);
        int i2 = 0;
        // After a match doneCount already drops by one, so the second loop shifts the tail down
        // over the removed id. With no match, that loop does nothing.
        while (i2 < doneCount) {
            if (doneIds[i2] == n) {
                --doneCount;
                updateEntry(entry, true);
                break;
            }
            ++i2;
        }
        while (i2 < doneCount) {
            doneIds[i2] = doneIds[i2 + 1];
            ++i2;
        }
    }

    // Adds the entry's id (bytes 2-3, little endian) to the done list unless already there
    public final void addId(byte[] entry) {
        entry[5] = (byte)((int)entry[5] | 0x8);
        entry[5] = (byte)((int)entry[5] | 0x1);
        short n = (short)((entry[2] & 0xFF) + (entry[3] & 0xFF) * 256);
        int i2 = 0;
        while (i2 < doneCount) {
            if (doneIds[i2] == n) {
                break;
            }
            ++i2;
        }
        // Duplicate ids are not stored twice, but updateEntry still runs.
        if (i2 == doneCount) {
            doneIds[doneCount++] = n;
        }
        updateEntry(entry, false);
    }

    /**
     * Four white copies offset by one pixel, then black on top, give a one-pixel outline. The
     * color is left black.
     */
    public static final void drawOutlinedText(Graphics g, String str, int i, int j, int j2) {
        g.setColor(16777215);
        g.drawString(str, i - 1, j, j2);
        g.drawString(str, i + 1, j, j2);
        g.drawString(str, i, j - 1, j2);
        g.drawString(str, i, j + 1, j2);
        g.setColor(0);
        g.drawString(str, i, j, j2);
    }

    public static final void drawDoubleLine(Graphics g, int i, int j, int i2, int j2) {
        // Only horizontal or vertical lines are drawn; a diagonal draws nothing and a single point
        // draws both.
        if (j == j2) {
            g.setColor(0);
            g.drawLine(i, j, i2, j2);
            g.setColor(13142345);
            g.drawLine(i, j + 1, i2, j2 + 1);
            g.setColor(0);
            g.drawLine(i, j + 2, i2, j2 + 2);
        }
        if (i == i2) {
            g.setColor(0);
            g.drawLine(i, j, i2, j2);
            g.setColor(13142345);
            g.drawLine(i + 1, j, i2 + 1, j2);
            g.setColor(0);
            g.drawLine(i + 2, j, i2 + 2, j2);
        }
    }

    public static final void drawFrame(Graphics g, int i, int j, int i2, int j2) {
        g.setColor(13142345);
        g.drawLine(i, j, i2, j);
        g.drawLine(i, j, i, j2);
        g.drawLine(i2, j, i2, j2);
        g.drawLine(i, j2, i2, j2);
        g.setColor(0);
        g.drawLine(i + 1, j + 1, i2 - 1, j + 1);
        g.drawLine(i + 1, j + 1, i + 1, j2 - 1);
        g.drawLine(i2 - 1, j + 1, i2 - 1, j2 - 1);
        g.drawLine(i + 1, j2 - 1, i2 - 1, j2 - 1);
        // Corners come from sheet 16 as 5x6 cuts at sheet rows 0, 6, 12 and 18. The clip is left
        // set to the last corner, so callers must reset it.
        g.setClip(i, j, 5, 6);
        g.drawImage(SpriteBank.getImage(16), i, j, 20);
        g.setClip(i2 - 4, j, 5, 6);
        g.drawImage(SpriteBank.getImage(16), i2 - 4, j - 6, 20);
        g.setClip(i, j2 - 5, 5, 6);
        g.drawImage(SpriteBank.getImage(16), i, j2 - 17, 20);
        g.setClip(i2 - 4, j2 - 5, 5, 6);
        g.drawImage(SpriteBank.getImage(16), i2 - 4, j2 - 23, 20);
    }

    /**
     * Vertical bar from j to j2 at x i; i2 is the fill start and j3 the fill length, both in
     * percent. E.g. j=10, j2=110, i2=50, j3=100: the interior is 96, the fill starts at 60, and
     * its length of 108 is clamped to 96.
     */
    public static final void drawProgressBar(Graphics g, int i, int j, int j2, int i2, int j3) {
        g.setClip(i, j, 5, 2);
        g.drawImage(SpriteBank.getImage(16), i - 5, j, 20);
        g.setClip(i, j2 - 2, 5, 2);
        g.drawImage(SpriteBank.getImage(16), i - 5, j2 - 2 - 22, 20);
        // n2 and n3 are taken before the tiling loop moves j.
        int n = j2 - j - 4;
        int n2 = j + 2 + (j2 - j - 4) * i2 / 100;
        int n3 = (j2 - j - 2) * j3 / 100;
        if (n3 > j2 - j - 4) {
            n3 = j2 - j - 4;
        }
        int n5;
        // The track is tiled in 20-pixel pieces, e.g. 96 gives four full pieces and one of 16.
        if (n > 20) {
            n5 = 0;
            while (n5 < n / 20) {
                g.setClip(i, j + 2, 5, 20);
                g.drawImage(SpriteBank.getImage(16), i - 5, j, 20);
                j += 20;
                ++n5;
            }
            g.setClip(i, j + 2, 5, n % 20);
            g.drawImage(SpriteBank.getImage(16), i - 5, j, 20);
        } else {
            g.setClip(i, j + 2, 5, n);
            g.drawImage(SpriteBank.getImage(16), i - 5, j - 2, 20);
        }
        // The clip is reset to a fixed 175x207 area, not to the canvas size.
        g.setClip(0, 0, 175, 207);
        g.setColor(0xFF0000);
        g.fillRect(i + 1, n2, 2, n3);
    }

    public static final void drawTitle(Graphics g, String theTitle, String subTitle) {
        g.setColor(0);
        // Title and subtitle are stored, and listCount is reset, before wrapText runs.
        messages[0] = theTitle;
        menuTitle = subTitle;
        int i2 = 169;
        listCount = 0;
        // Up to two lines are drawn from y 169, 17 pixels apart.
        for (int i = 0; i < 2; ++i) {
            String string = wrapText(0, 170);
            if (string == null) continue;
            g.setColor(16777215);
            g.drawString(subTitle, 67, 1, 20);
            g.drawString(string, 2, i2, 20);
            i2 += 17;
        }
    }

    public final void drawScreen(Graphics g) {
        int n;
        int n2;
        Image temp = tileImages[69];
        // One extra row and column of 24-pixel tiles covers any remainder, e.g. a width of 176
        // takes 8 columns.
        for (n2 = 0; n2 < this.getWidth() / 24 + 1; ++n2) {
            for (n = 0; n < this.getHeight() / 24 + 1; ++n) {
                g.drawImage(temp, n2 * 24, n * 24, 20);
            }
        }
        n2 = this.getHeight() - SpriteBank.images[8].getHeight() + 10;
        g.setClip(2, n2 + 10, SpriteBank.images[8].getWidth(), 10);
        g.drawImage(SpriteBank.images[8], 2, n2 - 12, 20);
        g.setClip(this.getWidth() - SpriteBank.images[8].getWidth() - 2, n2 - 2, SpriteBank.images[8].getWidth(), 22);
        g.drawImage(SpriteBank.images[8], this.getWidth() - SpriteBank.images[8].getWidth() - 2, n2 - 2, 20);
        g.setClip(this.getWidth() - 21, n2, 12, 12);
        if (selectedSlot == 1) {
            g.drawImage(SpriteBank.images[6], this.getWidth() - 23, n2 - 34, 20);
        } else {
            g.drawImage(SpriteBank.images[6], this.getWidth() - 23, n2 - 3, 20);
        }
        g.setClip(10, this.getHeight() - 42, 27, 26);
        g.drawImage(SpriteBank.images[9], -7, this.getHeight() - 42 - 19, 20);
        int n3 = 23;
        n = this.getHeight() - 30;
        int n4 = 13;
        g.setColor(0);
        // Up, right, down and left unit offsets in percent, scaled by 13 around (23, height-30).
        int[] nArray = {0, -100, 0, 100};
        int[] nArray2 = {-100, 0, 100, 0};
        int n5 = this.offsets[selectedSlot];
        Image[] imageArray = new Image[4];
        // partyActionCount must not exceed 4, the length of the offset arrays. The frame starts at
        // offsets[selectedSlot] and wraps to 0.
        for (int i = 0; i < partyActionCount; ++i) {
            int n6 = n4 * nArray[i] / 100 + n3;
            int n7 = n + n4 * nArray2[i] / 100;
            g.setClip(n6 - 8, n7 - 8, 17, 17);
            g.drawImage(SpriteBank.images[9], n6 - 8, n7 - 8 - n5 * 17, 20);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            if (++n5 < partyActionCount) continue;
            n5 = 0;
        }
        g.setClip(14, this.getHeight() - 52, 19, 19);
        g.drawImage(SpriteBank.images[9], -3, this.getHeight() - 52, 20);
    }
}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    public static Display display;
    public static GameScreen instance;
    public short level;
    public boolean active = true;
    public static long lastKeyTime = 0;
    public static String[] messages = new String[360];
    public static String[] itemNames = new String[50];
    public static int coinCount;
    public static Image bgImage;
    public static Image[] tileImages;
    public static short offsetX;
    public static short offsetY;
    public static short mapRows;
    public static short mapCols;
    public byte[] mapData;
    public static int scrollX;
    public static int scrollY;
    public boolean dirty;
    public short entryCount = 0;
    public short entries2[] = new short[100 * 3];
    public byte[][] cachedBytes = new byte[100][];
    public Vector pendingMessages = new Vector();
    public static short[] diceValues;
    public static short[] groupIds;
    public static short[] groupKinds;
    public static Image[] cachedImages = new Image[2];
    public static short animFrame;
    public static short lastDamage;
    public static int menuIndex;
    public static int menuTop;
    public static short damage;
    public static short selectedAction;
    public static String emptyShopText;
    public static int playerSlot;
    public static int index;
    public static int currentUnit = 0;
    public int[] activeFlags = new int[3];
    public static short actionTarget;
    public int[] clockwiseOrder = {1, 2, 0};
    public int[] counterOrder = {2, 0, 1};
    public static byte[] currentBlock;
    public static int lastRoll;
    public static int roundCount;
    public static int savedItemPage;
    public static int resetCount;
    public static short[] itemIds;
    public static int[] indexOffsets;
    public static byte cursorFlags;
    public static short partySize = 1;
    public int[] assigned = new int[2];
    public int[] actedFlags = new int[2];
    public static int activeMember;
    public static int focusMember;
    public int[] maxHp = new int[2];
    public int[] hp = new int[2];
    public int[] energy = new int[2];
    public int[] level2 = new int[2];
    public static int bestScore;
    public short[] itemCounts = new short[50];
    public static short ACTION_DEFEND = 0;
    public static short ACTION_ATTACK = 1;
    public static short ACTION_SKILL = 3;
    public static short ACTION_ITEM = 4;
    public static int battleStep;
    public static int levelDiff;
    public static int hitChance;

    public final void drawTileImage(Graphics graphics, Image image, int x, int y, boolean leftPart, int imgId) {
        // Bits 10 and up give the group id; bits 8-9 request extra bands. For example, 0x0D00
        // gives id 3 and size 1.
        int id = imgId >> 10;
        int size = (imgId >> 8) & 3;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int direction = 0, imageWidth = 0;
        // groupIds[id] is the split column. The left part is drawn at x. Otherwise the image
        // shifts left so the part right of the split lands at x. Remainders under 2 pixels fall
        // back to the left part.
        if (leftPart || width - groupIds[id] < 2) {
            direction = x;
            imageWidth = groupIds[id];
        } else {
            direction = x - groupIds[id];
            imageWidth = width - groupIds[id];
        }
        graphics.setClip(x, y + groupKinds[id], imageWidth, getHeight());
        graphics.drawImage(image, direction, y - groupKinds[id], Graphics.TOP | Graphics.LEFT);
        if ((size & 1) > 0) {
            graphics.setClip(x, y, imageWidth, groupKinds[id]);
            graphics.drawImage(image, direction, y - groupKinds[id], Graphics.TOP | Graphics.LEFT);
        }
        if ((size & 2) > 0) {
            graphics.setClip(x, y, imageWidth, groupKinds[id]);
            graphics.drawImage(image, direction, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restore the full-screen clip so later drawing is not cut to this tile.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    public final void drawEntities(Graphics graphics, int layerY, boolean front) {
        for (int i = 0; i < this.entryCount; i++) {
            int base = i * 5;
            // entries lying below layerY are drawn when front is set, the others when it is not
            if (!(front ^ this.entries2[base + 4] > layerY)) {
                String string = "";
                int width = 24;
                int height = 24;
                short type = this.entries2[base + 0];
                // These sizes also drive the off-screen test below.
                if (type == -4) {
                    height = 48;
                }
                if (type == -11) {
                    // Values under 10 only set a 48x48 culling box; nothing is drawn for them.
                    if (this.entries2[base + 1] < 10) {
                        width = 48;
                        height = 48;
                    } else {
                        string = messages[this.entries2[base + 1]];
                        width = FontStore.font.stringWidth(string);
                        height = FontStore.font.getHeight();
                    }
                }
                if (this.entries2[base + 2] > offsetX - width && this.entries2[base + 2] < offsetX + getWidth() && this.entries2[base + 3] > offsetY - height && this.entries2[base + 3] < offsetY + getHeight()) {
                    if (type == -11) {
                        if (this.entries2[base + 1] >= 10) {
                            graphics.setFont(FontStore.font);
                            drawOutlinedText(graphics, string, this.entries2[base + 2] - offsetX, this.entries2[base + 3] - offsetY, 20);
                        }
                    } else if (this.entries2[base + 1] > 31 && type == -4) {
                        Image image = getImage(type, this.entries2[base + 1] - 32);
                        // Index above 31 picks a 24x48 band at row 48*(index-32) and draws it
                        // rotated 270 degrees.
                        graphics.drawRegion(image, 0, 48 * (this.entries2[base + 1] - 32), 24, 48, Sprite.TRANS_ROT270, this.entries2[base + 2] - offsetX, this.entries2[base + 3] - offsetY, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, getWidth(), getHeight());
                    } else {
                        Image image2 = getImage(type, this.entries2[base + 1]);
                        int shiftX = 0;
                        short yOffset = (short) getOffset(type, this.entries2[base + 1]);
                        graphics.setClip(this.entries2[base + 2] - offsetX, this.entries2[base + 3] - offsetY, width, height);
                        if (null != image2) {
                            if (type == -8) {
                                graphics.drawRegion(image2, 0, 0, width, height, Sprite.TRANS_MIRROR, (this.entries2[base + 2] - offsetX) - shiftX, (this.entries2[base + 3] - offsetY) + yOffset, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawImage(image2, (this.entries2[base + 2] - offsetX) - shiftX, (this.entries2[base + 3] - offsetY) + yOffset, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        graphics.setClip(0, 0, getWidth(), getHeight());
                    }
                }
            }
        }
    }

    public final void drawTileMap(Graphics graphics, int tileWidth, int tileHeight, int viewX, int viewY, int viewWidth, int viewHeight) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int startCol = viewX / tileWidth;
        // The +23 lets a partly visible tile at the right or bottom edge still be drawn; with
        // 24-pixel tiles that is one extra column or row.
        int endCol = (viewX + viewWidth - 1 + 23) / tileWidth;
        int startRow = viewY / tileHeight;
        int endRow = (viewY + viewHeight - 1 + 23) / tileHeight;
        // drawX starts one tile to the left because it is advanced before each cell is drawn; it
        // is reset the same way after every row.
        int drawX = ((startCol * tileWidth) - (offsetX - scrollX)) - tileWidth;
        int drawY = (startRow * tileHeight) - (offsetY - scrollY);
        // tile values over which the image picked by cursorFlags is drawn first
        byte[] underlayTiles = {Byte.MAX_VALUE, 0, 1, 2, 3, 4};
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                byte tile;
                if (col < mapCols && row < mapRows && col >= 0 && row >= 0) {
                    tile = this.mapData[(row * mapCols) + col];
                } else {
                    // Cells outside the map are drawn as tile 43.
                    tile = 43;
                }
                drawX += tileWidth;
                for (int i = 0; i < underlayTiles.length; i++) {
                    if (underlayTiles[i] == (tile & Byte.MAX_VALUE) && (cursorFlags & Byte.MAX_VALUE) < tileImages.length) {
                        Image underlay = tileImages[cursorFlags & Byte.MAX_VALUE];
                        if ((cursorFlags & Byte.MIN_VALUE) != 0) {
                            directGraphics.drawImage(underlay, drawX, drawY, 20, 8192);
                        } else {
                            graphics.drawImage(underlay, drawX, drawY, 20);
                        }
                        break;
                    }
                }
                Image image = null;
                if ((tile & Byte.MAX_VALUE) < tileImages.length) {
                    image = tileImages[tile & Byte.MAX_VALUE];
                }
                if (null != image) {
                    // Low 7 bits pick the image. The high bit draws it through DirectGraphics with
                    // manipulation 8192 (horizontal flip). Anchor 20 is TOP|LEFT.
                    if ((tile & Byte.MIN_VALUE) != 0) {
                        directGraphics.drawImage(image, drawX, drawY, 20, 8192);
                    } else {
                        graphics.drawImage(image, drawX, drawY, 20);
                    }
                }
            }
            drawY += tileHeight;
            drawX = ((startCol * tileWidth) - (offsetX - scrollX)) - tileWidth;
        }
    }

    public final void updateEntry(byte[] obj, boolean add) {
        short spriteType;
        byte value;
        int frame;
        if ((obj[5] & 2) != 0 && (obj[3] & 240) != 240) {
            spriteType = -11;
            int yAdjust = 0;
            frame = -128;
            if ((obj[6] & 192) == 64) {
                spriteType = -4;
                // Type -4 sprites are 48 high, so they are raised 24 pixels to stand on their
                // cell.
                yAdjust = 24;
                frame = 24;
            } else if ((obj[6] & 192) == 128) {
                spriteType = -8;
                yAdjust = 0;
                frame = 24;
            } else if ((obj[6] & 192) == 0) {
                spriteType = 127;
                yAdjust = 0;
                frame = 24;
            }
            // Clearing bits 6 and 7 (mask 0xC0) leaves the index. Those two bits picked the sprite
            // type above: 01 gives -4, 10 gives -8, 00 gives 127, and 11 leaves -11 with frame
            // -128.
            value = (byte) (obj[6] & -193);
            if (value > 31 && spriteType == -4) {
                frame = -24;
            }
            if (!add) {
                int found = 0;
                while (found < this.entryCount) {
                    int base = found * 5;
                    // The match must rebuild x and y exactly as the add branch stores them.
                    // Changing one formula without the other leaves entries that can never be
                    // removed.
                    if (this.entries2[base + 0] != -1 && this.entries2[base + 0] == spriteType && this.entries2[base + 1] == value && this.entries2[base + 2] == obj[10] * 24 && this.entries2[base + 3] == (obj[9] * 24) - yAdjust) {
                        // If nothing matches, found equals entryCount and the shift loop below
                        // moves nothing. On a match the count drops first, so the loop copies
                        // entries found+1 onward down one slot.
                        this.entryCount = (short) (this.entryCount - 1);
                        break;
                    }
                    found++;
                }
                // close the gap left by the removed entry
                for (int i = found; i < this.entryCount; i++) {
                    int base = i * 5;
                    this.entries2[base + 0] = this.entries2[base + 5 + 0];
                    this.entries2[base + 1] = this.entries2[base + 5 + 1];
                    this.entries2[base + 2] = this.entries2[base + 5 + 2];
                    this.entries2[base + 3] = this.entries2[base + 5 + 3];
                    this.entries2[base + 4] = this.entries2[base + 5 + 4];
                }
            } else {
                // Each entry is 5 shorts: type, index, x, y, and depth key. entries2 holds 300
                // shorts, so at most 60 entries fit.
                int count = this.entryCount;
                this.entries2[(count * 5) + 0] = (short) spriteType;
                this.entries2[(count * 5) + 1] = (short) value;
                this.entries2[(count * 5) + 2] = (short) (obj[10] * 24);
                this.entries2[(count * 5) + 3] = (short) ((obj[9] * 24) - yAdjust);
                // Depth key is the row's pixel y plus frame. For row 3 with frame 24 it is 72 + 24
                // = 96. drawEntities compares it against layerY.
                this.entries2[(count * 5) + 4] = (short) ((obj[9] * 24) + frame);
                this.entryCount = (short) (this.entryCount + 1);
            }
            this.dirty = true;
        }
    }

    public final void performCommand(byte[] obj) {
        int member;
        // find the first party member that is assigned and has not acted yet
        for (member = 0; member < partySize && (assigned[member] == -1 || (actedFlags[member] & 1) != 0); member++) {}
        // Everyone has acted, so state 2 is set and unit selection starts over. Otherwise state 1
        // is set with the next assigned member.
        if (member == partySize) {
            currentUnit = 0;
            obj[7] = 2;
        } else {
            obj[7] = 1;
            advanceSlot();
        }
    }

    public final void advanceSlot() {
        // Needs at least one member whose assigned value is not -1; otherwise this loop does not
        // end.
        do {
            activeMember++;
            if (activeMember >= partySize) {
                activeMember = 0;
            }
        } while (assigned[activeMember] == -1);
    }

    public final int countAssigned() {
        int count = 0;
        for (int i = 0; i < partySize; i++) {
            if (assigned[i] != -1) {
                count++;
            }
        }
        return count;
    }

    public final short heal(int amount) {
        lastDamage = (short) amount;
        // Restores at most the missing hp. With maxHp 100, hp 90 and amount 30, 10 is added.
        if (lastDamage > maxHp[focusMember] - hp[focusMember]) {
            lastDamage = (short) (maxHp[focusMember] - hp[focusMember]);
        }
        hp[focusMember] += lastDamage;
        // the high bit marks the value as healing
        lastDamage |= 0x8000;
        return lastDamage;
    }

    public final boolean doBattleAction(byte[] obj) {
        if (obj[4] == 2) {
            if ((obj[5] & 1) != 0) {
                if (obj[0] != -1) {
                    byte[] found = findItemById(obj[0]);
                    if (null != found) {
                        addId(found);
                    }
                }
                if ((obj[5] & 32) != 0) {
                    addId(obj);
                }
                obj[5] = (byte) (obj[5] & -17);
                return true;
            }
            obj[12]++;
            return false;
        }
        if (obj[4] == 8) {
            if ((obj[5] & 1) != 0) {
                short choice;
                if (menuIndex == 255) {
                    choice = 255;
                } else {
                    // Menu slots are stored as pairs from offset 12, slot number then item id, so
                    // the chosen id sits at 13 + 2*menuIndex. 255 means cancelled.
                    choice = (short) obj[11 + (menuIndex * 2) + 2];
                }
                if (obj[1] != -1) {
                    byte[] found = findItemById(obj[1]);
                    if (applyCommand(choice, found)) {
                        obj[1] = -1;
                        this.dirty = true;
                        return true;
                    }
                    obj[5] = (byte) (obj[5] & -2);
                    if (found != null && found[4] == 15) {
                        // Sell mode (index 1) keeps its cursor in roundCount/resetCount and buy
                        // mode keeps it in lastRoll/savedItemPage, so each list reopens where it
                        // was left.
                        if (index == 1) {
                            roundCount = menuIndex;
                            resetCount = menuTop;
                            loadSellMenu(obj, found);
                        } else {
                            lastRoll = menuIndex;
                            savedItemPage = menuTop;
                            loadItemMenu(obj, found);
                        }
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
        if (obj[4] == 3) {
            if ((obj[5] & 1) != 0) {
                obj[5] = (byte) (obj[5] & -17);
                cachedImages[0] = null;
                System.gc();
                String battleResult = null;
                if (0 == menuIndex) {
                    String str = "战斗胜利。";
                    battleStep++;
                    if (obj[13] != 0 || (obj[14] & 7) != 0) {
                        str = new StringBuffer().append(str).append("得到 ").toString();
                    }
                    if (obj[13] != 0) {
                        // Silver is obj[13] as unsigned times 10, so 25 gives 250. The total is
                        // capped at 99999.
                        String withSilver = new StringBuffer().append(str).append((obj[13] & 255) * 10).append(" 两银子").toString();
                        bestScore += (obj[13] & 255) * 10;
                        if (bestScore > 99999) {
                            bestScore = 99999;
                        }
                        str = new StringBuffer().append(withSilver).append("，").toString();
                    }
                    // Drop chance from level gap: 3 or more above the enemy gives 0%, -2..2 gives
                    // 50%, and -3 or below gives 100%. Flag bit 32 also forces 100%. Every gap
                    // sets hitChance here.
                    int enemyLevel = diceValues[obj[11]] % 100;
                    levelDiff = level2[0] - enemyLevel;
                    if (levelDiff >= 3) {
                        hitChance = 0;
                    }
                    if (levelDiff >= -2 && levelDiff < 3) {
                        hitChance = 50;
                    }
                    if (levelDiff <= -3 || (obj[5] & 32) != 0) {
                        hitChance = 100;
                    }
                    // The low two digits of the clock serve as a roll of 0..99.
                    if (System.currentTimeMillis() % 100L < hitChance) {
                        for (int i = 0; i < (obj[14] & 7); i++) {
                            // Drop count is obj[14] & 7. Pair i has its item index at obj[15+2i]
                            // and its quantity at obj[16+2i].
                            String withItem = new StringBuffer().append(str).append(obj[14 + i * 2 + 2]).append(" 个").append(splitLine(messages[itemIds[obj[14 + i * 2 + 1]]], 1)).toString();
                            str = new StringBuffer().append(withItem).append("，").toString();
                            itemCounts[obj[14 + i * 2 + 1]] += obj[14 + i * 2 + 2];
                        }
                    }
                    int[] gained = new int[2];
                    // Both party slots receive the same amount; activeMember must be 0 or 1.
                    gained[activeMember] = damage;
                    gained[1 - activeMember] = damage;
                    battleResult = new StringBuffer().append(str).append(levelUp(gained[0], 0)).toString();
                    if (partySize > 1) {
                        String withComma = new StringBuffer().append(battleResult).append("，").toString();
                        battleResult = new StringBuffer().append(withComma).append(levelUp(gained[1], 1)).toString();
                    }
                    currentBlock[1] |= 1;
                    if ((obj[5] & 32) != 0) {
                        addId(obj);
                    }
                } else {
                    this.pendingMessages.removeAllElements();
                }
                // This outcome queues its two events and returns before the result message is
                // built.
                if (1 == menuIndex) {
                    byte[] first = new byte[27];
                    initEntry(first, (byte) -5, (byte) 20);
                    first[11] = -7;
                    queueEvent(first);
                    byte[] second = new byte[27];
                    initEntry(second, (byte) -5, (byte) 17);
                    second[11] = -6;
                    queueEvent(second);
                    // These cache slots are released and a collection is requested before the next
                    // events run.
                    ResourceCache.entries[0] = null;
                    ResourceCache.entries[1] = null;
                    ResourceCache.entries[7] = null;
                    ResourceCache.entries[8] = null;
                    ResourceCache.entries[10] = null;
                    ResourceCache.entries[4] = null;
                    ResourceCache.entries[5] = null;
                    ResourceCache.entries[13] = null;
                    ResourceCache.entries[11] = null;
                    ResourceCache.entries[12] = null;
                    ResourceCache.entries[14] = null;
                    System.gc();
                    return true;
                }
                if (2 == menuIndex) {
                    battleResult = "不打无准备之战，退！";
                }
                byte[] message = new byte[27];
                initEntry(message, (byte) -5, (byte) 2);
                message[13] = -5;
                message[14] = 0;
                messages[7] = battleResult;
                message[15] = 1;
                message[16] = 7;
                queueEvent(message);
                if (0 == menuIndex) {}
                ResourceCache.entries[0] = null;
                ResourceCache.entries[1] = null;
                ResourceCache.entries[7] = null;
                ResourceCache.entries[8] = null;
                ResourceCache.entries[10] = null;
                ResourceCache.entries[4] = null;
                ResourceCache.entries[5] = null;
                ResourceCache.entries[11] = null;
                ResourceCache.entries[12] = null;
                ResourceCache.entries[14] = null;
                ResourceCache.entries[13] = null;
                System.gc();
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean applyCommand(short s, byte[] obj) {
        if (obj[4] == 3) {
            if (obj[7] == 7) {
                if (s != 255) {
                    selectedAction = s;
                    // Action 99 costs nothing, defend costs 40 coins, and every other action costs
                    // the member's skill energy.
                    if (selectedAction != 99) {
                        if (selectedAction == ACTION_DEFEND) {
                            coinCount -= 40;
                        } else {
                            energy[activeMember] -= getSkillPower(activeMember, selectedAction);
                        }
                    }
                    animFrame = 0;
                    short targets = 0;
                    short lastTarget = 0;
                    // (obj[14] >> 3) + 1 slots are scanned, and activeFlags has 3, so obj[14] >> 3
                    // must stay at most 2.
                    for (short i = 0; i < (obj[14] >> 3) + 1; i++) {
                        if (this.activeFlags[i] > 0) {
                            targets++;
                            lastTarget = (short) this.clockwiseOrder[i];
                        }
                    }
                    // A single living target is chosen at once (state 6). Other actions outside
                    // the listed ones hit everything, marked by 240 in the high nibble.
                    if (targets == 1) {
                        actionTarget = lastTarget;
                        obj[7] = 6;
                    } else if (selectedAction != 99 && selectedAction != ACTION_ATTACK && selectedAction != ACTION_SKILL && selectedAction != ACTION_ITEM) {
                        actionTarget = (short) (actionTarget | 240);
                        obj[7] = 6;
                    } else {
                        actionTarget = (short) (actionTarget & 15);
                        obj[7] = 3;
                        // The walk downward wraps from 0 to 2 until it lands on an active slot; at
                        // least one activeFlags entry must be positive.
                        while (this.activeFlags[this.counterOrder[actionTarget]] <= 0 || actionTarget < 0) {
                            actionTarget = (short) (actionTarget - 1);
                            if (actionTarget < 0) {
                                actionTarget = 2;
                            }
                        }
                    }
                    return true;
                }
                obj[7] = 1;
            } else if (obj[7] == 12) {
                if (s == 255) {
                    obj[7] = 1;
                } else {
                    lastDamage = useItem(s, activeMember);
                    // -1 and -2 from useItem mean nothing was used, so the menu returns to state
                    // 1.
                    if (lastDamage != -1 && lastDamage != -2) {
                        animFrame = 0;
                        focusMember = activeMember;
                        obj[7] = 11;
                    } else {
                        obj[7] = 1;
                    }
                }
            } else if (obj[7] == 0) {
                return false;
            }
            return true;
        }
        if (obj[4] == 11) {
            if (s == 255) {
                return true;
            }
            if (useItem(s, playerSlot) == -2) {
                messages[7] = "此物品无法使用！";
            } else {
                String str = splitLine(messages[itemIds[s]], 1);
                messages[7] = new StringBuffer().append("使用了一个").append(str).toString();
                // Items 5 to 30 get the equip message instead of the use message.
                if (s > 4 && s < 31) {
                    messages[7] = new StringBuffer().append("装备").append(str).toString();
                }
            }
            applyModifiers(obj, 53);
            byte[] message = new byte[27];
            initEntry(message, (byte) -5, (byte) 2);
            message[1] = -3;
            message[13] = -1;
            message[14] = -1;
            message[15] = 1;
            message[16] = 7;
            queueEvent(message);
            return true;
        }
        if (obj[4] == 15) {
            if (s != 255) {
                if (index == 0) {
                    // Price is indexOffsets[s] times (((high nibble of obj[11]) + 5) & 15) + 5,
                    // over 10. The & 15 hides the sign extension of the byte shift. Nibble 0 gives
                    // 10/10, full price. Nibble 3 gives 13/10, so 200 costs 260. Nibble 11 wraps
                    // to 5/10, half price.
                    if (indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10 > bestScore) {
                        messages[7] = "你的银两不够！";
                    } else {
                        messages[7] = new StringBuffer().append("购买了一个").append(splitLine(messages[itemIds[s]], 1)).toString();
                        this.itemCounts[s]++;
                        bestScore -= indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10;
                    }
                } else if (indexOffsets[s] == 0) {
                    messages[7] = "此物品不能买卖！";
                } else {
                    messages[7] = new StringBuffer().append("卖出了一个").append(splitLine(messages[itemIds[s]], 1)).toString();
                    this.itemCounts[s]--;
                    // Selling returns half the buy price, in integer steps: 200 at nibble 3 gives
                    // 260 / 2 = 130. The total is capped at 99999 like other silver gains.
                    bestScore += indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10 / 2;
                    if (bestScore > 99999) {
                        bestScore = 99999;
                    }
                }
                byte[] message = new byte[27];
                initEntry(message, (byte) -5, (byte) 2);
                message[1] = -3;
                message[13] = -1;
                message[14] = -1;
                message[15] = 1;
                message[16] = 7;
                queueEvent(message);
                // Returning false after a purchase or sale keeps the shop open. Only 255 (cancel)
                // closes it below.
                return false;
            }
            obj[5] = (byte) (obj[5] | 1);
            obj[5] = (byte) (obj[5] & -17);
            if ((obj[5] & 32) != 0) {
                addId(obj);
            }
            return true;
        }
        // Any other record type is marked done with bit 16 cleared, then finished through
        // doBattleAction.
        obj[5] = (byte) (obj[5] | 1);
        obj[5] = (byte) (obj[5] & -17);
        doBattleAction(obj);
        return false;
    }

    public final void initEntry(byte[] obj, byte kind, byte type) {
        obj[2] = kind;
        obj[3] = (byte) this.level;
        obj[4] = type;
        obj[5] = 0;
        obj[1] = -1;
        obj[0] = -1;
    }

    public final void loadItemMenu(byte[] menu, byte[] shop) {
        // The shop's low nibble gives its item count; its item ids follow from shop[12].
        for (byte slot = 0; slot < (shop[11] & 15); slot = (byte) (slot + 1)) {
            itemNames[slot] = messages[itemIds[shop[11 + slot + 1]]];
            menu[11 + (slot * 2) + 1] = slot;
            menu[11 + (slot * 2) + 2] = shop[11 + slot + 1];
        }
        menu[11] = (byte) (shop[11] & 15);
        menu[1] = shop[2];
        menuIndex = lastRoll;
        menuTop = savedItemPage;
        // A saved cursor past the end moves to the last entry and scrolls up one, stopping at 0.
        // An empty list leaves menuIndex at -1.
        if (menuIndex >= menu[11]) {
            menuIndex = menu[11] - 1;
            menuTop--;
            if (menuTop < 0) {
                menuTop = 0;
            }
        }
    }

    public final void loadSellMenu(byte[] menu, byte[] shop) {
        emptyShopText = "没有可卖物品";
        byte slot = 0;
        for (byte itemId = 0; itemId < this.itemCounts.length; itemId = (byte) (itemId + 1)) {
            if (this.itemCounts[itemId] > 0) {
                // The name is followed directly by the held count.
                itemNames[slot] = new StringBuffer().append(messages[itemIds[itemId]]).append(this.itemCounts[itemId]).toString();
                menu[11 + (slot * 2) + 1] = slot;
                menu[11 + (slot * 2) + 2] = itemId;
                slot = (byte) (slot + 1);
            }
        }
        // Only items with a positive count are listed, so slot numbers are dense from 0.
        menu[11] = slot;
        menu[1] = shop[2];
        menuIndex = roundCount;
        menuTop = resetCount;
        if (menuIndex >= menu[11]) {
            menuIndex = menu[11] - 1;
            menuTop--;
            if (menuTop < 0) {
                menuTop = 0;
            }
        }
    }
}

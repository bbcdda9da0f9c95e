/*
 * Runs the game on a GameCanvas whose own thread (run) handles queued key presses, redraws the
 * tile map, entities and hero while dirty is set, and plays the newest record on the
 * pendingMessages stack through playEvent, removing it once it reports done. Records are byte
 * arrays. Byte 2 is the id and byte 3 the scene. Byte 4 is the type. Byte 5 holds flags: 0x1
 * finished, 0x2 has a sprite, 0x8 done, 0x10 started, 0x20 mark done when finished, 0x80
 * conditional. A battle keeps its state in byte 7. handleCommand sets a record up on its first
 * frame, handleEventKey turns input into list choices and battle commands, and applyCommand and
 * doBattleAction resolve them. enterStage runs loadLevel, which fills the map, triggers, objects,
 * unit tables and texts from three resource files; saveProgress and loadProgress keep party and
 * story state in the record store "oj". The cursor, frame counter and text position are static
 * fields shared by lists, dialogs and battles.
 */
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.Sprite;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

// Game canvas: per-entry state handling, drawing helpers for frames, bars, lines and titles,
// and the main screen layout.
public class GameScreen
        extends GameCanvas
        implements Runnable
{
    /**
     * The game thread in run loops while this is true; clearing it ends the loop after the frame
     * in progress.
     */
    public boolean active = true;

    public static int turnCount;

    /**
     * Visible entity list, five shorts per entity: sprite type, frame, x and y in map pixels, and
     * a depth key that drawEntities compares with the hero's feet. entryCount entities are in use,
     * so the 300 slots hold 60. updateEntry appends and removes and keeps the used part packed.
     */
    public short[] entries2 = new short[300];

    public byte[][] groupTable;
    /**
     * Object records of the current level read by loadLevel, objectCount of them in use;
     * findItemById searches them after the pending stack.
     */
    public byte[][] cachedBytes = new byte[100][];
    /**
     * Ids of records marked done, each byte 2 plus 256 times byte 3, doneCount of them in use.
     * addId and removeId keep them unique, loadLevel sets flag 0x8 on matching objects, and the
     * list is saved with progress.
     */
    public short[] doneIds = new short[540];

    /**
     * One sprite code per unit, read by loadLevel. Bits 10 and up pick the sprite group (and the
     * image bank 8 plus that group), bits 8 and 9 choose the top band drawTileImage adds, and the
     * low byte is the frame. Entries 0 and 1 serve the two heroes.
     */
    public static short[] imageIndexes;

    /**
     * Slot 0 holds the enemy image of the running battle; doBattleAction clears it when the battle
     * ends.
     */
    public static Image[] cachedImages = new Image[2];
    /**
     * The enemy's code from imageIndexes, reused for every enemy of the battle with bits 8-9
     * replaced per enemy.
     */
    public static int currentSprite;
    /**
     * Experience gathered during a battle: each kill adds getUnitExp, and on victory every hero
     * receives the whole sum.
     */
    public static short damage;
    /**
     * Per hero, which command of the battle ring sits on top; it stays in 0..partyActionCount-1.
     */
    public short[] offsets = new short[2];
    /**
     * Character index into the message wrapText is splitting; callers reset it to 0 before asking
     * for the first line.
     */
    public static int textPos;
    /**
     * The trigger area last hit by isHit. Battle setup clears its bit 0 and a win or a rest record
     * sets it, and isHit skips triggers with that bit.
     */
    public static byte[] currentBlock;
    /**
     * lastRoll and savedItemPage keep the buy list's cursor and scroll, roundCount and resetCount
     * the sell list's, so switching between the two lists comes back to the same row.
     */
    public static int lastRoll;
    public static int roundCount;
    public static int savedItemPage;
    public static int resetCount;
    /**
     * Number of commands on the battle ring that drawScreen draws and handleEventKey turns.
     */
    public static short partyActionCount = 4;
    /**
     * Left x of the buy/sell box drawn beside the chosen shop row; opening a shop sets it to 80.
     */
    public static short helpLines;
    /**
     * Hero whose ring drawScreen shows; handleEventKey copies activeMember into it in state 1.
     */
    public static int selectedSlot;

    /**
     * Carried count of each item id 0..49. Item id 99 in a gift record means money and never
     * indexes this array.
     */
    public short[] itemCounts = new short[50];
    /**
     * Counts gift records (type 5) played; saved with progress.
     */
    public static int battleCounter;
    public static int textOffset; // 属性面板的滚动偏移
    public static String[] itemNames=new String[50]; // 商品名称表
    /**
     * coinCount is also the gauge drawn in battle: each kill adds 1, the defend action spends 40,
     * and the bar is full at 40.
     */
    public static int coinCount,keyCount; // 击杀计数 / 人斩数
    public static short listY; // 菜单列表起始Y坐标

    public static short animFrame; // 通用动画帧计数器
    public static int menuIndex; // 菜单光标位置
    //商店相关
    public static int menuTop; // 列表滚动偏移
    public static short selectedAction; // 当前战斗行动
    public static String emptyShopText; // 空列表提示文本
    public static String menuTitle; // 菜单标题文本
    public static int playerSlot; // 当前查看的角色槽位
    public static int index; // 买/卖选项
    /**
     * Rolled on each enemy turn in state 5, true one time in twenty by the clock. It doubles the
     * damage of states 8 and 9 and shows the critical text during the hero's action.
     */
    public static boolean autoSkill; // 会心一击标记
    /**
     * Evasion roll: when set, state 9 takes no health from the hero. States 5 and 6 set it by
     * comparing the clock with battleStep2 or shake as a percent.
     */
    public static boolean isBattle;
    /**
     * When set, the hero's damage in state 8 is zero; state 2 clears it.
     */
    public static boolean blocked;
    /**
     * Percent chance used in state 5, derived from the enemy's speed over the target hero's
     * agility.
     */
    public static int battleStep2;
    /**
     * Percent chance used in state 6 by hero 0's plain attack, derived from the hero's agility
     * over the enemy's speed.
     */
    public static int shake;
    public static int price, currentUnit=0; // 商品价格 / 当前行动的敌人索引
    public int[] enemyHp=new int[3]; // 各敌人剩余体力
    /**
     * Holds a screen slot 0-2; a high nibble of 0xF0 marks an action that hits every enemy.
     */
    public static short actionTarget; // 当前行动目标
    /**
     * Screen slot of each enemy. Enemy i is drawn at x 2+(2-slot)*30, y 10+slot*18, so enemy 0
     * sits in slot 1 at (32, 28). counterOrder is the inverse table.
     */
    public int[] clockwiseOrder={1,2,0};
    /**
     * Random percentage 95..109 taken from the clock before each damage step; damage is multiplied
     * by it and divided by 100.
     */
    public static int effectTime;
    public static short listVisibleRows; // 菜单可见行数
    public static Image heroSheet;
    public static short[] itemIds; // 道具ID表
    /**
     * Either 1 or 2; dialog texts with the join or leave phrase switch it.
     */
    public static short partySize=1; // 队伍人数
    public int[] assigned=new int[2]; // 各角色是否倒下（-1=倒下）
    public int actedFlags[]=new int[2]; // 各角色本回合是否已行动
    public static int activeMember; // 当前行动的队伍成员
    /**
     * Hero the enemy attacks in state 9, or 255 when the attack hits the whole party.
     */
    public static int lastMember;
    public static int money; // 金钱
    public static int savedGold; // 被夺走的金钱
    public boolean goldReturned; // 金钱是否已夺回
    public short[][] equip=new short[2][4]; // 各角色装备槽
    //角色 属性
    public static int playerX; // 角色X坐标（像素）
    public static int playerY; // 角色Y坐标（像素）
    /**
     * Facing codes 0 down, 1 left, 2 right, 3 up, as the step tables in tryMove and isBlocked use
     * them.
     */
    public static short direction; // 角色朝向
    public static short  walkFrame; // 角色行走动画帧（两帧切换）
    /**
     * Least milliseconds per frame in run; the credits cutscene raises it to 350.
     */
    public static short  frameDelay = 150;
    public static GameScreen instance;
    public static long lastKeyTime = 0;
    /**
     * Left edge of the view in map pixels; drawing subtracts it from world x. loadLevel and
     * updateView keep it inside the scroll bounds.
     */
    public static short offsetX;
    /**
     * Number of tile rows kept in mapData; mapCols is the column count.
     */
    public static short mapRows;
    public short entryCount = 0;
    /**
     * Per unit, the hundreds digit picks one of three stat families and the remainder is the
     * unit's level, so 213 means family 2 at level 13. A family other than 0-2 gets zero from
     * every getUnit method.
     */
    public static short[] diceValues;
    /**
     * Per sprite group, the width of the first pose in the sheet; groupKinds holds the height of
     * one top band. drawTileImage reads both.
     */
    public static short[] groupIds;
    public static short[] groupKinds;
    /**
     * Last healing amount shown. Bit 0x8000 marks healing, so the heal animation draws it yellow
     * and masks the bit off with 0x7fff.
     */
    public static short lastDamage;
    /**
     * Enemy index in each screen slot, the inverse of clockwiseOrder:
     * counterOrder[clockwiseOrder[i]] equals i for i 0..2.
     */
    public int[] counterOrder = {2, 0, 1};
    /**
     * Tile drawn under tiles 127 and 0-4, and the value placeholder tile 127 takes in isBlocked;
     * its high bit flips that tile horizontally. loadLevel reads it per level, and a level value
     * of -1 takes the map's own placeholder instead.
     */
    public static byte cursorFlags;
    /**
     * Hero a heal targets; 255 means the whole party, with damageResults holding the amount per
     * hero.
     */
    public static int focusMember;
    /**
     * levelDiff is hero 0's level minus the enemy's; hitChance is the percent chance of item drops
     * that it selects on victory.
     */
    public static int levelDiff;
    public static int hitChance;

    public short level; // current level ID
    public short area; // current area ID

    /**
     * Set by loadTexts to the sum of the raw text bytes it read.
     */
    public int cursorIndex;

    // game data
    public static String[] messages = new String[360];
    /**
     * 32-bit value read from the text file's header.
     */
    public static int dataSize;
    /**
     * Set by loadTexts only when the level is 0xF0, from the time loading took.
     */
    public static int loadRate;
    public static Image[] tileImages; // tile set images
    public static short offsetY; // map view offset
    public static short mapCols; // map size in tiles
    public byte[] mapData; // level-specific map data
    /**
     * Index of the level's map in "/ojm".
     */
    public static int mapNumber;
    public static int anchorX, anchorY; // entry point in pixels
    public static int scrollX, boundRight; // left and right bounds of scroll
    /**
     * Top and bottom scroll limits in pixels, like the pair above.
     */
    public static int scrollY, boundBottom;
    /**
     * Raw byte blocks read from "/oje" for the level.
     */
    public byte[][] sheetData;

    /**
     * Number of records in cachedBytes.
     */
    public static short objectCount;

    /**
     * Stack of records waiting to play. run always plays the last element, so a record queued
     * while another plays runs first and the older one waits until the newer is removed.
     */
    public Vector pendingMessages = new Vector();

    /**
     * Number of ids in doneIds.
     */
    public static short doneCount;

    public byte[][] entries = new byte[100][]; // level-specific triggers
    /**
     * Number of triggers in entries.
     */
    public static short entryCount2;
    /**
     * Per unit, the index of its name in messages.
     */
    public static short[] codes;
    /**
     * Per hero healing amounts of a party heal, read by the state 11 animation.
     */
    public short[] damageResults = new short[2];

    /**
     * Per item, the base price: first byte times 1024 plus second byte times 4. A zero price makes
     * the item unsellable.
     */
    public static int[] indexOffsets;

    /**
     * Tile values that stop the hero, after loadLevel swaps the map placeholder for cursorFlags.
     */
    public byte[] blockTypes;
    /**
     * Read from the map header as a 24-bit number.
     */
    public static int battleCount;
    /**
     * Sixteen story counters that conditional records test in queueIfVisible. Type 22 records
     * change them, each kill adds 1 to entry 0, and they are saved with progress.
     */
    public byte[] paletteData = new byte[16];
    /**
     * Two bytes per item that encode its effect for useItem.
     */
    public byte[] indexFlags;
    /**
     * cellHeight is the hero sprite's width and hitHeight its height; hitLeft, hitTop, hitWidth
     * and hitHeight2 give the collision box inside the sprite. loadLevel sets all six per level.
     */
    public static short cellHeight;
    public static short hitHeight;
    public static short hitLeft;
    public static short hitTop;
    public static short hitWidth;
    public static short hitHeight2;

    /**
     * Temporary sheet that sliceTileSheet cuts up and then drops.
     */
    public static Image bgImage;

    /**
     * When set, run redraws map, entities and hero in the next frame before it plays the pending
     * record.
     */
    public boolean dirty;
    /**
     * Per hero stats derived from the level formulas in resetState and setLevelStats.
     */
    public int attack[] = new int[2], baseDefense[] = new int[2],
            skillAttack[] = new int[2];
    public int agility[] = new int[2];
    public static Image peopleSheet;
    public static String[] heroNames = { "\u9f99\u5929\u7fd4", "\u5b81\u513f" };
    /**
     * Per hero: maxHp and hp, ammo as the energy maximum and energy, level2 as the level, expTotal
     * as all experience gained, and angleSteps as experience toward the next level.
     */
    public int maxHp[] = new int[2], hp[] = new int[2],
            ammo[] = new int[2], energy[] = new int[2], level2[] = new int[2],
            expTotal[] = new int[2], angleSteps[] = new int[2];
    public short skillCount[] = new short[2];
    /**
     * Stat bonuses from equipment, which useItem sets from the item's second effect byte.
     */
    public int attackBonus[] = new int[2], bonusDefense[] = new int[2],
            extraStat[] = new int[2];
    /**
     * Action codes stored in learnedSkills and selectedAction; 99 stands apart as the plain attack
     * of ring position 0.
     */
    public static short ACTION_DEFEND = 0, ACTION_ATTACK = 1,
            actionItem = 2, ACTION_SKILL = 3,
            ACTION_ITEM = 4, actionGuard = 5, actionMagic = 6,
            actionTech = 7, actionSpecial = 8, actionLast = 9;
    /**
     * Message index of each action's text, indexed by action code; part 1 of that text is the
     * action's name.
     */
    public static final short menuTextIds[] = { 336, 337, 338, 339, 340,
            341, 342, 343, 344, 345 };
    /**
     * Per hero, the action codes learned, skillCount of them in use, in nine slots.
     */
    public short learnedSkills[][] = new short[2][9];
    // Level at which each skill is learned; negative entries belong to the second hero
    public static final byte[] bonusTable = { 0, 5, -6, 10, -10, 0, -16, -20, 28, -25 };
    // Distance moved per step
    public static short stepSize = 8;

    /**
     * Experience the hero needs for the next level, recomputed by gainExperience.
     */
    public int expNeeded;

    /**
     * Step counter for handleKey: every tenth step heroes regenerate, and at 32 triggers are
     * re-armed and the count starts over.
     */
    public static short bonus;
    /**
     * Which side handleKey tries when sidestepping a wall; flipped when that side is blocked too.
     */
    public static boolean reverseDir;

    /* display instance */
    public static Display display;

    /**
     * Saved and loaded with progress.
     */
    public static int lastPoll;

    /**
     * Saved and loaded with progress; resetState clears it.
     */
    public static long playTimeMs;

    /**
     * Battles won; resetState clears it.
     */
    public static int battleStep;

    // keys pressed and not yet handled by the game thread
    public Vector keys = new Vector();

    /**
     * suppressKeyEvents is false so keyPressed reaches this canvas, and full screen mode gives the
     * whole display to the drawing code.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Tests whether a pixel point lies in a trigger area given in tiles in bytes 2-5 (left, top,
     * right, bottom), widened by one pixel: tiles 2..3 cover x 47..97. The trigger must be unspent
     * (bit 0 of byte 1 clear), and its enabler bit in byte 1 must share a bit with initial. On a
     * hit, each record id listed after the count in byte 6 is looked up and queued unless it is
     * done (flag 0x8).
     */
    public final boolean isHit(byte[] entry, int x, int y, int initial) {
        if ((int)entry[2] * 24 - 1 <= x && (int)entry[4] * 24 + 24 + 1 >= x &&
                ((int)entry[3] * 24 - 1 <= y && ((int)entry[5] * 24 + 24 + 1 >= y &&
                        (entry[1] & 0x1) == 0 && ((int)entry[1] & initial) != 0))) {
            // Kept so battle setup and a win can mark this trigger unspent or spent later.
            currentBlock = entry;
            boolean changed = false;
            int n = entry[6];
            for (int i = 0; i < n; ++i) {
                byte[] subBlock = this.findItemById((byte)(entry[6 + i + 1]));
                if (subBlock != null && ((int)subBlock[5] & 0x8) == 0) {
                    changed |= this.queueIfVisible(subBlock);
                }
            }
            // A trigger with enabler 0x10 reports false, so the caller treats the step as free
            // even when records were queued.
            if (((int)entry[1] & 0x10) != 0) {
                return false;
            }
            // Returns whether any record was queued, which makes the movement check treat the
            // point as blocked.
            return changed;
        }
        return false;
    }

    /**
     * Runs once when a record starts playing: playEvent calls it only while flag 0x10 is clear,
     * and this method sets 0x10 and clears the finished bit 0x1. Each record type gets its setup
     * here. Dialogs start at page 1, shops open a goods list, and battles load enemy health and
     * images. Rest and gift records apply their effects at once.
     */
    public final boolean handleCommand(byte[] entry) {
        entry[5] = (byte)((int)entry[5] & -2);
        entry[5] = (byte)((int)entry[5] | 0x10);
        // Type 20: a persistent record (0x20) is marked done, another type 20 record with byte 11
        // set to -7 is queued, and the event handler receives byte 11.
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
        // Dialog: page counter and text position start at zero; doBattleAction then counts the
        // first page because the finished flag is clear.
        if (entry[4] == 2) {
            entry[12] = 0;
            textPos = 0;
            return this.doBattleAction(entry);
        }
        // Shop: builds a 120-byte list record (type 8, id -3) whose rows are pairs from byte 12,
        // fills it with the shop's goods and queues it over the shop, so the list plays first.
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
        // These types animate from frame 0 in playEvent.
        if (entry[4] == 4 || entry[4] == 13 || entry[4] == 17 || entry[4] == 16 || entry[4] == 23) {
            animFrame = 0;
            return false;
        }
        // Battle setup: byte 14 bits 3 and up give the enemy count minus one, byte 11 the unit,
        // and flag 0x20 multiplies each enemy's health by ten.
        if (entry[4] == 3) {
            bonus = 0;
            menuTop = 0;
            menuIndex = 0;
            selectedSlot = 0;
            // A hero with health keeps its own index in assigned; otherwise advanceSlot moves
            // activeMember on.
            for (int i2 = 0; i2 < 2; ++i2) {
                if (hp[i2] > 0) {
                    assigned[i2] = i2;
                    continue;
                }
                advanceSlot();
            }
            // Clears the spent bit of the trigger that started the battle, so it can fire again
            // until a win sets the bit.
            currentBlock[1] = (byte)((int)currentBlock[1] & -2);
            entry[7] = 0;
            animFrame = 0;
            // The target cursor starts on enemy 0's screen slot.
            actionTarget = (short)((short)(clockwiseOrder[0]));
            for (int i2 = 0; i2 < 3; ++i2) {
                enemyHp[i2] = 0;
            }
            for (int i2 = 0; i2 < ((int)entry[14] >> 3) + 1; ++i2) {
                enemyHp[i2] = this.getUnitHp((short)entry[11]);
                if ((entry[5] & 0x20) != 0) {
                    enemyHp[i2] *= 10;
                }
            }
            damage = 0;
            currentSprite = imageIndexes[entry[11]];
            // Images come from bank 8 plus the group in bits 10 and up, with the frame in the low
            // byte; codes 0 and 1 are the heroes.
            cachedImages[0] = SpriteBank.getBankImage(8 + (currentSprite >> 10), currentSprite & 0xFF);
            SpriteBank.images[0] = SpriteBank.getBankImage(8 + (imageIndexes[0] >> 10), imageIndexes[0] & 0xFF);
            SpriteBank.images[1] = SpriteBank.getBankImage(8 + (imageIndexes[1] >> 10), imageIndexes[1] & 0xFF);


            // Memory is reclaimed before the battle images load.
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
            return this.doBattleAction(entry);
        }
        // List: menuIndex 255 marks a cancel and restarts at the top. A cursor past the row count
        // in byte 11 is pulled back, and the scroll comes with it.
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
            // Clearing bit 0 makes doBattleAction return false, so the list keeps waiting for
            // input.
            entry[5] = (byte)((int)entry[5] & -2);
            return this.doBattleAction(entry);
        }
        // Status panel: scrolls from the top and waits for input the same way.
        if (entry[4] == 11) {
            menuTop = 0;
            entry[5] = (byte)((int)entry[5] & -2);
            return this.doBattleAction(entry);
        }
        // Rest: each party member's health and energy are refilled, and the trigger is marked
        // spent.
        if (entry[4] == 12) {
            for (int i2 = 0; i2 < partySize; ++i2) {
                hp[i2] = this.maxHp[i2];
                energy[i2] = this.ammo[i2];
            }
            if ((entry[5] & 0x20) != 0) {
                addId(entry);
            }
            currentBlock[1] = (byte)((int)currentBlock[1] | 0x1);
        }
        // Gift: byte 11 holds the number of (item, count) pairs, which start at byte 12. Message 8
        // is built naming each pair. Item 99 is money, 100 per unit, capped at 99999. A negative
        // first count picks the loss wording. A dialog with the hero portrait then shows the
        // message.
        if (entry[4] == 5) {
            ++battleCounter;
            entry[5] = (byte)((int)entry[5] | 0x1);
            entry[5] = (byte)((int)entry[5] & -17);
            // Only the first count, byte 13, decides the wording.
            if (entry[13] < 0) {
                messages[8] = "\u5931\u53bb";
            } else {
                messages[8] = "\u5f97\u5230 ";
            }
            for (int i2 = 0; i2 < entry[11]; ++i2) {
                if (i2 > 0) {
                    StringBuffer stringBuffer = new StringBuffer();
                    messages[8] = stringBuffer.append(messages[8])
                            .append("\u548c ")
                            .toString();
                }
                // Item id 99 stands for money
                if (entry[11 + i2 * (int)2 + 1] == 99) {
                    // Example: the pair (99, 3) adds 300 to money.
                    money += entry[11 + i2 * (int)2 + 2] * 100;
                    StringBuffer stringBuffer = new StringBuffer();
                    messages[8] = stringBuffer.append(messages[8])
                            .append(Math.abs(entry[11 + i2 * (int) 2 + 2] * 100))
                            .append(" \u4e24\u94f6\u5b50")
                            .toString();
                    if (money > 99999) {
                        money = 99999;
                    }
                    continue;
                }
                // The count is added signed, so a negative count takes items away.
                itemCounts[entry[11 + i2 * (int)2 + 1]] += entry[11 + i2 * (int)2 + 2];
                String data = splitLine(messages[itemIds[entry[11 + i2 * (int)2 + 1]]], 1);
                StringBuffer stringBuffer = new StringBuffer();
                messages[8] = stringBuffer.append(messages[8])
                        .append(Math.abs(entry[11 + i2 * (int)2 + 2]))
                        .append(" \u4e2a")
                        .append(data)
                        .toString();
            }
            // Dialog record: byte 13 -5 and byte 14 0 show the hero sheet's first frame, byte 15
            // is 1, and byte 16 selects message 8.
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
        // Types not handled above return true; type 19 returns false.
        return true;
    }

    // Removes the entry's id (bytes 2-3, little endian) from the done list
    public final void removeId(byte[] entry) {
        // Clearing done (0x8) and finished (0x1) lets the record play again.
        entry[5] = (byte)((int)entry[5] & -9);
        entry[5] = (byte)((int)entry[5] & -2);
        short n = (short)((entry[2] & 0xFF) + (entry[3] & 0xFF) * 256);
        int i2 = 0;
        // If the id is found the count drops first and the sprite comes back through updateEntry;
        // the second loop then shifts the later ids down over the gap. An id not in the list
        // changes nothing in it.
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
        // Setting done and finished makes playEvent drop the record and loadLevel skip it later;
        // the id is appended only once, and updateEntry removes its sprite.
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
        if (i2 == doneCount) {
            doneIds[doneCount++] = n;
        }
        updateEntry(entry, false);
    }

    /**
     * Draws str in white one pixel left, right, up and down, then in black in place, giving a
     * white outline; the last argument is the anchor.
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

    /**
     * Draws a three-pixel line, black, gold and black, growing down from a horizontal line or
     * right from a vertical one. Equal endpoints draw both.
     */
    public static final void drawDoubleLine(Graphics g, int i, int j, int i2, int j2) {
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

    /**
     * Draws a gold outer rectangle and a black inner one, then four 5x6 corner pieces clipped out
     * of image 16. Each corner draws that image at a different vertical offset so a different
     * piece shows. The clip is left at the last corner.
     */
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
     * Vertical bar at x i from y j to j2. The track is tiled from image 16 in 20-pixel pieces,
     * then a red thumb 2 pixels wide is filled. i2 is the thumb's top as a percent of the track
     * and j3 its length in percent. Example: j 20, j2 120, 50 and 30 give a track of 96, thumb top
     * 20+2+48 = 70 and length 98*30/100 = 29.
     */
    public static final void drawProgressBar(Graphics g, int i, int j, int j2, int i2, int j3) {
        g.setClip(i, j, 5, 2);
        g.drawImage(SpriteBank.getImage(16), i - 5, j, 20);
        g.setClip(i, j2 - 2, 5, 2);
        g.drawImage(SpriteBank.getImage(16), i - 5, j2 - 2 - 22, 20);
        int n = j2 - j - 4;
        int n2 = j + 2 + (j2 - j - 4) * i2 / 100;
        int n3 = (j2 - j - 2) * j3 / 100;
        if (n3 > j2 - j - 4) {
            n3 = j2 - j - 4;
        }
        int n5;
        // Tracks over 20 pixels take whole pieces first, then the remainder n % 20.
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
        // The clip goes back to the 175x207 area the lists and panels use.
        g.setClip(0, 0, 175, 207);
        g.setColor(0xFF0000);
        g.fillRect(i + 1, n2, 2, n3);
    }

    /**
     * Puts the title into message 0 and the subtitle into menuTitle, then wraps message 0 into up
     * to two lines of 170 pixels. The lines are drawn white from y 169, 17 pixels apart. The
     * subtitle at (67,1) is drawn with each line that exists, so an empty title leaves it out.
     */
    public static final void drawTitle(Graphics g, String theTitle, String subTitle) {
        g.setColor(0);
        // Title and subtitle are stored, and textPos is reset, before wrapText runs.
        messages[0] = theTitle;
        menuTitle = subTitle;
        int i2 = 169;
        textPos = 0;
        for (int i = 0; i < 2; ++i) {
            String string = wrapText(0, 170);
            if (string == null) continue;
            g.setColor(16777215);
            g.drawString(subTitle, 67, 1, 20);
            g.drawString(string, 2, i2, 20);
            i2 += 17;
        }
    }

    /**
     * Battle backdrop: tile 69 over the whole screen, parts of battle image 8 in the corners,
     * image 6 marking the second hero's slot when selectedSlot is 1, and the command ring.
     */
    public final void drawScreen(Graphics g) {
        int n;
        int n2;
        Image temp = tileImages[69];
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
        // The four unit offsets place icons above, right, below and left of (23, height-30) at 13
        // pixels.
        int[] nArray = {0, 100, 0, -100};
        int[] nArray2 = {-100, 0, 100, 0};
        // The top spot shows command offsets[selectedSlot] and the rest follow in ring order, each
        // a 17-pixel row of image 9: with offset 3 of four, top shows 3, right 0, bottom 1, left
        // 2.
        int n5 = this.offsets[selectedSlot];
        Image[] imageArray = new Image[4];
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
	 
	//事件驱动 宏代码
	public final boolean playEvent(Graphics g,byte[] event)//根据事件类型执行不同的游戏逻辑（移动、动画、战斗计算等）
    {               
        // Draws one frame of a record and advances it, returning true once the record is done so
        // run removes it. Null, finished (0x1) and done (0x8) records return true at once, so a
        // missing predecessor is skipped.
        if (event==null||(event[5]&0x01)!=0||(event[5]&0x8)!=0 ) return true; 
                 
        // A record naming another in byte 1 draws that one first in the same frame, so a dialog
        // can show over a list. Lists keep their owner's id there and skip this.
        if((event[1]!=-1)&&(event[4]!=8))//先处理前置事件
            playEvent(g,findItemById(event[1]));
                 
        // First frame only, since handleCommand sets 0x10.
        if ((event[5]&0x10)==0)
            handleCommand(event);       
        
        // DirectGraphics fills the arrows with colours that include alpha.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);         
        // done becomes the return value; finishing records set 0x1, clear 0x10 and return true.
        boolean done = false;

        // Types 7, 12 and 21 have no animation and end in their first frame.
        if(event[4]==7 || event[4]==12|| event[4]==21){
        	event[5]|=0x1;   
        	event[5]&=~0x10;   
            done=true;
        }      
        // Ends on the first frame, since handleCommand left animFrame at 0.
        if (event[4] == 23 ) {
            animFrame++;
            if (animFrame > 0) {
                dirty = true;
                event[5] |= 0x1;
                event[5] &= ~0x10;
                done = true;
            }
        }
         
        //! 过场动画
        if(event[4]==16)
        {
        	// Closing curtain: two black bars grow from top and bottom by a fourteenth of the
        	// height per frame over frames 1-8, frame 9 is all black and frame 10 ends. With
        	// height 208 each bar reaches 14*8 = 112 pixels by frame 8.
        	if (event[11]==0) {
				animFrame++;
               
				int s1=(((Canvas)this).getHeight())/14;
				g.setColor(0);	
				if(animFrame<9)
				{  
					g.fillRect(0,0,((Canvas)this).getWidth(),s1*animFrame);
					g.fillRect(0,((Canvas)this).getHeight()-s1*animFrame,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame==9){
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				} 
				if(animFrame==10){
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			} 
        	// Letterbox sequence: a 120-pixel window at x 36 opens from the bottom 3 pixels per
        	// frame (frames 1-25), then slides left one pixel per frame (26-49). It slides right
        	// while scrollX drops by 2 (50-79), goes black for frames 80-85 while the view and
        	// hero are placed, and ends on frame 86. scrollX nets to zero: 30 frames of -2 and 6
        	// of +10.
        	if(event[11]==1){
        		animFrame++;
        		dirty = true;
				int s2=120;
				int s1=120;
				int s3=36; 
				g.setColor(0); 
				if(animFrame>0&&animFrame<26){
					offsetX=120;
					offsetY=408;
					g.fillRect(0,((Canvas)this).getHeight()-animFrame*3,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-animFrame*3-s1);
					g.fillRect(0,0,s3,((Canvas)this).getHeight());
					g.fillRect(s3+s2,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame>=26&& animFrame<50){
					g.fillRect(0,((Canvas)this).getHeight()-75,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-75-s1);
					g.fillRect(0,0,s3-(animFrame-26),((Canvas)this).getHeight());
					g.fillRect(s3+s2-(animFrame-26),0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				}
				if(animFrame>=50&& animFrame<80){
					//X坐标进行偏移
					scrollX-=2; 
					g.fillRect(0,((Canvas)this).getHeight()-75,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-75-s1);
					g.fillRect(0,0,s3-24+(animFrame-50),((Canvas)this).getHeight());
					g.fillRect(s3+s2-24+(animFrame-50),0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				} 
				if(animFrame>=80&& animFrame<86){
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					offsetX=120;
					offsetY=408;
					scrollX+=10;
					direction=3;//用于判断人物朝向
					playerX=192;
					playerY=552;
				}
				if(animFrame==86){
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
        	// Flash at the hero: image 25 on frame 1, images 26 and 27 on frame 3, a white
        	// vertical line on frame 4, which also ends it. Frame 2 draws nothing.
        	if(event[11]==2){
        		animFrame++;
        		dirty = true;
        		int sx=playerX-offsetX;
        		int sy=playerY-offsetY; 
        		if(animFrame<2){
        			g.drawImage(SpriteBank.getImage(25),sx+cellHeight/3,sy-hitHeight/4,20);
        		}
        		if(animFrame==3){
        			g.drawImage(SpriteBank.getImage(26),sx+cellHeight/3,sy-hitHeight/4,20);
        		}
        		if(animFrame==3){
        			g.drawImage(SpriteBank.getImage(27),sx+cellHeight/4,sy,20);
        		}
        		if(animFrame==4){
        			g.setColor(0x00ffffff);
        			g.drawLine(sx+cellHeight/2,sy,sx+cellHeight/2,sy+hitHeight);	
        		}
        		if(animFrame==4){
        			event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			// Credits: messages 180-192 scroll up over black, 17 pixels apart, moving about half a
			// line every two frames, and end after frame 65. frameDelay 350 slows the frames and
			// dirty false keeps the map from being drawn over them.
			if(event[11]==3){	
				frameDelay=350;
				animFrame++;
				dirty = false;
				g.setColor(0);				
				g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				g.setColor(0x00FFFFC0);			
				g.setFont(FontStore.textFont);
				//滚动显示字幕
    			for(int lx=180;lx<=192;lx++)	
    			{
    				g.drawString(messages[lx],6,-(animFrame/2)*17/2+(lx-170)*17,20);		
    			}
				if(animFrame>65)
				{
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			// Portrait scene: a red screen with both heroes' portraits, looping frames modulo 80
			// while record 8 is unfinished. On frame 8 record 8 is queued with this record as its
			// predecessor, so it plays on top. Once record 8 has its finished bit the frame jumps
			// to 80 and this scene ends.
			if(event[11]==4) {
				animFrame++;
				int off=0;
				if(animFrame>=0&&animFrame<80){
					g.setColor(0xa21c1d);
					g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());					
					g.drawRegion(heroSheet,0,0,cellHeight,hitHeight,6,23+off,64,20);
					g.setClip(83+off,48,cellHeight,hitHeight-3);
					g.drawImage(peopleSheet,83+off,-240,20);
				}
				if(animFrame==8){
					byte[] r=findItemById((byte)8);
					r[1]=4;
					r[1]=event[2];
					queueIfVisible(r);
				}
				////如果未结束
				if((findItemById((byte)8)[5]&0x01)==0){
					animFrame%=80;
				}else {
				  animFrame=80;
				}
				g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				if(animFrame==80) {
					event[5]|=0x1; 
					event[5]&=~0x10; 
					done = true;
				} 
			}
			
		}
		//低4位为下标，高4位减3为增量，高4位为3时清零
		if(event[4]==22){
			// Type 22: the low nibble of byte 11 picks a counter, the high nibble minus 3 is
			// added, and a high nibble of 3 resets it to zero. 0x52 adds 2 to counter 2, 0x13
			// subtracts 2 from counter 3, 0x31 clears counter 1. The mask keeps high nibbles 8-15
			// as 8-15 although byte 11 is signed.
			paletteData[event[11]&0xf]+=((event[11]>>4)&0xf)-3;
			if(((event[11]>>4)&0xf)==3) paletteData[event[11]&0xf]=0;
			event[5]|=0x1; 
			event[5]&=~0x10; 
			done = true;
		}
        
        //!主角移动  
        if (event[4] == 13 ) {
            // Scripted walk: bit 7 of byte 11 clear moves vertically to the row in the low 7 bits,
            // set moves horizontally to that column. The hero takes one stepSize step per frame,
            // and the record ends in the frame its tile equals the target. Example: target row 10,
            // playerY 216, step 12: 228, then 240, which is tile 10 and ends on the next frame.
            if ((event[11]&0x80)==0) {
                //竖移
                if ((playerY/24)==(event[11]&0x7f))
                    done = true;
                else if ((playerY/24)>(event[11]&0x7f))
                { //!上移 UP
                	direction=3;//用于判断人物朝向
                    playerY-=stepSize;
                }
                else
                { //!下移
                	direction=0;
                    playerY+=stepSize;
                }
             } else {
                //横移
                if (((playerX)/24)==(event[11]&0x7f))
                    done = true;
                else if ((playerX/24)>(event[11]&0x7f))
                { //!左移 LEFT
                	direction=1;
                    playerX-=stepSize;
                }
                else
                {//!右移 RIGHT
                	direction=2;
                    playerX+=stepSize;
                }
            }
            //!切换播放动画帧
            walkFrame=(short) (1- walkFrame);
            //!移动画面
            updateView(playerX, playerY, cellHeight, hitHeight);
            // Walking frames keep the map redrawn under the hero.
            dirty = true;
            if (done) {
                event[5]|=0x1;     
                event[5]&=~0x10; 
                done=true;
            }
        }

       //显示文字
        if(event[4]==17){
        	// Centered caption: message byte 11 in lines of seven characters over black on frames
        	// 2-14; frame 16 ends it and asks for the map again.
        	animFrame++;
			if(animFrame>1&&animFrame<15){
				g.setColor(0);				
				g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				g.setFont(FontStore.textFont);	
				int s1=0;
				int str=messages[event[11]&0xff].length();
				//每行7个字
				for(int lx=0;lx<str/7+1?s1*7<str:false;lx++,s1++){
					int str_over=0;
					if((lx+1)*7>str) str_over=str;  
					else  str_over=(lx+1)*7;
					String srt=messages[event[11]&0xff].substring(lx*7,str_over); 
					if(!(srt==null)&&!(srt.length()==0)) {
						//居中
						drawOutlinedText(g,srt,((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2-17+17*lx,17);
					}
				}
			}
			if(animFrame>15)
			{
				dirty = true;
				event[5]|=0x1; 
				event[5]&=~0x10; 
				done = true;
			}
        }
        
        
        //组队信息
        if(event[4]==19){
        	// Done toggle: the low three bits of byte 11 count (id, scene) pairs from byte 12. Bit
        	// 0x08, shifted left once per pair, set removes the id from the done list and clear
        	// adds it. Example: byte 11 0x12 with two pairs adds the first id and removes the
        	// second.
        	short index =0x08; 
        	for(int i=0;i<(event[11]&0x07);i++)
        	{
        		byte[] r = findItemById(event[12+i*2]);
        		// A record not found, or one from another scene, is replaced by a blank 27-byte
        		// record carrying only the id and scene, so the done list changes even for objects
        		// not loaded.
        		if((null==r)||r[3]!=event[12+i*2+1]){
	        		r=new byte[27];
	        		r[3]=event[12+i*2+1];
	        		r[2]=event[12+i*2];
	        		r[5]=0;                                
        		}
        		if((index&(int)event[11])!=0)
        		{   
        			removeId(r);
        		}
        		else
        		{
        			addId(r);
        		}
        		index<<=1;
        		r=null;
        		
        		dirty=true;
        	}
        	event[5]|=0x1;     
			event[5]&=~0x10; 
			done=true;
         }
        
        //地图切换事件
        if(event[4]==4)
        {
        	// Map change: a byte 13 high nibble of 0x10 shows the loading text, 0x20 loads at once
        	// without a wipe. Its low nibble picks wipe style 0-6 over seven frames. The stage is
        	// entered with area byte 11 and level byte 12 on frame 1.
        	dirty = true;
        	int total = 7; // 总帧数
        	// On frame 0 the loading text is drawn and dirty stays false, so the map does not
        	// cover the text before loading starts.
        	if (animFrame==0&&(event[13]&0xf0)==0x10) {
				  //载入中
				  g.setFont(Font.getFont(0, 0, 0));
				  drawOutlinedText(g,"地图载入中……",((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2,0x21);
				  dirty=false;
            }
        	// With 0x20 the record loads and ends in this same frame, since the wipe branch below
        	// is skipped.
        	if (animFrame==1||(event[13]&0xf0)==0x20) enterStage(event[11],event[12]);
            //!画当前状态
        	if (animFrame<total&&(event[13]&0xf0)!=0x20) {
        		g.setColor(0);
            	if ((event[13]&15)==0)g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            	// Style 1: a centered black rectangle shrinks by a seventh of the screen each
            	// frame; width 176 at frame 1 gives x 12 and width 151.
            	if ((event[13]&15)==1)
            		g.fillRect(((Canvas)this).getWidth()*animFrame/2/total,
            			   ((Canvas)this).getHeight()*animFrame/2/total,
            			   ((Canvas)this).getWidth()-((Canvas)this).getWidth()*animFrame/total,
            			   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*animFrame/total);
            	else if((event[13]&15)==2)
            	{             		
            		// Style 2: a black border whose thickness shrinks from half the screen as s2
            		// counts down.
            		int s2=((total-animFrame));
            		g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()*s2/2/total);
                    g.fillRect(0,((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2*2/2/total);
                              
                    g.fillRect(((Canvas)this).getWidth()-((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth()*s2/2/total,
                    		   ((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2*2/2/total);

                    g.fillRect(0,((Canvas)this).getHeight()-((Canvas)this).getHeight()*s2/2/total,
                    		   ((Canvas)this).getWidth(),((Canvas)this).getHeight()*s2/2/total);

                }
            	else if((event[13]&15)==3)
            		g.fillRect(0,((Canvas)this).getHeight()*animFrame/total,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            	else if ((event[13]&15)==4)
                	g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight()-((Canvas)this).getHeight()*animFrame/total);
                else if ((event[13]&15)==5)
                	g.fillRect(((Canvas)this).getWidth()*animFrame/total,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
                else if ((event[13]&15)==6)
                	g.fillRect(0,0,((Canvas)this).getWidth()-((Canvas)this).getWidth()*animFrame/total,((Canvas)this).getHeight());
                              
                if ((event[13]&0xf0)==0x10) {
                	//载入中
                	g.setFont(Font.getFont(0, 0, 0));
                	drawOutlinedText(g,"地图载入中……",((Canvas)this).getWidth()/2,((Canvas)this).getHeight()/2,0x21);
                }                 
              animFrame++;
            }else {
            	// After the wipe, activateGroup tests the arrival triggers in place.
            	event[5]|=0x1; 
				event[5]&=~0x10; 
				done = true;
               activateGroup(area, level);
               dirty = true;
          }                         
        }
        //!对话
        if (event[4] == 2) {
        	 //窗口
        	int sdsd=24;
        	// Dialog: a box at y 146 with a frame, and a portrait from sheet byte 13, frame byte
        	// 14, unless either is -1.
        	g.setColor(0x302808);
        	g.fillRect(3,146,170,58);
            drawFrame(g,4,146,172,204);
            g.setColor(0xffffff);
            g.setFont(FontStore.textFont);	
            g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            // With a portrait the text starts at x 34 and is 140 pixels wide; without one it
            // starts at x 10 and is 164 wide.
            if (event[13]!=-1&&event[14]!=-1) {
            	//会话头像
          		Image img=getImage(event[13],event[14]);
               	int rx=0; 
               	int ry=getOffset(event[13],event[14]);             	            	
               	g.setClip(6,150,26,48);
               	g.drawImage(img,6+rx,150+ry,20);           	
               	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());     	
               	sdsd=0;
            } 
            // Text containing the first phrase sets a party of two, the second phrase a party of
            // one.
            if(messages[(int)event[16]&0xff].indexOf("加入队伍")!=-1) {
            	partySize=2;
            }
            if(messages[(int)event[16]&0xff].indexOf("退出队伍")!=-1){
            	partySize=1; 
            }    
            // With one hero left, the shown and the acting hero are the first.
            if(partySize==1) {
            	playerSlot=0;
            	activeMember=0;
            }
            // Page byte 12 is rebuilt from the start each frame: three lines are wrapped per page
            // and only the last page's lines are drawn. On page 2, three lines are wrapped and
            // discarded, then the next three drawn; textPos ends after them, which handleEventKey
            // reads.
            textPos=0;
            String[]s=new String[3];  
            for(int pr=0;pr<event[12];pr++)
            {
               for(int i=0;i<(3);i++)
               { 
            	   s[i]=wrapText(event[16]&0xff,140+sdsd);	
            	   if(pr==event[12]-1&&s[i]!=null)
            	   {
                        g.setColor(0xffffff);
                        g.drawString(s[i],34-sdsd,150+i*17+1,20);
            	   }
               }
            }                                 
            // These checks run on every frame the dialog is shown. The money!=0 test and
            // goldReturned keep each transfer from repeating or overwriting savedGold with 0.
            if(messages[(int)event[16]&0xff].indexOf("贪财不义")!=-1&&money!=0){
            	//失去钱
            	savedGold=money;
            	money=0;
            }
            if(messages[(int)event[16]&0xff].indexOf("钱抢回来")!=-1&&!goldReturned){
            	//得到钱
            	money+=savedGold;
            	goldReturned=true;
            }
        }                     
        //!商店/物品列表
        if (event[4] == 8) {   
            // r is the owner record named in byte 1, used for the shop title and prices.
            byte[] r=findItemById(event[1]);
            g.setFont(FontStore.textFont);	
            
        	// Row height is the text font's height plus 3; the layout below splits the 175x207
        	// area by it.
        	int bh =FontStore.textFont.getHeight()+3;	          
            g.setColor(0x7f654c );
            g.fillRect(0,0,175,207);
            drawFrame(g,0,0,175,207);
            g.setClip(2, bh,173,3);
            drawDoubleLine(g, 2, bh, 173, bh);
            g.setClip(2, bh+3,173,207-4*bh-6);
            g.setColor(0x302808);           
            g.fillRect(2,bh+3,173,207-4*bh-6); 
            g.setClip(2,207-bh*3-6,173,3);
            drawDoubleLine(g, 2, 207-bh*3-6, 173, 207-bh*3-6);
            g.setClip(2,207-bh*3-3,172,bh*2+1);
            g.setColor(0x5e032e);
            g.fillRect(2,207-bh*3-3,172,bh*2+1);  
            g.setClip(169,bh+3,6,207-bh*3-6);
            // The scroll bar shows menuTop and the visible share as percents of the row count in
            // byte 11; short lists show a full thumb.
            if(event[11]!=0 && event[11]>=listVisibleRows)
                drawProgressBar(g,169,bh+3,(207-bh*3-6),(int)(menuTop*100/event[11]),(int)(listVisibleRows*100/event[11]));
            else
                drawProgressBar(g,169,bh+3,(207-bh*3-6),0,100);   
            g.setClip(2, 207-bh-2,173,3);
            drawDoubleLine(g, 2, 207-bh-2, 173, 207-bh-2);
            g.setClip(0,0,175,207); 
            if(r!=null&&r[4]==(byte)0xf) menuTitle="交  易";
            // An empty list shows emptyShopText as its title.
            if(event[11]==0)          
             	drawTitle(g,emptyShopText,menuTitle);
            // Each row's pair holds a display slot (the itemNames index) and the choice. Part 1 of
            // the name text is drawn in the row, part 0 under the list for the cursor row.
            for(int i=menuTop;i<menuTop+listVisibleRows&& i<event[11];i++)  
            {  
            	String st=itemNames[event[11+i*2+1]&0xff];  		
	         	String a=splitLine(st,1);                             	
	         	String b=splitLine(st,0);	
	         	g.setClip(0,0,175,207);
	         	if(i==menuIndex)	
	         	{                              		
	          		drawTitle(g,b,menuTitle);
	          		//选项框
		            g.setColor(0xc88949 );
		            // Rows are 19 pixels apart from listY, scrolled by menuTop.
		            g.fillRect(2,listY+(i-menuTop)*19+1,166,bh-6);
		            g.setColor(0xffffff);
		            g.drawString(a,4,listY+(i-menuTop)*19+1,20);
	         	}
	         	else
	         	{
	         		g.setColor(0xffffff);
	         		g.drawString(a,4,listY+(i-menuTop)*19+1,20);
	         	}
		    	// On a shop's cursor row a box offers buy and sell; index 0 highlights buy, 1
		    	// sell.
		    	if(r!=null&&r[4]==(byte)0xf&&i==menuIndex) 
		    	{
		            g.setColor(0x7f654c );		
		            g.fillRect(helpLines,listY+(i-menuTop)*19+2,175-helpLines-6,bh*2);
		            drawFrame(g,helpLines,listY+(i-menuTop)*19+2,167,
		            		listY+(i-menuTop)*19+bh*2+2);
		            g.setClip(helpLines,listY+(i-menuTop)*19+2,175-helpLines-6,bh*2);
		            //买卖选项框
		                      if(index==0)
		                      {
			                        g.setColor(0xc88949 );
			                        g.fillRect(helpLines+5,listY+(i-menuTop)*19+5,(175-helpLines-6)/2-6,bh-3);
		                       }
		                       else
		                       {
			                        g.setColor(0xc88949 );
			                        g.fillRect(helpLines+(175-helpLines-6)/2,listY+(i-menuTop)*19+5,(175-helpLines-6)/2-6,bh-3);
		                        }                                  		
		                                 
		                        // The price scales the base by the owner's byte 11 high nibble n
		                        // as ((n+5)&15)+5 tenths. n 3 gives 13/10, so base 100 costs 130;
		                        // n 0 gives the base. Byte 11 is signed, so n 0xB becomes -5 and
		                        // gives 5/10.
		                        price=indexOffsets[event[11+menuIndex*2+2]]*((((r[11]>>4)+5)&0x0f)+5)/10;
		                        //买卖
		                        g.setColor(0xffffff);
		                        g.drawString("买",helpLines+8,listY+(i-menuTop)*19+5,20);
		                        g.drawString("卖",helpLines+(175-helpLines-6)/2,listY+(i-menuTop)*19+5,20);
		                      //价格
		                        if(index==0)
		                        {
		                        	g.drawString(""+price+"两",helpLines+8,listY+(i-menuTop)*19+bh+3,20);
		                        }
		                        else 
		                        {	
		                            // Selling pays half the price.
		                            g.drawString(""+(price/2)+"两",helpLines+8,listY+(i-menuTop)*19+bh+3,20);
		                        }     		
		            } 
	          	}  				
            g.setClip(0,0,175,207); 
            // Anchors 36 and 40 put the soft-key labels at bottom left and bottom right.
            g.drawString("确定",5,205,36);
         	g.drawString("返回",171,205,40);
       } 
        
                 
      ///!事件 战斗
        if (event[4] == 3) {
        	// Battle state in byte 7: 0 intro, 1 choose command, 3 choose target, 14 choose hero
        	// to heal, 12 item list, 7 waiting on a list, 6 hero acts, 8 hero damage, 2 next
        	// enemy, 5 enemy acts, 9 enemy damage, 11 heal. The frame counter restarts at 0
        	// whenever the state changes.
        	int state=event[7];  
        	if(state==0)
        	{
        		dirty = true;
        		//战斗开始闪屏
        		animFrame++;
        		// White on frames 1 and 4-5; frame 6 moves to state 1 with every hero unacted.
        		if(animFrame>0&&animFrame<2){
        			g.setColor(0xffffff);
        			g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
        		} 
        		if(animFrame>=2&&animFrame<4){ 
        		}  
        		if(animFrame>=4&&animFrame<6){
        			g.setColor(0xffffff);
        			g.fillRect(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
        		}
        		if(animFrame==6){
        			event[7]=1; 
        			//重置我方行动状态 
        			for(int h=0;h<2;h++)actedFlags[h]=0;
        			return false;
        		}    		
        		return false;
        	}
            int t1=((Canvas)this).getWidth() ;
            int t2=((Canvas)this).getHeight()-SpriteBank.images[8].getHeight();
            // From here each frame redraws backdrop, info bar, gauges, enemies and heroes.
            drawScreen(g);   
            
            // Enemy name from codes; the bar's width follows the text.
            String s=messages[codes[event[11]]];
            int p=FontStore.textFont.stringWidth(s) ;
            g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
            //信息栏 宽度随文字伸缩
            g.setColor(0xf0d8a0);
            g.drawRect(1, 0, p+3, FontStore.textFont.getHeight());
            g.setColor(0x000000);
            g.drawRect(2, 1, p+1, FontStore.textFont.getHeight()-2);
            g.setColor(0x193b5d);
            g.fillRect(3, 2, p, FontStore.textFont.getHeight()-3);
            g.setColor(0xffffff);
            g.setFont(FontStore.textFont);
            g.drawString(s,3, 2,20);  
			int zu=33;
			g.setColor(0x00FF);
			// Energy bar of the active hero, 33 pixels when full and right-aligned: energy 30 of
			// 60 draws 16 pixels. ammo must be nonzero for the division.
			g.fillRect(((Canvas)this).getWidth()-38+zu-zu*energy[activeMember]/ammo[activeMember],((Canvas)this).getHeight()-6,zu*energy[activeMember]/ammo[activeMember],2);
	    	g.setColor(0xbb04ff);		    				
			// Defend gauge, full at coinCount 40, which is what the defend action spends.
			if(coinCount<=40)g.fillRect(5,((Canvas)this).getHeight()-6,(zu)*coinCount/40,2);
			else g.fillRect(5,((Canvas)this).getHeight()-6,(zu),2);
            //敌方状态
            int q=22;
            // Living enemies get a 19-pixel health bar measured against their maximum, ten times
            // getUnitHp when byte 5 has 0x20.
            for(int i=0;i<(event[14]>>3)+1;i++){ 
            	int ex=2+(2-clockwiseOrder[i])*30;
            	int ey=10+clockwiseOrder[i]*18;           		
             	if(enemyHp[i]>0)   
             	{        
             		g.setClip(ex+4,ey-7,22,5);
             		g.drawImage(SpriteBank.images[9],ex-13,ey-52,20);
             		g.setColor(0xff0000);
             		if((event[5]&0x20)!=0)
             			g.fillRect(ex+6,ey-5,19*enemyHp[i]/(getUnitHp((short)event[11])*10),1);
             		else
             			g.fillRect(ex+6,ey-5,19*enemyHp[i]/getUnitHp((short)event[11]),1);
             		// Bits 8-9 of currentSprite are replaced with enemy i's two-bit field from
             		// event[12] (bits 2i..2i+1). For example, event[12]=0x24 gives enemy 0 the
             		// value 0, enemy 1 the value 1 and enemy 2 the value 2.
             		int flags=(currentSprite&0xfcff)|((((event[12]&0xff)>>(i*2))&0x03)<<8);
	            	// In state 8 the hit enemies shake: all of them when actionTarget's high
	            	// nibble is set, otherwise the one in the target slot.
	            	if(state==8&&(((actionTarget&0xf0)!=0)||actionTarget==clockwiseOrder[i])){
	              		drawTileImage(g,cachedImages[0],ex+animFrame%2,ey,true,flags);
	              	}
	            	else if(state!=5||currentUnit!=i) {
	            		drawTileImage(g,cachedImages[0],ex,ey,true,flags); 
	            		// In state 3 a bobbing arrow marks the target slot.
	            		if(state==3&&actionTarget==clockwiseOrder[i])
                    	{
                    		dg.fillTriangle(ex+11, ey-13-(animFrame & 1)*2, ex+19, ey-13-(animFrame & 1)*2, ex+15, ey-7-(animFrame & 1)*2, 0xff2222ff);
                    		dg.fillTriangle(ex+11, ey-12-(animFrame & 1)*2, ex+19, ey-12-(animFrame & 1)*2, ex+15, ey-8-(animFrame & 1)*2, 0xffffff22);
                    	}                  		 	
	            	}
             	} 
            }
            //我方状态
            int baseX=0+t1-78;
            // Heroes stand at the bottom right, the second 42 pixels right of and 32 higher than
            // the first; drawing from the last puts hero 0 in front.
            int baseY=0+t2-40;
            // One counter drives every hero animation below; state changes reset it through the
            // check at the end.
            animFrame++;
            for(int i=partySize-1;i>=0;i--){   
            	int f=baseX+i*42;
            	int g1=baseY-i*32;
            	// Fallen heroes (-1) are not drawn.
            	if(assigned[i]!=-1)
            	{
            		// The acting hero's health bar is hidden while it acts in state 6.
            		if(event[7]!=6||activeMember!=i)
            		{
	                    g.setClip(f-2,g1-10,22,5);
	                    g.drawImage(SpriteBank.images[9],f-19,g1-55,20);
	                    g.setColor(0xff0000);
	                    g.fillRect(f,g1-8,19*hp[i]/maxHp[i],1);  
	                }
                	// In state 1 an arrow bobs over the acting hero.
                	if(state==1&&activeMember==i){
                		//当前行动角色的指示箭头
                		g.setClip(f-2,g1-18,22,6);
                		int ty=g1-17-animFrame%2*2;
                		g.setColor(0x2222FF);
                		g.fillTriangle(f+3,ty-1,f+15,ty-1,f+9,ty+5);
                		g.setColor(0xFFFF22);
                		g.fillTriangle(f+5,ty,f+13,ty,f+9,ty+4);
                	}
                	// In state 14 an arrow points at the hero to be healed.
                	if(state==14&&focusMember==i){
                		//选人动画 
                		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
                		int tx=f-10-animFrame%2*2;
                		int ty=g1+1;
                		dg.fillTriangle(tx-1,ty-2,tx-1,ty+10,tx+7,ty+4,0xff2222ff);
                		dg.fillTriangle(tx,ty,tx,ty+8,tx+5,ty+4,0xffffff22);
                	}
                	// In state 9 the hit hero shakes, or all heroes when lastMember is 255.
                	if(state==9&&(lastMember==i||lastMember==255))
                		drawTileImage(g,SpriteBank.images[i],f+animFrame%2*2,g1,true,imageIndexes[i]);
                	else if(state!=6||activeMember!=i)
                		drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
                	//我方行动动画
                	if(state==6&&activeMember==i)
                	{
                		// The hero counts as acted as soon as its action animates; healing actions
                		// clear this again below, and state 11 sets it once the heal plays.
                		actedFlags[activeMember]|=1;
                		if(autoSkill)
                			drawOutlinedText(g,"会心一击",103,10,17);
                		// Screen position of the target slot, the aim of the effects below.
                		int s3=2+(2-actionTarget)*30;
                		int s4=10+actionTarget*18;   
                		// Action 99, the plain attack: hero 0 strikes at the target and moves to
                		// state 8 on frame 2, hero 1 fires a line at it and moves on frame 5.
                		if( selectedAction==99)
                		{	
                			if(activeMember==0)
	                		{
	                			drawTileImage(g,SpriteBank.images[i],s3+20,s4+7,false,imageIndexes[i]);
	                			// Example: agility 200 against enemy speed 4 gives ratio 50, so
	                			// shake is 45 percent.
	                			int ratio=agility[activeMember]/getUnitSpeed((short)event[11]);
	                			if(ratio>0&&ratio<33) shake=30;
	                			if(ratio>33&&ratio<100) shake=ratio*9/10;
	                			if(ratio>=100&&ratio<=200) shake=90+(ratio-100)/10;
	                			if(ratio>200) shake=100;       		            		
		        		        // isBattle is rolled against shake as a percent chance. When
		        		        // set, enemy damage in state 9 becomes zero.
		        		        if(System.currentTimeMillis()%100 < shake)
						        {      		            			
		        		        	isBattle=true;
						        }
	                			else isBattle=false;
		                		if(animFrame==2){
		                			// Each attack rolls a fresh 95-109 percent factor for state 8.
		                			effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
		                			event[7]=8;  
		                		}            		            		
		        		  	}
                			else{
                				drawTileImage(g,SpriteBank.images[i],s3+70,s4+70,false,imageIndexes[i]);
                				int dx=(animFrame-1)*16;
	                			int dy=(animFrame-1)*16;
	                			g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
	        		  	        g.setColor(0x03ACCA);
	        		  	        g.drawLine(s3+71-dx,s4+75-dy,s3+89-dx,s4+93-dy); 
	        		  	        if(animFrame==5){
	                				effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
	                				event[7]=8;  
	                			}           		            			
                			}
                		}
                		else if(selectedAction==ACTION_ATTACK)
					    { 	
					    	// Attack: white and blue slash lines for frames 0-5, state 8 on frame
					    	// 6.
					    	drawTileImage(g,SpriteBank.images[i],s3+90,s4+90,false,imageIndexes[i]);
					    	if(animFrame<3){
					    		 g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					    		 g.setColor(0xffffff);
							     g.drawLine(s3+100,s4+86,s3-38,s4-52);
							     g.drawLine(s3+101,s4+85,s3-37,s4-53);
							     g.drawLine(s3+96,s4+90,s3-42,s4-48);
							     g.drawLine(s3+93,s4+93,s3-45,s4-45);
							     g.drawLine(s3+89,s4+97,s3-49,s4-41);
							     g.drawLine(s3+88,s4+98,s3-50,s4-40);
							     g.drawLine(s3+87,s4+99,s3-51,s4-39);
					    		 g.setColor(0x53CDF5);
							     g.drawLine(s3+99,s4+87,s3-39,s4-51);
							     g.drawLine(s3+102,s4+84,s3-36,s4-54);
							     g.drawLine(s3+94,s4+92,s3-44,s4-46);
							     g.drawLine(s3+92,s4+94,s3-46,s4-44);
							     g.drawLine(s3+90,s4+96,s3-48,s4-42);
							     g.drawLine(s3+86,s4+100,s3-52,s4-38);
					    	} 
					    	if(animFrame>=3&&animFrame<6){
					    		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
					    		g.setColor(0xffffff);
							    g.drawLine(s3+99,s4+87,s3-39,s4-51);
							    g.drawLine(s3+96,s4+90,s3-42,s4-48);
							    g.drawLine(s3+91,s4+95,s3-47,s4-43);
							    g.drawLine(s3+87,s4+99,s3-51,s4-39);
			            		
							    g.setColor(0x53CDF5);
							    g.drawLine(s3+97,s4+89,s3-41,s4-49);
							    g.drawLine(s3+95,s4+91,s3-43,s4-47);
							    g.drawLine(s3+91,s4+96,s3-48,s4-42);
							    g.drawLine(s3+88,s4+98,s3-50,s4-40);
							    g.drawLine(s3+86,s4+100,s3-52,s4-38);
					    	}  
					    	if(animFrame==6){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  
					    }
                		else if(selectedAction==ACTION_DEFEND)
                		{ 
                			// Defend: a shrinking ring for frames 1-5, then five images sweep
                			// across on frames 6-11; state 8 on frame 11.
                			if(animFrame>=1&&animFrame<6){
                				drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
                                g.setColor(0xf8f010);
                                g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);
                            } 
                			if(animFrame>=6&&animFrame<12){    
                				drawTileImage(g,SpriteBank.images[i],f-19,g1-8,false,imageIndexes[i]);	
                				int s1=(animFrame-6)*13;
                				int x2=(animFrame-6)*18;
                				for(int ii=-2;ii<3;ii++)
                                {
                                    int x=(ii%2)==0?0:1;
                                    g.drawImage(SpriteBank.images[7],baseX-s1+ii*10+x*10-13*(animFrame-6),baseY-20-x2-ii*10+x*10-6*(animFrame-6),20);
                                } 
                			}                      		
                     		if(animFrame==11){
 	                			effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
 	                			event[7]=8;  
 	                		}        
                		}
                		else if(selectedAction==ACTION_SKILL)
				        {
				        	// Skill: a ring for frames 0-3, a dot on frame 4, a projectile from
				        	// the hero toward the target on frames 6-9, state 8 on frame 10.
				        	if(animFrame<6)drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
				        	if(animFrame<4){
					        	 g.setColor(0xf8f010);
					             g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
				        	} 
				        	if(animFrame==4){
					        	 g.setColor(0x04ff99);
					        	 g.drawArc(f+1,g1+10,6,6, 0,360);	
				     		}
					    	if(animFrame>=6&&animFrame<10){
				    			drawTileImage(g,SpriteBank.images[i],f-12,g1,false,imageIndexes[i]);    				 	    	
				    			g.drawImage(SpriteBank.images[10],(s3-f+33)/3*(animFrame-6)+f-22,(s4-g1+24)/3*(animFrame-6)+g1-15,20);
				    		}
					    	if(animFrame==10){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  	
				        }
				        else if(selectedAction==actionGuard)
				        {
				        	// Guard: the same start, then three pairs of projectiles spread over
				        	// the enemy slots.
				        	if(animFrame<6)drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
					    	if(animFrame<4){
							    g.setColor(0xf8f010);
				            	g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
					    	} 
					    	if(animFrame==4){
					    		g.setColor(0x04ff99);
					    		g.drawArc(f+1,g1+10,6,6, 0,360);	
					       	}
					    	if(animFrame>=6&&animFrame<10){
				            	drawTileImage(g,SpriteBank.images[i],f-12,g1,false,imageIndexes[i]); 
				            	for(int x=-1;x<2;x++){	
						    		g.drawImage(SpriteBank.images[10],(32-f+x*30)/3*(animFrame-6)+f-8,(20-g1-x*10)/3*(animFrame-6)+g1,20);
						    		g.drawImage(SpriteBank.images[10],(32-f+x*30)/3*(animFrame-6)+f,(20-g1-x*10)/3*(animFrame-6)+g1+10,20);
				            	} 						    		 		    
					    	}
					    	if(animFrame==10){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}  	
				        }
				        else if(selectedAction==actionSpecial){
				        	// Special: a ring, a flash, then arcs, images and vertical beams over
				        	// the three enemy slots on frames 8-15; state 8 on frame 17.
				        	if(animFrame>=1&&animFrame<7)drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
				        	if(animFrame>=1&&animFrame<6){
					        	g.setColor(0xf8f010);
				                g.drawArc(f-15+(animFrame-1)*5,g1-7+(animFrame-1)*5,43-(animFrame-1)*10,43-(animFrame-1)*10,0,360);	                                                            
				        	} 
				        	if(animFrame==6){
					        	g.setColor(0xffffff);
					        	g.fillArc(f,g1+12,8,8, 0,360);	
				     		}
					    	if(animFrame>=7&&animFrame<18){
							    int xq=f-12;
				      			drawTileImage(g,SpriteBank.images[i],xq,g1,false,imageIndexes[i]);  				 	    	
				      		}
				        	int xq2=f-55;
							int c0=g1-94;
							int sw=30;
					    	if(animFrame>=8&&animFrame<11){
					    		g.setColor(0xe8e828);
					    		for(int x=-1;x<2;x++)
				            		g.drawArc(xq2-18+x*sw+(animFrame-8)*5,c0+15-x*18+(animFrame-8)*5,sw-(animFrame-8)*6,sw-(animFrame-8)*8,100,300);		
				     		}
					    	if(animFrame==11){
				            	for(int x=-1;x<2;x++)
				            		g.drawImage(SpriteBank.images[5],xq2-7+x*sw,c0+21-x*18,20);	
					     	}
					    	if(animFrame==12){
				          		for(int x=-1;x<2;x++)
				          			g.drawImage(SpriteBank.images[4],xq2-7+x*sw,c0-14-x*18,20);	
					     	}
					    	if(animFrame==13){	
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0x45dffb);
							    	g.drawLine(xq2-2+x*sw,c0+10-x*18,xq2-2+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+2+x*sw,c0+10-x*18,xq2+2+x*sw,c0+40-x*18);
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2-1+x*sw,c0+5-x*18,xq2-1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+1+x*sw,c0+5-x*18,xq2+1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==14){
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2-1+x*sw,c0+5-x*18,xq2-1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+1+x*sw,c0+5-x*18,xq2+1+x*sw,c0+40-x*18);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==15){
				          		for(int x=-1;x<2;x++)
				           		{
							    	g.setColor(0xffffff);
							    	g.drawLine(xq2+x*sw,c0-x*18,xq2+x*sw,c0+40-x*18);
				           		}
					     	}
					    	if(animFrame==17){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if(selectedAction==actionItem) //使用物品
				        {
				        	// Item heal: with one hero standing the acting hero is healed by 120
				        	// at once and state 11 plays; with two the player picks the hero in
				        	// state 14.
				        	drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
				            focusMember=activeMember;
				            if(countAssigned()==1) {
				            	heal(120);
				                event[7]=11;
				            }
				            else event[7]=14; //进入选择界面
				            // The turn is not used up yet, since state 11 marks it when the heal
				            // plays.
				            actedFlags[activeMember]&=~1;
				        }
				        else if(selectedAction==actionTech)
				        {
				        	// Tech: with one hero standing that hero is healed by 200; otherwise
				        	// both are, each result kept in damageResults.
				        	if(countAssigned()==1) {
				        		drawTileImage(g,SpriteBank.images[i],f,g1,true,imageIndexes[i]);
					            focusMember=activeMember;
					            heal(200);
					            event[7]=11;
					        }
					        else
					        {
					        	drawTileImage(g,SpriteBank.images[i],baseX+20,baseY-20,true,imageIndexes[i]);
					            // focusMember is set to each member in turn around the two
					            // heal calls, whose results state 11 shows per member.
					            // 255 then marks the whole party.
					            focusMember=0;
					            damageResults[0]=heal(200);
					            focusMember=1;
					            damageResults[1]=heal(200);
					            focusMember=255; 
					            event[7]=11;                         
					        }	
				        }		
				        else if (selectedAction==ACTION_ITEM)
				        {
				        	// Item-type attack: rings and a growing orb, then the orb flies to the
				        	// target; state 8 on frame 11.
				        	drawTileImage(g,SpriteBank.images[i],f,g1,false,imageIndexes[i]);
				            if(animFrame<4)
				            {	
				                g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
			                	g.setColor(0xe8e828);                    
			         	        g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
			        	        g.setColor(0xffffff);
			        	        g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	
				            } 
					    	if(animFrame>=4&&animFrame<6){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f,g1,7,7, 0,360); 
				                g.setColor(0xffffff);
					            g.fillArc(f+1,g1+1,6,6, 0,360);			
					       	}
					    	if(animFrame>=6&&animFrame<8){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f-9,g1-9,15,15, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-8,g1-8,14,14, 0,360);	
					       	}
					    	if(animFrame>=8&&animFrame<11){
					    		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				            	g.setColor(0x04ff99);		
					            g.drawArc(f+(( s3-f+40)/2)*(animFrame-8)-22,g1+(( s4-g1+30)/2)*(animFrame-8)-15,25-(animFrame-8)*10,25-(animFrame-8)*10, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f+(( s3-f+40)/2)*(animFrame-8)-21,g1+(( s4-g1+30)/2)*(animFrame-8)-14,24-(animFrame-8)*10,24-(animFrame-8)*10, 0,360);	
					       	}
					    	if(animFrame==11){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if (selectedAction==actionMagic)
				        {
				        	// Magic: an orb grows and splits into three that fly to the enemy
				        	// slots; state 8 on frame 12.
				        	drawTileImage(g,SpriteBank.images[i],f,g1,false,imageIndexes[i]);                     	 		
				        	if(animFrame<4)
				        	{	
				        		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				        		g.setColor(0xe8e828);                    
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
				        		g.setColor(0xffffff);
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	                                    
				            } 
					    	if(animFrame>=4&&animFrame<8){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				                g.setColor(0x04ff99);		
					            g.drawArc(f-6-(animFrame-4)*6,g1-(animFrame-4)*5,7+(animFrame-4)*8,7+(animFrame-4)*8, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-5-(animFrame-4)*6,g1-(animFrame-4)*5+1,6+(animFrame-4)*8,6+(animFrame-4)*8, 0,360);	
					       	}
					    	if(animFrame>=8&&animFrame<10){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				                g.setColor(0x04ff99);		
					            g.drawArc(f-16-19*(animFrame-8),g1-10-16*(animFrame-8),17,17, 0,360);	                                    
				                g.setColor(0xffffff);
					            g.fillArc(f-15-19*(animFrame-8),g1-9-16*(animFrame-8),16,16,0,360);	
					       	} 
					    	if(animFrame>=10&&animFrame<12){
				            	g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());   
				            	for(int t=-1;t<2;t++){
				            		g.setColor(0x04ff99);		
					                g.drawArc(f+(( 73-f+t*30)*(animFrame-10))-35,g1+(( 64-g1-t*18)*(animFrame-10))-26,10,10, 0,360);	                                    
					                g.setColor(0xffffff);
						            g.fillArc(f+(( 73-f+t*30)*(animFrame-10))-34,g1+(( 64-g1-t*18)*(animFrame-10))-25,9,9,0,360);	    					            			
				            	} 
					       	} 
					    	if(animFrame==12){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}	
				        }
				        else if(selectedAction==actionLast){
				        	// Last: a ring, then images 11 to 14 in turn; state 8 on frame 11.
				        	drawTileImage(g,SpriteBank.images[i],f,g1,false,imageIndexes[i]);
				        	if(animFrame<4)
				        	{	
				        		g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());
				        		g.setColor(0xe8e828);                    
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,21-animFrame*4,28-animFrame*6,0,360);	
				        		g.setColor(0xffffff);
				        		g.drawArc(f-15+animFrame*5,g1-15+animFrame*5,20-animFrame*4,27-animFrame*6,0,360);	                                                            
				        	} 
					    	if(animFrame==4){
					    		g.drawImage(SpriteBank.images[11],f-8,g1-8,20);	
					       	}
					    	if(animFrame==5){
					    		g.drawImage(SpriteBank.images[11],f-25,g1-20,20);	
					    	}
					    	if(animFrame==6){
					    		g.drawImage(SpriteBank.images[12],f-70,g1-50,20);                   	            			
					    	}
					    	if(animFrame>=7&&animFrame<9){
					    		g.drawImage(SpriteBank.images[13],f-105,g1-70,20);
					    	}
					    	if(animFrame==9){
					    		g.drawImage(SpriteBank.images[14],f-105,g1-70,20);
					    	}
					    	if(animFrame==11){
					    		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
					    		event[7]=8;  
					    	}			
				        }
                	}
                	//状态11 回复动画 
                	else if(state==11&&(focusMember==i||focusMember==255))
                	{
                		// State 11: rings and the healed amount rise over the healed hero for
                		// frames 0-5. After that performCommand picks the next turn once: for a
                		// party heal at hero 1, who is handled first.
                		if(focusMember==255) actedFlags[1]|=1;
                		else actedFlags[activeMember]|=1;
                		if(animFrame<6){
  	                		g.setColor(0xf3f0e9);
  	                		g.drawArc(f+(3-animFrame)*5,g1+20-animFrame*5+4,animFrame*10-8,animFrame*10-8, 0,360);
  	                		g.setColor(0xff36);
	 	                	g.drawArc(f+(3-animFrame)*5-4,g1+20-animFrame*5,animFrame*10,animFrame*10,0,360);
                       	    //显示回复量
                			if(focusMember==255)   lastDamage=damageResults[i];                    	    	
                			// The amount is shown without the healing bit; yellow marks health,
                			// blue the other effects.
                			String str="+"+(lastDamage&0x7fff);
                			if((lastDamage&0x8000)!=0)g.setColor(0xffff00);
                			else g.setColor(0x00ff);
                			g.drawString(str,f-6,g1-6-animFrame*3,20);                      	    	    		
                		}else if(i==1||focusMember==i){
                			performCommand(event);
                		}
                	}
                	//状态9 敌方攻击的伤害结算
                	else if(state==9&&(lastMember==i||lastMember==255))
                	{  
                		// State 9: frames 0-2 show the coming damage, frame 3 applies it to each
                		// hit hero. The enemy's damage is scaled by effectTime, doubled on a
                		// critical, and zero on evasion.
                		if(animFrame>=3)//计算伤害
                		{
                			// Example: calcEnemyDamage 20 with effectTime 105 gives 21, or 42 on a
                			// critical.
                			int oi=calcEnemyDamage((short)event[11],selectedAction,i)*effectTime/100;
                			if(autoSkill) oi*=2;
                			if(isBattle) oi=0;
                			hp[i]-=oi;
                			
                			// A hero at zero health falls (-1).
                			if (hp[i] <= 0)
                			{
                				hp[i] = 0;
                				assigned[i] = -1;
                			}
                			//判断游戏结束
                			int k;
                			// If every hero has fallen, the battle ends as a defeat with menuIndex
                			// 1.
                			for (k = 0; (k < partySize) && (assigned[k] == -1); k++);
                			if (k == partySize)
                			{    
                				event[5]|=0x1; 
                				menuIndex = 1;  //输了     
                				return doBattleAction(event);
                			}
                			
                			// If the acting hero fell, the turn passes to a living one.
                			if (lastMember == 255)
                			{
                				for (int m = 0; m < partySize; m++)
                				{
                					if (activeMember == m && assigned[m] == -1)
                						advanceSlot();
                				}                                        
                			}
                			else if (assigned[lastMember] == -1 && activeMember == lastMember)
                			{
                				advanceSlot();
                			}
                			// The enemy's turn passes once, on the first member handled; with
                			// lastMember 255 the others follow in this same frame.
                			if (event[7] != 2) currentUnit += 1;
                			event[7]=2;        
                			continue;
                		}
                		int oi=calcEnemyDamage((short)event[11],selectedAction,i)*effectTime/100;
                		if(autoSkill) oi*=2;
                		if(isBattle) oi=0;
                		g.setColor(0xff0000);
                		g.drawString("-"+oi,f-6,g1-6-animFrame*3,20);                     		                        		
                	}
            	}
            }
            
            //下一个敌人行动
            if (state==2) {
            	// State 2: after the last enemy a new round starts in state 1 with all heroes
            	// unacted. A living enemy moves to state 5; a dead one is skipped, and the next
            	// frame looks at the following enemy.
            	blocked=false;	
            	if (currentUnit >= (event[14]>>3)+1)
            	{                	      
            		animFrame=0;
            		for(int h=0;h<2;h++)actedFlags[h]=0;
            		event[7]=1;
            	}
            	else
            	{	            		  
            		animFrame=0;
            		if (enemyHp[currentUnit]>0)
            			event[7]=5;
            		else
            			currentUnit+=1;
            	}
            }
            
            //我方攻击结算
            if(state==8){
            	// State 8: frames 0-4 float the damage over each hit slot, and frame 5 subtracts
            	// it.
            	if(animFrame<5){
            		int s2=calcDamage((short)event[11],selectedAction)*effectTime/100;
            		//会心一击
            		if(autoSkill)
            			s2*=2; 
            		if(blocked) s2=0;
            		g.setColor(0xffffff);
            		for(int s5=0;s5<3;s5++){
            			// The preview loops over screen slots, and counterOrder maps each slot to
            			// its enemy.
            			if((((actionTarget&0xf0)!=0)||s5==(actionTarget&0xf))&&enemyHp[counterOrder[s5]]>0)
            				g.drawString("-"+s2,2+(2 - s5)*30+5,10+s5*18+10-animFrame*2,20);
            		} 		              	
            	}
            	if(animFrame==5){
            		int s5=calcDamage((short)event[11],selectedAction)*effectTime/100;	              		 	
            		if(autoSkill)
            			s5=s5*200/100; 
            		if(blocked) s5=0;
            		for(int s2=0;s2<(event[14]>>3)+1;s2++){
            			// The target is a slot, so counterOrder gives the enemy index; a set high
            			// nibble hits every living enemy.
            			if((((actionTarget&0xf0)!=0)||(s2==counterOrder[(actionTarget&0xf)]))&&enemyHp[s2]>0)
            			{
            				// Health drops only on frame 5; frames 0..4 only preview the number.
            				// Each kill adds getUnitExp to damage and bumps keyCount,
            				// paletteData[0] and coinCount exactly once, because enemyHp is
            				// pinned to 0 and the > 0 test then excludes that enemy.
            				enemyHp[s2]-=s5;
            				if(enemyHp[s2]<=0){
            					damage+=getUnitExp((short)event[11]); 
            					enemyHp[s2]=0;	           
            					keyCount++;
            					paletteData[0]++;
            					coinCount++;
            				}
            			} 
            		}
            		//查看敌人是否全灭
            		int s2;
            		// All enemies at zero is a victory: menuIndex 0, and doBattleAction hands out
            		// the rewards.
            		for(s2=0;s2<(event[14]>>3)+1&&enemyHp[s2]<=0;s2++);
            		if(s2==((event[14]>>3)+1)){
            			menuIndex = 0;  
            			//胜利
            			event[5]|=0x1; 
            			return doBattleAction(event);
            		}
            		// Otherwise the next hero, or the enemies, take their turn.
            		performCommand(event);         	    	 
            	}  	                 	
            }	 
            
            //敌人选择攻击目标
            if(state==5)
            { 
            	// State 5: on frame 1 the enemy picks its target, five times in six by the clock a
            	// living hero, otherwise the whole party (255). Its sprite is drawn near the
            	// target row, and from frame 4 it moves to state 9 with a new damage factor and
            	// critical roll.
            	int af=0;
            	int b=0;
            	int minFrame=4;
            	if(animFrame==1)
            	{
            		if(System.currentTimeMillis()/20%6!=0){
            			// Starts at a clock-based hero and walks forward past fallen ones; one
            			// hero must stand.
            			lastMember=(int)(System.currentTimeMillis()/20%partySize);
            			while(assigned[lastMember]==-1)
            			{
            				lastMember++;
            				if(lastMember==partySize) lastMember=0;
            			}
            			// Example: enemy speed 20 against agility 10 gives ratio 2 and a 30
            			// percent evasion chance.
            			int ratio=getUnitSpeed((short)event[11])/agility[lastMember];
            			if(ratio>0&&ratio<33) battleStep2=30;
            			if(ratio>33&&ratio<100) battleStep2=ratio*9/10;
            			if(ratio>=100&&ratio<=200) battleStep2=90+(ratio-100)/10;
            			if(ratio>200) battleStep2=100;		                    		            		
            			if(System.currentTimeMillis()%100 <battleStep2)
            			{
            				isBattle=true; 
            			}else  isBattle=false;  		                       
            		}
            		else{
            			lastMember=255;
            		}
            	}
            	// Row 1 centers the sprite on the party; hero 0 gives row 0 and hero 1 row 2.
            	int row=lastMember*2; 
            	if(lastMember==255)   row=1;             
            	int dx=5;
            	int dy=15;
            	for(int ii=0;ii<(event[14]>>3)+1;ii++)
            		if(currentUnit==ii)
            		{
            			int flags=(currentSprite&0xfcff)|((((event[12]&0xff)>>(ii*2))&0x03)<<8);	
            			drawTileImage(g,cachedImages[0],baseX-30-dx,baseY-20*row-dy,false,flags);
            		} 
            	if(animFrame>=minFrame)
            	{
            		effectTime=(int)(System.currentTimeMillis()/10 % 15)+95;
            		// One time in twenty the attack becomes a critical.
            		if(System.currentTimeMillis()/10%20==0) autoSkill=true;
            		else autoSkill=false;
            		event[7]=9;
            	}              
            }
            
            // Any state change restarts the next state's frames at 0.
            if(state!=event[7]) animFrame=0;
        }
        //角色属性面板
        Image image=tileImages[0x45];   
        int h=24;       
        // Status panel: portrait, level, kill count, health, energy and money at the top, and
        // below them a scrollable list of attack, defense, skill and the three equipment names.
        // playerSlot picks the hero.
        if(event[4]==11){
        	int bh =(Font.getFont(0, 0, 0)).getHeight();
        	g.setColor(0x7f654c );
            g.fillRect(0,0,175,207);//背景
            drawFrame(g,0,0,175,207);
            g.setClip(2, bh,173,3);
            drawDoubleLine(g, 2, bh, 173, bh);
            g.setClip(2, bh+3,29,2*bh);            
            for(int j=0;j<((Canvas)this).getWidth()/h;j++)
            for(int i=0;i<((Canvas)this).getHeight()/h;i++)
            	g.drawImage(image,j*h,i*h-i*2,20);	    
            g.setClip(32,bh+3,142,2*bh);  
            g.setColor(0x5e230e);
            g.fillRect(32,bh+3,142,2*bh);
            // Hero 0's portrait comes from the hero sheet, hero 1's from the people sheet at y
            // -282.
            if(playerSlot==0){
            g.setClip(4,6,26,50);
	            g.drawImage(heroSheet,4,6,20);
            }
            else{
            	g.setClip(4,6,26,48);
            	g.drawImage(peopleSheet,4,-282,20);
            }
            g.setClip(30, bh+3,3,2*bh+4);
            drawDoubleLine(g, 30, bh+3, 30, 3*bh+2);
            g.setClip(2, 3*bh+2,173,3);
            drawDoubleLine(g, 2, 3*bh+2, 173, 3*bh+2);
            g.setClip(2, 4*bh+3,173,3);
            drawDoubleLine(g, 2, 4*bh+3, 173, 4*bh+3);
            g.setClip(2,4*bh+6,172,207-5*bh+6);
    		for(int j=0;j<((Canvas)this).getWidth()/h+1;j++)
    		for(int i=0;i<((Canvas)this).getHeight()/h;i++)
		    	g.drawImage(image,j*h,i*h-i*2,20);	  
		    g.setClip(169,4*bh+6,5,207-5*bh-8);
		    drawProgressBar(g,169,4*bh+6,(207-bh-2),0,100);
		    g.setClip(2, 207-bh-2,173,3);
	        drawDoubleLine(g, 2, 207-bh-2, 173, 207-bh-2);
	        g.setClip(0,0,((Canvas)this).getWidth(),bh*4+3); 
	        g.setColor(0xffffff);     
	        g.setFont(Font.getFont(0, 0, 0));
        	g.setFont(Font.getFont(0, 0, 16));
	        g.drawString("级别:",35,3,20); 
	        g.drawString("人斩:",90,3,20);    
            g.drawString("生命值:",35,bh+4,20);     
            g.drawString("气力值:",35,2*bh+4,20);     
            g.drawString("金钱:",4,3*bh+6,20);     
            g.drawString(""+level2[playerSlot],71,4,20);  			
			g.drawString(""+keyCount,126,4,20);			
			g.drawString(""+hp[playerSlot]+"/"+maxHp[playerSlot],87,bh+5,20);			
			g.drawString(""+energy[playerSlot]+"/"+ammo[playerSlot],87,2*bh+5,20);			
			g.drawString(""+money+"两",41,3*bh+6,20);   
			
			g.setClip(0,4*bh+6,((Canvas)this).getWidth(),207-5*bh-10);   
			int sx=4;			
			// textOffset, between 0 and four rows up, scrolls the lower list inside its clip.
			int sy=4*bh+6+textOffset;   
			int q=80;
			g.drawString("攻击力:",sx,sy,20);			
			g.drawString("防御力:",sx+q,sy,20);	
			sy+=bh;
			g.drawString("技杀/技防:",sx,sy,20); 
			sy+=bh;
			g.drawString("武器 :",sx,sy,20);
			sy+=bh;
			g.drawString("防具 :",sx,sy,20);	
			sy+=bh;
			g.drawString("宝物 :",sx,sy,20);  
			//方向键滚动 属性面板
			sx=56;	
			sy=4*bh+6+textOffset+1;
			String str ;
			//特定三件装备齐全时攻防各加15
			if(equip[0][0]==14&&equip[0][1]==23&&equip[0][2]==43)
				str= ""+(attack[playerSlot]+attackBonus[playerSlot]+15);
			else str= ""+(attack[playerSlot]+attackBonus[playerSlot]);					
			g.drawString(str,sx,sy,20); 	
			sx=134;			
			// The set bonus is tested on hero 0's equipment whichever hero is shown, as calcDamage
			// and calcEnemyDamage also do.
			if(equip[0][0]==14&&equip[0][1]==23&&equip[0][2]==43)
				str= ""+(baseDefense[playerSlot]+bonusDefense[playerSlot]+15);
			else  str= ""+(baseDefense[playerSlot]+bonusDefense[playerSlot]);					
			g.drawString(str,sx,sy,20); 
			sx=76;	
			sy+=bh;
			str= ""+skillAttack[playerSlot];
			g.drawString(str,sx,sy,20);
			sx=45;	
			sy+=bh;
			str="无";
			// A slot holding -1 shows the empty text; otherwise part 1 of the item's text is
			// shown.
			if(equip[playerSlot][0]>=0)
				str=splitLine(messages[itemIds[equip[playerSlot][0]]],1);
			g.drawString(str,sx,sy,20);
			sy+=bh;  
			str="无";			
			if(equip[playerSlot][1]>=0)str=splitLine(messages[itemIds[equip[playerSlot][1]]],1); 
			g.drawString(str,sx,sy,20);	
			sy+=bh;  
			str="无";			
			if(equip[playerSlot][2]>=0)str=splitLine(messages[itemIds[equip[playerSlot][2]]],1); 
			g.drawString(str,sx,sy,20);	
			g.setClip(0,0,((Canvas)this).getWidth(),((Canvas)this).getHeight());	
			g.setColor(0xffffff);
			// Labels: the left soft key opens the item list, the right one closes the panel.
			g.drawString("查看物品",5,((Canvas)this).getHeight()-3,36);
			g.drawString("返回",171,((Canvas)this).getHeight()-3,40);	 			
        }
        
        //事件完成且带有0x20标记时重新加入
        if (done&&(event[5]&0x20)!=0)addId(event);
        return done;                        
    }	

    /**
     * Draws one battle sprite from a sheet laid out as two poses side by side and three bands: two
     * top bands of groupKinds[id] rows, then the body. The body, from twice the band height down,
     * always shows at y plus one band. Bit 0 of bits 8-9 adds band 1 above it and bit 1 band 0,
     * drawn last. leftPart picks the first pose, groupIds[id] wide; otherwise the second pose is
     * shifted to x. Null images draw nothing.
     */
    public final void drawTileImage(Graphics graphics, Image image, int x, int y, boolean leftPart, int imgId) {
        int id = imgId >> 10;
        int size = (imgId >> 8) & 3;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int direction = 0, imageWidth = 0;
        // A sheet at most one pixel wider than the first pose has no second pose.
        if (leftPart || width - groupIds[id] < 2) {
            direction = x;
            imageWidth = groupIds[id];
        } else {
            direction = x - groupIds[id];
            imageWidth = width - groupIds[id];
        }
        // The body clip reaches the screen height below y.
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
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws the entities of entries2 that overlap the view, one depth layer per call; run calls it
     * before and after the hero. Type -11 with frame 10 or more is a text label from messages,
     * below 10 a 48-pixel area with nothing drawn. Type -4 is people in 24x48 frames, -8 a
     * mirrored thing, and other types 24x24 things.
     */
    public final void drawEntities(Graphics graphics, int layerY, boolean front) {
        for (int i = 0; i < this.entryCount; i++) {
            int base = i * 5;
            // entries lying below layerY are drawn when front is set, the others when it is not
            if (!(front ^ this.entries2[base + 4] > layerY)) {
                String string = "";
                int width = 24;
                int height = 24;
                short type = this.entries2[base + 0];
                if (type == -4) {
                    height = 48;
                }
                if (type == -11) {
                    if (this.entries2[base + 1] < 10) {
                        width = 48;
                        height = 48;
                    } else {
                        string = messages[this.entries2[base + 1]];
                        width = FontStore.font.stringWidth(string);
                        height = FontStore.font.getHeight();
                    }
                }
                // Only entities overlapping the view rectangle, sized as found above, are drawn.
                if (this.entries2[base + 2] > offsetX - width && this.entries2[base + 2] < offsetX + getWidth() && this.entries2[base + 3] > offsetY - height && this.entries2[base + 3] < offsetY + getHeight()) {
                    if (type == -11) {
                        if (this.entries2[base + 1] >= 10) {
                            graphics.setFont(FontStore.font);
                            drawOutlinedText(graphics, string, this.entries2[base + 2] - offsetX, this.entries2[base + 3] - offsetY, 20);
                        }
                    } else if (this.entries2[base + 1] > 31 && type == -4) {
                        // People frames above 31 are drawn from frame minus 32, turned by 270
                        // degrees.
                        Image image = getImage(type, this.entries2[base + 1] - 32);
                        graphics.drawRegion(image, 0, 48 * (this.entries2[base + 1] - 32), 24, 48, Sprite.TRANS_ROT270, this.entries2[base + 2] - offsetX, this.entries2[base + 3] - offsetY, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, getWidth(), getHeight());
                    } else {
                        Image image2 = getImage(type, this.entries2[base + 1]);
                        int shiftX = 0;
                        // getOffset moves the frame's row of the sheet to the top of the clip.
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

    /**
     * Draws the 24-pixel tiles covering a view window given in map pixels relative to scrollX and
     * scrollY; tiles outside mapData use tile 43. drawX starts one tile left because it is
     * advanced before each tile is drawn.
     */
    public final void drawTileMap(Graphics graphics, int tileWidth, int tileHeight, int viewX, int viewY, int viewWidth, int viewHeight) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int startCol = viewX / tileWidth;
        // The +23 rounds the last column up, so a partly visible tile is drawn.
        int endCol = (viewX + viewWidth - 1 + 23) / tileWidth;
        int startRow = viewY / tileHeight;
        int endRow = (viewY + viewHeight - 1 + 23) / tileHeight;
        // A tile's screen x is its map x minus the view's left edge, offsetX - scrollX.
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
                    tile = 43;
                }
                drawX += tileWidth;
                for (int i = 0; i < underlayTiles.length; i++) {
                    // Tiles 127 and 0-4 first get the cursorFlags tile beneath them, so they show
                    // over the level's ground tile.
                    if (underlayTiles[i] == (tile & Byte.MAX_VALUE) && (cursorFlags & Byte.MAX_VALUE) < tileImages.length) {
                        Image underlay = tileImages[cursorFlags & Byte.MAX_VALUE];
                        // A set high bit draws the tile flipped horizontally through
                        // DirectGraphics (flag 8192); the low seven bits pick the tile image.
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
                    if ((tile & Byte.MIN_VALUE) != 0) {
                        directGraphics.drawImage(image, drawX, drawY, 20, 8192);
                    } else {
                        graphics.drawImage(image, drawX, drawY, 20);
                    }
                }
            }
            drawY += tileHeight;
            // Each row restarts at the left.
            drawX = ((startCol * tileWidth) - (offsetX - scrollX)) - tileWidth;
        }
    }

    /**
     * Adds (add true) or removes an object's sprite in entries2. Only records with flag 0x2 and a
     * scene whose high nibble isn't 0xF have one. The top two bits of byte 6 pick the type: 01
     * people, 10 mirrored thing, 00 thing, 11 the -11 kind. Its low six bits give the frame. Byte
     * 9 is the row and byte 10 the column.
     */
    public final void updateEntry(byte[] obj, boolean add) {
        short spriteType;
        byte value;
        int frame;
        if ((obj[5] & 2) != 0 && (obj[3] & 240) != 240) {
            spriteType = -11;
            int yAdjust = 0;
            frame = -128;
            // Example: byte 6 0x45 at row 3, column 7 gives type -4, frame 5, x 168, y 72-24 = 48
            // and depth key 72+24 = 96; people stand one tile higher since they are two tiles
            // tall.
            if ((obj[6] & 192) == 64) {
                spriteType = -4;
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
            value = (byte) (obj[6] & -193);
            // Rotated people frames take a key one tile above their row.
            if (value > 31 && spriteType == -4) {
                frame = -24;
            }
            if (!add) {
                int found = 0;
                while (found < this.entryCount) {
                    int base = found * 5;
                    // Removal matches type, frame and position; with no match nothing moves, since
                    // found then equals entryCount.
                    if (this.entries2[base + 0] != -1 && this.entries2[base + 0] == spriteType && this.entries2[base + 1] == value && this.entries2[base + 2] == obj[10] * 24 && this.entries2[base + 3] == (obj[9] * 24) - yAdjust) {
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
                // The list holds 60 entities in its 300 shorts.
                int count = this.entryCount;
                this.entries2[(count * 5) + 0] = (short) spriteType;
                this.entries2[(count * 5) + 1] = (short) value;
                this.entries2[(count * 5) + 2] = (short) (obj[10] * 24);
                this.entries2[(count * 5) + 3] = (short) ((obj[9] * 24) - yAdjust);
                this.entries2[(count * 5) + 4] = (short) ((obj[9] * 24) + frame);
                this.entryCount = (short) (this.entryCount + 1);
            }
            this.dirty = true;
        }
    }

    /**
     * After a hero's action, finds the first standing hero that hasn't acted. If there is none,
     * the enemies' turn starts at unit 0 in state 2; otherwise state 1 returns and the turn moves
     * to the next living hero.
     */
    public final void performCommand(byte[] obj) {
        int member;
        // find the first party member that is assigned and has not acted yet
        for (member = 0; member < partySize && (assigned[member] == -1 || (actedFlags[member] & 1) != 0); member++) {}
        if (member == partySize) {
            currentUnit = 0;
            obj[7] = 2;
        } else {
            obj[7] = 1;
            advanceSlot();
        }
    }

    /**
     * Moves activeMember to the next hero in a cycle, skipping fallen ones; at least one hero must
     * stand or the loop never ends.
     */
    public final void advanceSlot() {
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

    /**
     * Heals focusMember by amount, stopping at maxHp, and returns the healed amount with bit
     * 0x8000 set. Example: maxHp 300, hp 250 and amount 120 heal 50 and return 50 | 0x8000; the
     * display masks the bit with 0x7fff.
     */
    public final short heal(int amount) {
        lastDamage = (short) amount;
        if (lastDamage > maxHp[focusMember] - hp[focusMember]) {
            lastDamage = (short) (maxHp[focusMember] - hp[focusMember]);
        }
        hp[focusMember] += lastDamage;
        // the high bit marks the value as healing
        lastDamage |= 0x8000;
        return lastDamage;
    }

    /**
     * Completes or advances a dialog, list or battle after input; any other type returns false.
     */
    public final boolean doBattleAction(byte[] obj) {
        if (obj[4] == 2) {
            // A finished dialog marks the record in byte 0 done, marks itself when 0x20 is set,
            // clears started and returns true; an unfinished one counts one more page. The
            // finished flag comes from applyCommand on the last page.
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
            // A chosen row sends its choice, or 255 for cancel, to the owner in byte 1 through
            // applyCommand.
            if ((obj[5] & 1) != 0) {
                short choice;
                if (menuIndex == 255) {
                    choice = 255;
                } else {
                    choice = (short) obj[11 + (menuIndex * 2) + 2];
                }
                if (obj[1] != -1) {
                    byte[] found = findItemById(obj[1]);
                    // When the owner is satisfied the list drops its owner and reports finished.
                    // Otherwise it reopens, and a shop list is refilled with the cursor of the
                    // current side saved.
                    if (applyCommand(choice, found)) {
                        obj[1] = -1;
                        this.dirty = true;
                        return true;
                    }
                    obj[5] = (byte) (obj[5] & -2);
                    if (found != null && found[4] == 15) {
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
                // A list with no owner just finishes.
                return true;
            }
            return false;
        }
        // Battle end: menuIndex 0 is victory, 1 defeat, 2 flee. The enemy image is released first.
        if (obj[4] == 3) {
            if ((obj[5] & 1) != 0) {
                obj[5] = (byte) (obj[5] & -17);
                cachedImages[0] = null;
                System.gc();
                String battleResult = null;
                if (0 == menuIndex) {
                    String str = "战斗胜利。";
                    battleStep++;
                    // Victory: money from byte 13 times 10, capped at 99999, item drops by chance,
                    // and experience for each hero.
                    if (obj[13] != 0 || (obj[14] & 7) != 0) {
                        str = new StringBuffer().append(str).append("得到 ").toString();
                    }
                    if (obj[13] != 0) {
                        String withSilver = new StringBuffer().append(str).append((obj[13] & 255) * 10).append(" 两银子").toString();
                        money += (obj[13] & 255) * 10;
                        if (money > 99999) {
                            money = 99999;
                        }
                        str = new StringBuffer().append(withSilver).append("，").toString();
                    }
                    // The drop chance depends on hero 0's level minus the enemy's. Three or more
                    // above gives none, -2..2 gives half, and three or more below, or a 0x20
                    // battle, always drops. Example: level 10 against 12 gives -2 and 50 percent.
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
                    if (System.currentTimeMillis() % 100L < hitChance) {
                        // The low three bits of byte 14 count drop pairs: item id at 15+2i, count
                        // at 16+2i.
                        for (int i = 0; i < (obj[14] & 7); i++) {
                            String withItem = new StringBuffer().append(str).append(obj[14 + i * 2 + 2]).append(" 个").append(splitLine(messages[itemIds[obj[14 + i * 2 + 1]]], 1)).toString();
                            str = new StringBuffer().append(withItem).append("，").toString();
                            itemCounts[obj[14 + i * 2 + 1]] += obj[14 + i * 2 + 2];
                        }
                    }
                    // Both heroes get the same amount, damage, whichever is active.
                    int[] gained = new int[2];
                    gained[activeMember] = damage;
                    gained[1 - activeMember] = damage;
                    battleResult = new StringBuffer().append(str).append(gainExperience(gained[0], 0)).toString();
                    if (partySize > 1) {
                        String withComma = new StringBuffer().append(battleResult).append("，").toString();
                        battleResult = new StringBuffer().append(withComma).append(gainExperience(gained[1], 1)).toString();
                    }
                    // The trigger that started the battle is marked spent.
                    currentBlock[1] |= 1;
                    if ((obj[5] & 32) != 0) {
                        addId(obj);
                    }
                } else {
                    // Defeat and flee drop every queued record, this battle included, before new
                    // ones are queued.
                    this.pendingMessages.removeAllElements();
                }
                // Defeat queues a type 20 record and a type 17 caption, frees the battle images
                // and shows no result text.
                if (1 == menuIndex) {
                    byte[] first = new byte[27];
                    initEntry(first, (byte) -5, (byte) 20);
                    first[11] = -7;
                    queueIfVisible(first);
                    byte[] second = new byte[27];
                    initEntry(second, (byte) -5, (byte) 17);
                    second[11] = -6;
                    queueIfVisible(second);
                    SpriteBank.images[0] = null;
                    SpriteBank.images[1] = null;
                    SpriteBank.images[7] = null;
                    SpriteBank.images[8] = null;
                    SpriteBank.images[10] = null;
                    SpriteBank.images[4] = null;
                    SpriteBank.images[5] = null;
                    SpriteBank.images[13] = null;
                    SpriteBank.images[11] = null;
                    SpriteBank.images[12] = null;
                    SpriteBank.images[14] = null;
                    System.gc();
                    return true;
                }
                if (2 == menuIndex) {
                    battleResult = "不打无准备之战，退！";
                }
                // Win and flee show messages[7] in a dialog with the hero portrait.
                byte[] message = new byte[27];
                initEntry(message, (byte) -5, (byte) 2);
                message[13] = -5;
                message[14] = 0;
                messages[7] = battleResult;
                message[15] = 1;
                message[16] = 7;
                queueIfVisible(message);
                if (0 == menuIndex) {}
                SpriteBank.images[0] = null;
                SpriteBank.images[1] = null;
                SpriteBank.images[7] = null;
                SpriteBank.images[8] = null;
                SpriteBank.images[10] = null;
                SpriteBank.images[4] = null;
                SpriteBank.images[5] = null;
                SpriteBank.images[11] = null;
                SpriteBank.images[12] = null;
                SpriteBank.images[14] = null;
                SpriteBank.images[13] = null;
                System.gc();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies a list choice s to the list's owner and returns whether the list is done. For a
     * battle, the state in byte 7 decides: 7 takes a command, 12 uses an item, 0 returns false.
     * The panel uses items, shops buy or sell, and other owners simply finish.
     */
    public final boolean applyCommand(short s, byte[] obj) {
        if (obj[4] == 3) {
            if (obj[7] == 7) {
                // 255 is a cancel and returns to state 1.
                if (s != 255) {
                    selectedAction = s;
                    if (selectedAction != 99) {
                        // Defend spends 40 of the gauge, other actions spend energy from
                        // getSkillPower, and the plain attack 99 is free.
                        if (selectedAction == ACTION_DEFEND) {
                            coinCount -= 40;
                        } else {
                            energy[activeMember] -= getSkillPower(activeMember, selectedAction);
                        }
                    }
                    animFrame = 0;
                    short targets = 0;
                    short lastTarget = 0;
                    // (obj[14] >> 3) + 1 slots are scanned, and enemyHp has 3, so obj[14] >> 3
                    // must stay at most 2.
                    for (short i = 0; i < (obj[14] >> 3) + 1; i++) {
                        if (this.enemyHp[i] > 0) {
                            targets++;
                            lastTarget = (short) this.clockwiseOrder[i];
                        }
                    }
                    // With one enemy standing, the action goes at it. Area actions (all but 99,
                    // attack, skill and item) hit every enemy through the 0xF0 mark. Single-target
                    // actions against several enemies wait for a choice in state 3.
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
                        // least one enemyHp entry must be positive.
                        while (this.enemyHp[this.counterOrder[actionTarget]] <= 0 || actionTarget < 0) {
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
                    // useItem returns -1 or -2 when nothing was used, and the command is asked
                    // again.
                    lastDamage = useItem(s, activeMember);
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
            // From the panel, -2 means the item isn't for this hero; items 5-30 are announced as
            // equipped.
            if (useItem(s, playerSlot) == -2) {
                messages[7] = "此物品无法使用！";
            } else {
                String str = splitLine(messages[itemIds[s]], 1);
                messages[7] = new StringBuffer().append("使用了一个").append(str).toString();
                if (s > 4 && s < 31) {
                    messages[7] = new StringBuffer().append("装备").append(str).toString();
                }
            }
            // The item list is reopened and the result dialog queued after it. The dialog's byte 1
            // names id -3, the list, so the list is drawn under the message.
            openItemList(obj, 53);
            byte[] message = new byte[27];
            initEntry(message, (byte) -5, (byte) 2);
            message[1] = -3;
            message[13] = -1;
            message[14] = -1;
            message[15] = 1;
            message[16] = 7;
            queueIfVisible(message);
            return true;
        }
        if (obj[4] == 15) {
            if (s != 255) {
                if (index == 0) {
                    // Buying needs money for the scaled price; selling pays half and is refused
                    // for a zero price.
                    if (indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10 > money) {
                        messages[7] = "你的银两不够！";
                    } else {
                        messages[7] = new StringBuffer().append("购买了一个").append(splitLine(messages[itemIds[s]], 1)).toString();
                        this.itemCounts[s]++;
                        money -= indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10;
                    }
                } else if (indexOffsets[s] == 0) {
                    messages[7] = "此物品不能买卖！";
                } else {
                    messages[7] = new StringBuffer().append("卖出了一个").append(splitLine(messages[itemIds[s]], 1)).toString();
                    this.itemCounts[s]--;
                    money += indexOffsets[s] * ((((obj[11] >> 4) + 5) & 15) + 5) / 10 / 2;
                    if (money > 99999) {
                        money = 99999;
                    }
                }
                byte[] message = new byte[27];
                initEntry(message, (byte) -5, (byte) 2);
                message[1] = -3;
                message[13] = -1;
                message[14] = -1;
                message[15] = 1;
                message[16] = 7;
                queueIfVisible(message);
                // Returns false so the shop list is refreshed and stays open.
                return false;
            }
            // Cancel finishes the shop, marking it done when 0x20 is set.
            obj[5] = (byte) (obj[5] | 1);
            obj[5] = (byte) (obj[5] & -17);
            if ((obj[5] & 32) != 0) {
                addId(obj);
            }
            return true;
        }
        // Other owners finish at once and go through doBattleAction.
        obj[5] = (byte) (obj[5] | 1);
        obj[5] = (byte) (obj[5] & -17);
        doBattleAction(obj);
        return false;
    }

    /**
     * Prepares a fresh record: kind in byte 2 as its id, the current level as scene, the type, no
     * flags, and -1 for predecessor and successor.
     */
    public final void initEntry(byte[] obj, byte kind, byte type) {
        obj[2] = kind;
        obj[3] = (byte) this.level;
        obj[4] = type;
        obj[5] = 0;
        obj[1] = -1;
        obj[0] = -1;
    }

    /**
     * Fills a list with the shop's goods: the low nibble of byte 11 counts the item ids from byte
     * 12, and each row gets its slot and item id. The list's owner is the shop's id. The saved buy
     * cursor is restored; past the end it moves to the last row and scrolls up one, so an empty
     * list leaves menuIndex -1.
     */
    public final void loadItemMenu(byte[] menu, byte[] shop) {
        for (byte slot = 0; slot < (shop[11] & 15); slot = (byte) (slot + 1)) {
            itemNames[slot] = messages[itemIds[shop[11 + slot + 1]]];
            menu[11 + (slot * 2) + 1] = slot;
            menu[11 + (slot * 2) + 2] = shop[11 + slot + 1];
        }
        menu[11] = (byte) (shop[11] & 15);
        menu[1] = shop[2];
        menuIndex = lastRoll;
        menuTop = savedItemPage;
        if (menuIndex >= menu[11]) {
            menuIndex = menu[11] - 1;
            menuTop--;
            if (menuTop < 0) {
                menuTop = 0;
            }
        }
    }

    /**
     * Lists every carried item in item id order, the name text followed by the count, and restores
     * the sell cursor the same way. emptyShopText covers the case of no rows.
     */
    public final void loadSellMenu(byte[] menu, byte[] shop) {
        emptyShopText = "没有可卖物品";
        byte slot = 0;
        for (byte itemId = 0; itemId < this.itemCounts.length; itemId = (byte) (itemId + 1)) {
            if (this.itemCounts[itemId] > 0) {
                itemNames[slot] = new StringBuffer().append(messages[itemIds[itemId]]).append(this.itemCounts[itemId]).toString();
                menu[11 + (slot * 2) + 1] = slot;
                menu[11 + (slot * 2) + 2] = itemId;
                slot = (byte) (slot + 1);
            }
        }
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

    /**
     * Pushes a record onto the pending stack and clears its finished bit, unless it is conditional
     * (0x80) and its test fails. The low nibble of byte 9 picks the test, its high nibble a value,
     * and byte 10 the operand. Tests 0-3 compare story counter [high nibble] with byte 10; tests
     * 4-7 compare the count of item byte 10 with the high nibble. Example: byte 9 0x25 and byte 10
     * 3 queue only when more than 2 of item 3 are carried. Returns whether the record was queued.
     */
    public final boolean queueIfVisible(byte[] binData) {
        // check if the trigger conditions are not met
        if ((binData[5] & 0x80) != 0) {
            boolean hidden = true;
            int item = (binData[9] >> 4) & 0x0f;
            int cond = binData[9] & 0x0f;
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
        pendingMessages.addElement(binData); // add item to the pending list
        binData[5] &= 0xfe;

        return true;
    }

    /**
     * Re-arms every trigger by clearing bit 0 of its byte 1.
     */
    public final void clearEntryFlags() {
        for (short i = 0; i < entryCount2; i++) {
            entries[i][1] &= 0xfe;
        }
    }

    /**
     * Reads "/oje" first: triggers, the level's settings, the entry point, unit tables and
     * objects. The map window then comes from "/ojm" and the texts from "/ojd". Reads must match
     * each file's layout byte for byte. Any exception ends loading silently, and the per-level
     * sprite sizes at the end are set anyway.
     */
    public final void loadLevel(short level) {
        try {
            // The old map is dropped first so its memory can be reused.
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

            // Triggers come in groups of a scene byte and a count. Each trigger gives x, y, size
            // nibbles, and a byte whose low six bits count record ids and top two bits pick
            // enabler 2, 4, 8 or 16.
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
                // Example: flags 0x83 give three ids and enabler 2 << 2 = 8.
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

                // Only the current level's triggers and global ones (scene high nibble 0xF) are
                // kept.
                if (binData[0] == this.level
                        ||
                        (binData[0] & 0xf0) == 0xf0) {
                    entries[entryCount2++] = binData;
                }
            }

            int areaNum = is.read();

            // Six bytes per level: map number, scroll limits in tiles and cursorFlags.
            is.skip(6 * level); // skip to this level's record

            mapNumber = is.read();
            scrollX = is.read() * 24; // scroll limits
            scrollY = is.read() * 24;
            boundRight = is.read() * 24;
            boundBottom = is.read() * 24;
            cursorFlags = (byte) is.read();

            is.skip((areaNum - 1 - level) * 6); // skip the rest of the levels

            int l;
            int a;

            // Entry points are four bytes each: facing in the top three bits and area in the low
            // five, then level, x and y. The first matching one is used; with none, the last one
            // read remains.
            areaNum = is.read(); // get a number of quadruples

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

            // The view centers on the entry point, rounded down to 16 pixels, then is clamped to
            // the scroll bounds. Example: width 176 gives 88 & 0xff0 = 80, so anchorX 480 puts
            // offsetX at 400.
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

            // Per unit: sprite code, price and two effect bytes.
            imageIndexes = new short[is.read()];
            indexOffsets = new int[imageIndexes.length];
            indexFlags = new byte[imageIndexes.length * 2];

            for (int i = 0; i < imageIndexes.length; i++) {
                imageIndexes[i] = (short) (is.read() * 256 + is.read());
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

            // Per unit: name message, stat code and item text index.
            codes = new short[(is.read())];
            diceValues = new short[codes.length];
            itemIds = new short[codes.length];

            for (int i = 0; i < codes.length; i++) {
                codes[i] = (short) (is.read() * 256 + is.read());
                diceValues[i] = (short) is.read();
                itemIds[i] = (short) (is.read() * 256 + is.read());
            }

            entryCount = 0;

            byte[] eflags = {(byte) 0xfc, (byte) 0xfb, (byte) 0x7f, (byte) 0xff};

            // An exception here stops object loading but keeps the objects read so far and goes on
            // to the map.
            try {
                int ThmPck;
                // Objects: a 16-bit count, then group headers (scene, count) and run headers
                // (first id, count); ids rise by one within a run.
                int objagcount = is.read() * 256 + is.read();

                objectCount = 0;

                byte magroup = 0;
                int magroupsize = 0;
                int objcoord = 0;
                int thgroupsize = 0;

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

                    // Flag 0x2 objects carry sprite frame, row and column; flag 0x80 ones carry a
                    // condition, which overwrites bytes 9 and 10.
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
                    // Map change: transition, area, level.
                    if (binData[4] == 0x04) {
                        binData[13] = (byte) is.read();
                        binData[11] = (byte) is.read();
                        binData[12] = (byte) is.read();
                    }
                    // Shop: a count nibble and the item ids.
                    if (binData[4] == 0x0f) {
                        binData[11] = (byte) is.read();
                        for (int x = 0; x < (binData[11] & 0x0f); x++) {
                            binData[11 + x + 1] = (byte) is.read();
                        }
                    }

                    // Done toggle: all scene bytes first, then all ids.
                    if (binData[4] == 0x13) {
                        binData[11] = (byte) is.read();
                        for (int x = 0; x < (binData[11] & 0x07); x++) {
                            binData[12 + x * 2 + 1] = (byte) is.read();
                        }
                        for (int x = 0; x < (binData[11] & 0x07); x++) {
                            binData[12 + x * 2] = (byte) is.read();
                        }
                    }

                    // Gift: all counts first, then all item ids.
                    if (binData[4] == 0x05) {
                        binData[11] = (byte) is.read();
                        for (int x = 0; x < binData[11]; x++) {
                            binData[11 + x * 2 + 2] = (byte) is.read();
                        }
                        for (int x = 0; x < binData[11]; x++) {
                            binData[11 + x * 2 + 1] = (byte) is.read();
                        }
                    }

                    // Battle: unit, money, a byte with the enemy count and drop count, variant
                    // bits, then all drop counts and all drop ids.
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

                    // Dialog: one byte's top two bits pick the portrait sheet from eflags and its
                    // low six bits the frame; then comes the message index.
                    if (binData[4] == 0x02) {
                        binData[15] = 1;
                        ThmPck = is.read();
                        binData[16] = (byte) is.read();
                        binData[13] = eflags[ThmPck >> 6];
                        binData[14] = (byte) (ThmPck & 0x3f);
                    }

                    // Only objects of this level or global ones are kept, in a 100-slot array.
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

            // Objects already done are flagged 0x8 so they neither play nor show.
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

            // For example, a = 4, mapNumber = 2 and sizes 100 and 50 give 8 + 99 + 49 + 1 = 157
            // bytes skipped.
            int textag = a * 2; // offset of the selected map

            for (int i = 0; i < mapNumber; i++) {
                textag += is.read() * 256 + is.read() - 1;
            }

            textag++;

            is.skip(textag);

            // Map header: size in tiles, a 24-bit number, the placeholder tile and the list of
            // blocking tiles.
            int srcWidth = is.read();
            int srcHeight = is.read(); // stored map size in tiles

            battleCount = is.read() * 65536 + is.read() * 256 + is.read();

            byte tscript = (byte) is.read();
            blockTypes = new byte[is.read()];

            is.read(blockTypes);
            // Blocking entries equal to the map's placeholder take the level's cursorFlags value
            // instead.
            for (int i = 0; i < blockTypes.length; i++) {
                if (blockTypes[i] == (tscript & 0x7f)
                        && cursorFlags != -1) {
                    blockTypes[i] = (byte) (cursorFlags & 0x7f);
                }
            }

            // A level without its own value (-1) takes the map's placeholder tile.
            if (cursorFlags == -1) {
                cursorFlags = tscript;
            }

            is.read(); // unused
            is.read();

            // Low two bits: 0 as stored, 3 mirrored left to right, 1 and 2 transposed. Bit 2 fills
            // placeholder tiles in each row's right half from its left half.
            a = is.read(); // orientation and mirror flags

            // Only the scroll window is kept: rows scrollY/24..boundBottom/24 and columns
            // scrollX/24..boundRight/24. Example: scrollX 48 and boundRight 480 keep columns 2-20,
            // so mapCols is 19.
            int splitx = scrollY / 24; // visible tile range
            int splity = scrollX / 24;
            int splitw = boundBottom / 24;
            int splith = boundRight / 24;

            mapCols = (short) (splith - splity + 1);
            mapRows = (short) (splitw - splitx + 1);

            mapData = new byte[mapCols * mapRows];

            int rowCount;
            int rowLength;

            if ((a & 0x03) != 1
                    && (a & 0x03) != 2) {
                rowCount = srcHeight;
                rowLength = srcWidth;
            } else {
                rowCount = srcWidth;
                rowLength = srcHeight;
            }
            // In transposed layouts each stored row becomes one map column.
            byte[] rowdata = new byte[rowLength];

            for (int i = 0; i < rowCount; i++) {
                is.read(rowdata);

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

            // Texts load last and use this.level.
            loadTexts(); // reading the text messages

        } catch (Exception ef) {
        }

        // Level 0 uses 24x24 sprites and whole-tile steps; other levels a 26x50 hero with a 20x20
        // box 26 pixels down and 12-pixel steps.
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

    /**
     * Loads the current level's lines of "/ojd" into messages. The file gives a level per line
     * (delta-coded) and a length per line, then blocks of lines, each with its first message index
     * and count. Lines of other levels are set to null unless their level's high nibble is 0xF.
     * Reading stops at the first line of another level after the level's own lines, so those lines
     * must lie together.
     */
    public final void loadTexts() {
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

            dataSize = is.read() * 256 + is.read();
            dataSize *= 65536;
            dataSize += is.read() * 256 + is.read();

            byte[] ta = new byte[offset];
            byte[] tb = new byte[offset];

            is.read(ta); // level of each line, delta-coded

            // The running sum turns deltas into levels: 1, 0, 2 become 1, 1, 3.
            for (int j = 1; j < offset; j++) {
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

                        // Each character is two bytes, low first, each XORed with a fixed mask;
                        // sum is taken over the bytes as read.
                        sum += (b2[x * 2] & 0xff) + (b2[x * 2 + 1] & 0xff);
                        b2[x * 2] ^= 0x0c;
                        b2[x * 2 + 1] ^= 0x85;

                        // A zero high byte gives one output byte; any other character becomes a
                        // three-byte UTF-8 sequence built from its 16 bits.
                        if (b2[x * 2 + 1] == 0) {
                            b3[start++] = b2[x * 2];
                        } else {
                            b3[start++] = (byte) (0xe0 | ((b2[x * 2 + 1] >> 4) & 0x0f));
                            b3[start++] = (byte) (0x80 | ((((b2[x * 2 + 1] & 0xff) << 2) & 0x3c) | (((b2[x * 2] & 0xff) >> 6) & 0x03)));
                            b3[start++] = (byte) (0x80 | (b2[x * 2] & 0x3f));
                        }
                    }

                    b3[start] = 0;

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

        // Measured only for level 0xF0.
        if (level == 0xf0) {
            loadRate = (int) (System.currentTimeMillis() - startRate) * 1000 / a;
        }

        cursorIndex = sum;
    }

    /**
     * Cuts bank 6 image 1 into 24x24 tiles in row order, rounding the counts up: a 100x50 sheet
     * gives 5 by 3 tiles. tileImages must be filled before drawTileMap, drawScreen or the panel
     * use it.
     */
    public static final void sliceTileSheet() {
        bgImage = SpriteBank.getBankImage(6, 1);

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

        bgImage = null;
    }

    // Enter a stage and update the game state accordingly
    public final void enterStage(int area, int level) {
        // The order matters: loadLevel reads the objects and sets anchorX and anchorY, flushSlots
        // then shows the objects, and the hero is placed at the entry point last.
        this.level = (short) level;
        this.area = (short) area;

        loadLevel((short) level); // load maps and other stuff
        flushSlots();

        playerX = (short) anchorX;
        playerY = (short) anchorY;
    }

    /**
     * Whether the map tile under a pixel stops movement. Points outside the scroll bounds count as
     * free, since tryMove keeps the hero inside with its own check. Tile 127 stands for the
     * level's cursorFlags tile.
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
     * Scrolls the view one pixel at a time until the box at (x, y) is 48 pixels from each edge or
     * the scroll bounds stop it, and returns whether it moved. Example: width 176 and box width
     * 26: x - offsetX of 120 exceeds 102, so offsetX grows by 18 if the bounds allow.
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

    /**
     * Starts a new game: stats come from each hero's level2, with starting equipment, bonuses and
     * skills, 100 money, and counters cleared. Example at level 1: hero 0 gets 60 health and 18
     * energy, hero 1 40 and 28.
     */
    public final void resetState() {
        for (int j = 0; j < 2; j++) {
            maxHp[j] = hp[j] = (11 - 2 * j) * level2[j] - 18 * j + 49;
            energy[j] = ammo[j] = (8 + 3 * j) * level2[j] + 7 * j + 10;
            angleSteps[j] = expTotal[j] = 0;
            equip[j][0] = -1;
            equip[j][1] = -1;
            equip[j][2] = -1;
            bonusDefense[j] = 0;
            attackBonus[j] = 0;
            skillCount[j] = 0;
        }

        for (int k = 0; k < itemCounts.length; k++) {
            itemCounts[k] = 0;
        }

        money = 100;
        keyCount = coinCount = 0;
        partySize = 1;
        equip[0][0] = 10;
        equip[0][1] = 20;
        attackBonus[0] = 85;
        bonusDefense[0] = 48;
        equip[1][0] = 28;
        equip[1][1] = 36;
        attackBonus[1] = 85;
        bonusDefense[1] = 48;
        learnedSkills[0][skillCount[0]++] = ACTION_DEFEND;
        learnedSkills[0][skillCount[0]++] = ACTION_ATTACK;
        learnedSkills[0][skillCount[0]++] = ACTION_SKILL;
        learnedSkills[0][skillCount[0]++] = actionGuard;
        learnedSkills[1][skillCount[1]++] = actionTech;
        learnedSkills[1][skillCount[1]++] = ACTION_ITEM;
        learnedSkills[1][skillCount[1]++] = actionMagic;
        learnedSkills[1][skillCount[1]++] = actionItem;

        // High starting levels grant the top skills at once, as gainExperience does when leveling.
        if (level2[0] >= 28) {
            learnedSkills[0][skillCount[0]++] = actionSpecial;
        }
        if (level2[1] >= 25) {
            learnedSkills[1][skillCount[1]++] = actionLast;
        }
        battleStep = 0;
        playTimeMs = battleCounter = 0;

        for (int l = 0; l < 2; l++) {
            // Example: at level 1 hero 0's attack is 15*900/800 = 16.
            attack[l] = (4 * level2[l] + 11)
                    * ((12 - 3 * l) * level2[l] + 888 - 33 * l)
                    / 800;
            baseDefense[l] = ((11 - 6 * l) * level2[l]
                    + 848 - 24 * l) * (4 * level2[l] + 1) / 800;
            agility[l] = 3 * level2[l] + 7;
            skillAttack[l] = 2 * level2[l] + 4 + 3 * l;
            if (level2[l] >= 99) {
                level2[l] = 99;
            }
        }
    }

    /**
     * Turns and steps the hero for a direction key. Returns 2 when the key is not a direction or a
     * step was tried, and 0 when a trigger was hit ahead or in the sidestep.
     */
    public final byte handleKey(int keyCode) {
        // Soft keys and fire are not movement keys
        if ((keyCode == -5) || (keyCode == -6) || (keyCode == -7)) {
            return 2;
        }
        int i = getGameAction(keyCode);

        if (i == LEFT) {
            direction = 1;
        } else if (i == RIGHT) {
            direction = 2;
        } else if (i == UP) {
            direction = 3;
        } else if (i == DOWN) {
            direction = 0;
        } else {
            return 2;
        }
        // This alternates between 0 and 1; drawPlayer picks frame direction * 2 + walkFrame.
        walkFrame = (short) (1 - walkFrame);

        byte byte0 = 0;
        // Triggers ahead with enablers 2 or 16 (the bits of 18) are checked first; a hit queues
        // its records and stops the step.
        if (!isBlocked(direction, playerX, playerY, 18)) {
            byte0 |= 2;
            if (tryMove(direction)) {
                // At 32 steps the triggers re-arm. Every tenth step, heroes above level 6 regain 1
                // percent health and half a percent energy, doubled with item 40 in the third
                // slot. Example: maxHp 500 gives 5, or 10 with the item.
                bonus++;
                if (bonus >= 32) {
                    clearEntryFlags();
                    bonus = 0;
                }
                if (bonus % 10 == 0) {
                    for (int l3 = 0; l3 < 2; l3++) {
                        if (level2[l3] > 6) {
                            if (equip[l3][2] == 40) {
                                hp[l3] += (maxHp[l3] * 2) / 100;
                                if (hp[l3] > maxHp[l3]) {
                                    hp[l3] = maxHp[l3];
                                }
                                energy[l3] += ammo[l3] / 100;
                                if (energy[l3] > ammo[l3]) {
                                    energy[l3] = ammo[l3];
                                }
                            } else {
                                hp[l3] += maxHp[l3] / 100;
                                if (hp[l3] > maxHp[l3]) {
                                    hp[l3] = maxHp[l3];
                                }
                                energy[l3] += ammo[l3] / 200;
                                if (energy[l3] > ammo[l3]) {
                                    energy[l3] = ammo[l3];
                                }
                            }
                        }
                    }

                }
            } else {
                // Against a wall the hero sidesteps at right angles: down tries right, left tries
                // up, right tries down and up tries left, and reverseDir flips each to the other
                // side. If that side is a wall too, reverseDir flips for the next press.
                int i2 = (short) ((direction + 2) % 4);
                if (reverseDir) {
                    i2 ^= 3;
                }
                if (isBlocked(i2, playerX, playerY, 18)) {
                    byte0 = 0;
                } else if (tryMove(i2)) {
                    direction = (short) i2;
                    bonus++;
                    if (bonus >= 32) {
                        clearEntryFlags();
                        bonus = 0;
                    }
                    if (bonus % 10 == 0) {
                        for (int k3 = 0; k3 < 2; k3++) {
                            if (level2[k3] > 6) {
                                if (equip[k3][2] == 40) {
                                    hp[k3] += (maxHp[k3] * 2) / 100;
                                    if (hp[k3] > maxHp[k3]) {
                                        hp[k3] = maxHp[k3];
                                    }
                                    energy[k3] += ammo[k3] / 100;
                                    if (energy[k3] > ammo[k3]) {
                                        energy[k3] = ammo[k3];
                                    }
                                } else {
                                    hp[k3] += maxHp[k3] / 100;
                                    if (hp[k3] > maxHp[k3]) {
                                        hp[k3] = maxHp[k3];
                                    }
                                    energy[k3] += ammo[k3] / 200;
                                    if (energy[k3] > ammo[k3]) {
                                        energy[k3] = ammo[k3];
                                    }
                                }
                            }
                        }
                    }
                } else {
                    reverseDir = !reverseDir;
                }
            }
            updateView(playerX, playerY, cellHeight, hitHeight);
        }
        dirty = true;
        return byte0;
    }

    /**
     * Probes the triggers at the middle of the hero's box, one step ahead in direction idx unless
     * id has bit 8, which probes in place. Returns true at the first trigger isHit reports.
     */
    public final boolean isBlocked(int idx, int x, int y, int id) {
        boolean flag = false;
        // Step tables by direction: 0 down, 1 left, 2 right, 3 up.
        int ai[] = {
            0, -stepSize, stepSize, 0
        };
        int ai2[] = {
            stepSize, 0, 0, -stepSize
        };
        int l = x + hitLeft + hitWidth / 2;
        int i1 = y + hitTop + hitHeight2 / 2;
        if ((id & 8) == 0) {
            l += ai[idx];
            i1 += ai2[idx];
        }
        for (short word0 = 0; word0 < entryCount2; word0++) {
            if (isHit(entries[word0], l, i1, id)) {
                return true;
            }
        }

        return flag;
    }

    /**
     * Level 0 draws a single image; other levels draw frame direction*2+walkFrame of the hero
     * sheet, 50 pixels per frame.
     */
    public final void drawPlayer(Graphics aGraphics) {
        Image image;

        int i1;
        int j1;

        if (level == 0) {
            image = SpriteBank.playerImage;
            i1 = j1 = 0;
        } else {
            image = getImage(-5, direction * 2 + walkFrame);
            i1 = 0;
            j1 = getOffset(-5, direction * 2 + walkFrame);
        }

        // playerX is the horizontal position, since tryMove bounds it by scrollX and mapCols.
        // cellHeight is likewise used as the sprite width.
        int drawX = playerX - offsetX;
        int drawY = playerY - offsetY - 2;
        aGraphics.setClip(drawX, drawY, cellHeight, hitHeight);
        aGraphics.drawImage(image, drawX + i1, drawY + j1, 0x14);
        aGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Moves one stepSize in direction idx if neither leading corner of the box lands on a blocking
     * tile. Down tests the bottom corners, left the left ones, right the right ones and up the top
     * ones. Each axis then changes only if the sprite stays inside the map window; returns whether
     * it moved.
     */
    public final boolean tryMove(int idx) {
        boolean flag = false;
        int ai[] = {
            0, -stepSize, stepSize, 0
        };
        int ai2[] = {
            stepSize, 0, 0, -stepSize
        };
        int l = playerX + ai[idx];
        int i1 = playerY + ai2[idx];
        int ai3[] = {
            hitLeft + 1, hitLeft + 1, (hitLeft + hitWidth) - 1, hitLeft + 1
        };
        int ai4[] = {
            (hitTop + hitHeight2) - 1, hitTop + 1, hitTop + 1, hitTop + 1
        };
        int ai5[] = {
            (hitLeft + hitWidth) - 1, hitLeft + 1, (hitLeft + hitWidth) - 1,
            (hitLeft + hitWidth) - 1
        };
        int ai6[] = {
            (hitTop + hitHeight2) - 1, (hitTop + hitHeight2) - 1,
            (hitTop + hitHeight2) - 1, hitTop + 1
        };
        if (isBlocked(l + ai3[idx], i1 + ai4[idx]) || isBlocked(l
                + ai5[idx], i1 + ai6[idx])) {
            return flag;
        }
        // Example: scrollX 48 with 19 columns allows x from 48 up to 504 minus the sprite width.
        if (l >= scrollX && l + cellHeight <= scrollX + mapCols * 24
                && l != playerX) {
            flag = true;
            playerX = l;
        }
        if (i1 >= scrollY && i1 + hitHeight <= scrollY + mapRows * 24
                && i1 != playerY) {
            flag = true;
            playerY = i1;
        }
        return flag;
    }

    /**
     * Health by family for level k: 11+9k, 39+13k or 21+11k. Code 105 is family 1 at level 5 with
     * 104.
     */
    public final int getUnitHp(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            j = 11 + k * 9;
        }
        if (diceValues[i] / 100 == 1) {
            j = 39 + k * 13;
        }
        if (diceValues[i] / 100 == 2) {
            j = 21 + k * 11;
        }
        return j;
    }

    /**
     * Example: family 0 at level 5 gives 31*872/800 + 4 = 37.
     */
    public final int getUnitAttack(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            j = ((11 + 4 * k) * (8 * k + 832)) / 800 + k - 1;
        }
        if (diceValues[i] / 100 == 1) {
            j = ((11 + 4 * k) * (13 * k + 870)) / 800 + k - 1;
        }
        if (diceValues[i] / 100 == 2) {
            j = ((11 + 4 * k) * (11 * k + 852)) / 800 + k - 1;
        }
        return j;
    }

    /**
     * Example: family 0 at level 5 gives 21*872/800 = 22.
     */
    public final int getUnitDefense(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            j = (1 + 4 * k) * (8 * k + 832) / 800;
        }
        if (diceValues[i] / 100 == 1) {
            j = (1 + 4 * k) * (7 * k + 834) / 800;
        }
        if (diceValues[i] / 100 == 2) {
            j = (1 + 4 * k) * (9 * k + 852) / 800;
        }
        return j;
    }

    /**
     * Example: code 105 gives speed 4+5 = 9.
     */
    public final int getUnitSpeed(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            j = 8 + k * 2;
        }
        if (diceValues[i] / 100 == 1) {
            j = 4 + k * 1;
        }
        if (diceValues[i] / 100 == 2) {
            j = 13 + k * 2;
        }
        return j;
    }

    /**
     * Family 0 gives 8+2k, families 1 and 2 give the level itself.
     */
    public final int getUnitSkillDefense(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            j = 8 + k * 2;
        }
        if (diceValues[i] / 100 == 1) {
            j = k * 1;
        }
        if (diceValues[i] / 100 == 2) {
            j = k * 1;
        }
        return j;
    }

    // Damage the active member deals to enemy i with action j
    public final int calcDamage(short i, short j) {
        // Base damage is attack plus bonus minus defense, not below 0, plus half the level.
        // Physical actions scale the attack instead: attack 6/5, guard 3/2, special 8/5, skill
        // 7/5. Item, magic and last use 45, 60 or 80 times skillAttack over skill defense, and
        // defend four times the attack. Example: attack 100, defense 22, level 10: base 83, attack
        // action 120-22+5 = 103.
        int k = diceValues[i] % 100;
        int residue = (attack[activeMember] + attackBonus[activeMember]) - getUnitDefense(i);
        if (residue < 0) {
            residue = 0;
        }
        int residue2 = residue + level2[activeMember] / 2;
        // Each action branch replaces residue2, so this +15 reaches only the plain attack.
        if (equip[0][0] == 14 && equip[0][1] == 23 && equip[0][2] == 43) {
            residue2 += 15;
        }

        int residue4 = (attack[activeMember] + attackBonus[activeMember]) * 4 - getUnitDefense(i);
        if (residue4 < 0) {
            residue4 = 0;
        }
        residue4 += level2[activeMember] / 2;

        if (j == ACTION_ATTACK) {
            int residue3 = (attack[activeMember] + attackBonus[activeMember]) * 6 / 5 - getUnitDefense(i);
            if (residue3 < 0) {
                residue3 = 0;
            }
            residue2 = residue3 + level2[activeMember] / 2;
        } else if (j == actionGuard) {
            int residue3 = (attack[activeMember] + attackBonus[activeMember]) * 3 / 2 - getUnitDefense(i);
            if (residue3 < 0) {
                residue3 = 0;
            }
            residue2 = residue3 + level2[activeMember] / 2;
        } else if (j == actionSpecial) {
            int residue3 = (attack[activeMember] + attackBonus[activeMember]) * 8 / 5 - getUnitDefense(i);
            if (residue3 < 0) {
                residue3 = 0;
            }
            residue2 = residue3 + level2[activeMember] / 2;
        } else if (j == ACTION_SKILL) {
            int residue3 = (attack[activeMember] + attackBonus[activeMember]) * 7 / 5 - getUnitDefense(i);
            if (residue3 < 0) {
                residue3 = 0;
            }
            residue2 = residue3 + level2[activeMember] / 2;
        } else if (j == ACTION_ITEM) {
            int k2 = 45;
            residue2 = k2 * skillAttack[activeMember] / getUnitSkillDefense(i);
        } else if (j == actionMagic) {
            int k2 = 60;
            residue2 = k2 * skillAttack[activeMember] / getUnitSkillDefense(i);
        } else if (j == actionLast) {
            int k2 = 80;
            residue2 = k2 * skillAttack[activeMember] / getUnitSkillDefense(i);
        } else if (j == ACTION_DEFEND) {
            residue2 = residue4;
        }
        if (residue2 < 0) {
            residue2 = 0;
        }
        return residue2;
    }

    /**
     * Energy cost per action. Defend's 99999 is not charged, since applyCommand takes the gauge
     * instead; 99 costs 0.
     */
    public final int getSkillPower(int k, short j) {
        int l = 0;
        if (j == ACTION_ATTACK) {
            l = 12;
        }
        if (j == actionGuard) {
            l = 30;
        }
        if (j == actionSpecial) {
            l = 50;
        }
        if (j == ACTION_SKILL) {
            l = 20;
        }
        if (j == ACTION_ITEM) {
            l = 40;
        }
        if (j == actionMagic) {
            l = 60;
        }
        if (j == actionLast) {
            l = 80;
        }
        if (j == actionItem) {
            l = 20;
        }
        if (j == actionTech) {
            l = 80;
        }
        if (j == ACTION_DEFEND) {
            l = 99999;
        }
        return l;
    }

    /**
     * Enemy attack minus the hero's base and bonus defense, 15 less with the set, not below 0,
     * plus half the enemy level. Example: 37-20-10 = 7, plus 2 at level 5, gives 9.
     */
    public final int calcEnemyDamage(short i, short j, int k) {
        int l = diceValues[i] % 100;
        int i1 = getUnitAttack(i) - baseDefense[k]
                - bonusDefense[k];
        if (equip[0][0] == 14 && equip[0][1] == 23 && equip[0][2] == 43) {
            i1 -= 15;
        }
        if (i1 < 0) {
            i1 = 0;
        }
        i1 += l / 2;
        return i1;
    }

    /**
     * Example: level 5 gives 2+8+1 = 11.
     */
    public final int getUnitExp(short i) {
        int k = diceValues[i] % 100;
        return 2 + k * k / 3 + k / 3;
    }

    /**
     * Same formulas as resetState for the given level; health and energy are not refilled here.
     */
    public final void setLevelStats(int level, int k) {
        maxHp[k] = (11 - 2 * k) * level - 18 * k + 49;
        ammo[k] = (8 + 3 * k) * level + 7 * k + 10;
        attack[k] = (11 + 4 * level) * ((12 - 3 * k) * level + 888 - 33 * k)
                / 800;
        baseDefense[k] = (848 - 24 * k + (11 - 6 * k) * level)
                * (4 * level + 1) / 800;
        agility[k] = 7 + 3 * level;
        skillAttack[k] = 4 + 2 * level + 3 * k;
    }
    /**
     * Adds j experience to hero i and levels once when the progress reaches expNeeded: 4 at level
     * 1, else 20+4L²-24/L, so level 5 needs 116. Leftover that would level again is cut to 1, so
     * one call gains at most one level. Each newly crossed threshold in bonusTable teaches its
     * skill. Returns the message text.
     */
    public final String gainExperience(int j, int i) {
        expTotal[i] += j;
        angleSteps[i] += j;
        String s = "" +heroNames[i] + "\u83b7\u5f97" + j + "\u70b9\u7ecf\u9a8c";
        int l = level2[i];
        if (l == 1) {
            expNeeded = 4;
        }
        if (l >= 2) {
            expNeeded = 20 + 4 * l * l - 24 / l;
        }
        int i1 = level2[i] + 1;
        // A hero at level 99 gains experience but no level.
        if (level2[i] >= 99) {
            return s;
        }
        if (angleSteps[i] >= expNeeded) {
            angleSteps[i] -= expNeeded;
            if (angleSteps[i] >= expNeeded) {
                angleSteps[i] = 1;
            }
            setLevelStats(i1, i);
            hp[i] = maxHp[i];
            energy[i] = ammo[i];
            s = s + "\u3002" + heroNames[i] + "\u5347\u4e3a" + i1 + "\u7ea7";

            for (int j1 = 0; j1 < bonusTable.length; j1++) {
                int k = bonusTable[j1];
                // Positive bonusTable entries belong to hero 0, negated ones to hero 1.
                if (i == 1) {
                    k = -k;
                }
                // Example: hero 1 going from 9 to 10 crosses entry 4 (-10), action 4, which
                // resetState already gave, so nothing is added; hero 0 reaching 28 learns action
                // 8.
                if (k > level2[i] && k <= i1) {
                    // A skill that resetState already granted is not learned again.
                    int n = 0;
                    while (n < skillCount[i] && learnedSkills[i][n] != j1) {
                        n++;
                    }
                    if (n < skillCount[i]) {
                        continue;
                    }
                    learnedSkills[i][skillCount[i]] = (short) j1;
                    skillCount[i]++;
                    s = s + "\uff0c\u5b66\u4f1a"
                            + splitLine(messages[menuTextIds[j1]], 1);
                }
            }

            level2[i] = i1;
            if (level2[i] >= 99) {
                level2[i] = 99;
            }
            return s;
        } else {
            return s;
        }
    }

    /**
     * Applies item i to hero j. Bit 7 of the first effect byte is a permanent gain of (low 5
     * bits*256 + second byte) to the stat in bits 5-6 (health, energy, max health, max energy).
     * Otherwise bits 2-3 name the hero (3 for both), and bit 4 restores the second byte's percent
     * of the matching maximum. With bit 4 clear the item is equipment for the slot in bits 5-6.
     * Returns -1 when none is carried or the effect isn't health or energy, -2 for the wrong hero,
     * else the amount, with 0x8000 for health.
     */
    public final short useItem(short i, int j) {
        if (itemCounts[i] <= 0) {
            return -1;
        }
        int l = indexFlags[i * 2] & 0xff;
        int k = indexFlags[i * 2 + 1] & 0xff;
        int ai[][] = {
            hp, energy, maxHp, ammo, attackBonus, bonusDefense, extraStat
        };
        int j1 = (l & 0x60) >> 5;
        int i1;
        if ((l & 0x80) != 0) {
            i1 = (l & 0x1f) * 256 + k;
            ai[j1][j] += i1;
        } else {
            int k1 = (l & 0xc) >> 2;
            if (k1 != 3 && k1 != j) {
                return -2;
            }
            if ((l & 0x10) != 0) {
                // Example: flags 0x1C, second byte 30, maxHp 200: 60 health, returned as 60 |
                // 0x8000; flags 0x3C restore 30 percent of max energy instead.
                i1 = (ai[j1 % 2 + 2][j] * k) / 100;
                ai[j1][j] += i1;
            } else {
                // Equipping returns the worn item to the inventory and sets attackBonus,
                // bonusDefense or extraStat to the second byte.
                if (equip[j][j1] >= 0) {
                    itemCounts[equip[j][j1]]++;
                }
                equip[j][j1] = i;
                j1 += 4;
                i1 = k;
                ai[j1][j] = k;
            }
        }
        // The item is consumed only after passing the checks; health and energy are then clamped
        // to their maxima.
        itemCounts[i]--;
        if (ai[0][j] > ai[2][j]) {
            ai[0][j] = ai[2][j];
        }
        if (ai[1][j] > ai[3][j]) {
            ai[1][j] = ai[3][j];
        }
        if (j1 == 0) {
            i1 |= 0x8000;
        }
        if (j1 > 1) {
            return -1;
        } else {
            return (short) i1;
        }
    }

    /*** ==== save/load ==== ***/

    /* writes the whole state into record 1 of the "oj" record store */
    public final boolean saveProgress() {
        // Field order here must match loadProgress exactly, since the record carries no tags;
        // record 1 is added on the first save and overwritten after.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("oj", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeShort(area);
            dos.writeShort(level);
            dos.writeShort(offsetX);
            dos.writeShort(offsetY);
            dos.writeLong(playTimeMs);
            dos.writeInt(battleStep);
            dos.writeInt(battleCounter);
            dos.writeByte(FontStore.cachedBytes);
            dos.writeByte(partySize);
            // playerX and playerY are ints stored in 16 bits, so only -32768..32767 round-trip;
            // 40000 would read back as -25536.
            dos.writeShort(playerX);
            dos.writeShort(playerY);
            dos.writeShort(direction);
            dos.writeInt(money);
            dos.writeInt(coinCount);
            dos.writeInt(keyCount);
            dos.writeInt(lastPoll);

            for (int i = 0; i < paletteData.length; ++i) {
                dos.writeByte(paletteData[i]);
            }

            for (int i = 0; i < 2; ++i) {
                dos.writeInt(maxHp[i]);
                dos.writeInt(hp[i]);
                dos.writeInt(ammo[i]);
                dos.writeInt(energy[i]);
                dos.writeInt(level2[i]);
                dos.writeInt(expTotal[i]);
                dos.writeInt(angleSteps[i]);
                dos.writeInt(attack[i]);
                dos.writeInt(baseDefense[i]);
                dos.writeInt(agility[i]);
                dos.writeInt(skillAttack[i]);

                for (int j = 0; j < 4; ++j) {
                    dos.writeShort(equip[i][j]);
                }

                dos.writeShort(attackBonus[i]);
                dos.writeShort(bonusDefense[i]);
                dos.writeShort(extraStat[i]);
                dos.writeShort(skillCount[i]);

                for (short s = 0; s < skillCount[i]; ++s) {
                    dos.writeShort(learnedSkills[i][s]);
                }
            }

            for (int i = 0; i < itemCounts.length; ++i) {
                dos.writeShort(itemCounts[i]);
            }

            dos.writeShort(doneCount);
            for (short s = 0; s < doneCount; ++s) {
                dos.writeShort(doneIds[s]);
            }

            baos.flush();
            byte[] data = baos.toByteArray();
            // The first record added to a store gets id 1, which setRecord and getRecord use.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }

            baos.close();
            dos.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // A failed save or load closes the store as well.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception notOpen) {
            }
            return false;
        }
    }

    /* reads the state back from record 1 of the "oj" record store */
    public final boolean loadProgress() {
        RecordStore rs = null;
        try {
            // A store without a record makes getRecord throw, and the method returns false.
            rs = RecordStore.openRecordStore("oj", true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            area = dis.readShort();
            level = dis.readShort();
            offsetX = dis.readShort();
            offsetY = dis.readShort();
            playTimeMs = dis.readLong();
            battleStep = dis.readInt();
            battleCounter = dis.readInt();
            FontStore.cachedBytes = dis.readByte();
            partySize = (short) dis.readByte();
            playerX = dis.readShort();
            playerY = dis.readShort();
            direction = dis.readShort();
            money = dis.readInt();
            coinCount = dis.readInt();
            keyCount = dis.readInt();
            lastPoll = dis.readInt();

            for (int i = 0; i < paletteData.length; ++i) {
                paletteData[i] = dis.readByte();
            }

            for (int i = 0; i < 2; ++i) {
                maxHp[i] = dis.readInt();
                hp[i] = dis.readInt();
                ammo[i] = dis.readInt();
                energy[i] = dis.readInt();
                level2[i] = dis.readInt();
                expTotal[i] = dis.readInt();
                angleSteps[i] = dis.readInt();
                attack[i] = dis.readInt();
                baseDefense[i] = dis.readInt();
                agility[i] = dis.readInt();
                skillAttack[i] = dis.readInt();

                for (int j = 0; j < 4; ++j) {
                    equip[i][j] = dis.readShort();
                }

                attackBonus[i] = dis.readShort();
                bonusDefense[i] = dis.readShort();
                extraStat[i] = dis.readShort();
                skillCount[i] = dis.readShort();

                // Skill lists are read back as long as the saved counts.
                for (int j = 0; j < skillCount[i]; ++j) {
                    learnedSkills[i][j] = dis.readShort();
                }
            }

            for (int i = 0; i < itemCounts.length; ++i) {
                itemCounts[i] = dis.readShort();
            }

            doneCount = dis.readShort();
            for (int i = 0; i < doneCount; ++i) {
                doneIds[i] = dis.readShort();
            }

            bais.close();
            dis.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // A failed save or load closes the store as well.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception notOpen) {
            }
            return false;
        }
    }

    /**
     * The game thread. Each frame handles the keys pressed since the last one, draws the walking
     * view when dirty asks for it, plays the last pending record over it and removes that record
     * once it has finished.
     */
    public void run() {
        // Keys are handled first, in arrival order, then the frame is drawn.
        while (active) {
            long frameStart = System.currentTimeMillis();
            while (!keys.isEmpty()) {
                int keyCode = ((Integer) keys.elementAt(0)).intValue();
                // While a record is pending, keys go to the top record. Otherwise the left soft
                // key opens the status panel, the right one saves, and other keys move the hero.
                if (!pendingMessages.isEmpty()) {
                    handleEventKey((byte[]) pendingMessages.lastElement(), keyCode);
                } else if (keyCode == -6) {
                    byte[] panel = new byte[27];
                    initEntry(panel, (byte) -2, (byte) 11);
                    queueIfVisible(panel);
                } else if (keyCode == -7) {
                    // The save result shows as message 7 in a dialog without a portrait.
                    messages[7] = saveProgress() ? "游戏进度已保存" : "保存失败";
                    byte[] message = new byte[27];
                    initEntry(message, (byte) -5, (byte) 2);
                    message[13] = -1;
                    message[14] = -1;
                    message[15] = 1;
                    message[16] = 7;
                    queueIfVisible(message);
                } else {
                    handleKey(keyCode);
                }
                keys.removeElementAt(0);
            }
            Graphics g = getGraphics();
            // The walking view is redrawn only when dirty; otherwise the record draws over the
            // last image.
            if (dirty) {
                dirty = false;
                drawTileMap(g, 24, 24, offsetX - scrollX, offsetY - scrollY, getWidth(), getHeight());
                // Entities whose depth key lies below the hero's feet stand in front of him.
                drawEntities(g, playerY + hitHeight, false);
                drawPlayer(g);
                drawEntities(g, playerY + hitHeight, true);
            }
            if (!pendingMessages.isEmpty()) {
                byte[] event = (byte[]) pendingMessages.lastElement();
                // The record drawn last is on top; finishing it marks the view dirty for the next
                // frame.
                if (playEvent(g, event)) {
                    pendingMessages.removeElement(event);
                    dirty = true;
                }
            }
            flushGraphics();
            // Each frame takes at least frameDelay milliseconds.
            long wait = frameDelay - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread; the key waits in the synchronized Vector until run handles it.
     */
    protected void keyPressed(int keyCode) {
        keys.addElement(new Integer(keyCode));
    }

    /**
     * Keys on the record that plays now. A dialog turns its page or finishes; a list moves its
     * cursor, chooses (fire) or is cancelled (right soft key), and on a shop's list left and right
     * switch between buying and selling. A battle takes a command from its ring (state 1), a
     * target (state 3) or the hero to heal (state 14). The status panel shows another hero (left,
     * right), scrolls (up, down), opens the carried items (left soft key) or closes (right).
     */
    public final void handleEventKey(byte[] event, int keyCode) {
        // A record that has not been played yet shows nothing to answer.
        if ((event[5] & 0x10) == 0) {
            return;
        }
        // Soft keys and fire count as no game action.
        int action = keyCode == -5 || keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        if (event[4] == 2 && keyCode == -5) {
            // textPos stands where the page drawn last ended: a page is added while text is
            // left, else applyCommand's last branch finishes the dialog.
            if (textPos < messages[event[16] & 0xff].length()) {
                doBattleAction(event);
            } else {
                applyCommand((short) 0, event);
            }
        }
        if (event[4] == 8) {
            // Up and down move the cursor and scroll to keep it within listVisibleRows.
            if (action == UP && menuIndex > 0) {
                menuIndex--;
                if (menuIndex < menuTop) {
                    menuTop = menuIndex;
                }
            }
            if (action == DOWN && menuIndex < event[11] - 1) {
                menuIndex++;
                if (menuIndex >= menuTop + listVisibleRows) {
                    menuTop = menuIndex - listVisibleRows + 1;
                }
            }
            byte[] shop = findItemById(event[1]);
            // On a shop list right switches from buying to selling and left back, saving the
            // cursor of the side left.
            if (shop != null && shop[4] == 15 && (action == LEFT && index == 1 || action == RIGHT && index == 0)) {
                if (index == 0) {
                    lastRoll = menuIndex;
                    savedItemPage = menuTop;
                    index = 1;
                    loadSellMenu(event, shop);
                } else {
                    roundCount = menuIndex;
                    resetCount = menuTop;
                    index = 0;
                    loadItemMenu(event, shop);
                }
            }
            // The right soft key cancels with 255.
            if (keyCode == -7) {
                menuIndex = 255;
            }
            // fire on an empty list chooses nothing
            if (keyCode == -7 || keyCode == -5 && menuIndex >= 0) {
                event[5] |= 0x01;
                doBattleAction(event);
            }
        }
        if (event[4] == 3 && event[7] == 1) {
            // The ring turns for the acting hero; the command on top is offsets[selectedSlot].
            selectedSlot = activeMember;
            // Right turns the ring forward, left back: with four commands, offset 0 turned left
            // becomes 3.
            if (action == LEFT || action == RIGHT) {
                offsets[selectedSlot] = (short) ((offsets[selectedSlot] + (action == RIGHT ? 1 : partyActionCount - 1)) % partyActionCount);
            }
            if (keyCode == -5) {
                animFrame = 0;
                // Ring commands: 0 plain attack, 1 skill list, 2 item list (state 12), 3 flee.
                if (offsets[selectedSlot] == 0) {
                    event[7] = 7;
                    applyCommand((short) 99, event);
                } else if (offsets[selectedSlot] == 1) {
                    event[7] = 7;
                    // The skill list's owner is the battle, so the chosen action returns through
                    // applyCommand in state 7.
                    byte[] list = new byte[120];
                    initEntry(list, (byte) -3, (byte) 8);
                    list[1] = event[2];
                    list[11] = (byte) skillCount[activeMember];
                    for (int i = 0; i < skillCount[activeMember]; i++) {
                        itemNames[i] = messages[menuTextIds[learnedSkills[activeMember][i]]];
                        list[11 + i * 2 + 1] = (byte) i;
                        list[11 + i * 2 + 2] = (byte) learnedSkills[activeMember][i];
                    }
                    listY = 20;
                    listVisibleRows = 7;
                    menuTitle = "技  能";
                    menuIndex = 0;
                    menuTop = 0;
                    queueIfVisible(list);
                } else if (offsets[selectedSlot] == 2) {
                    event[7] = 12;
                    openItemList(event, 53);
                } else {
                    menuIndex = 2;
                    event[5] |= 0x01;
                    doBattleAction(event);
                }
            }
        } else if (event[4] == 3 && event[7] == 3) {
            if (action == UP || action == LEFT || action == DOWN || action == RIGHT) {
                // Down and right step forward, up and left back (2 mod 3), skipping dead enemies;
                // one enemy must stand.
                int step = action == DOWN || action == RIGHT ? 1 : 2;
                do {
                    actionTarget = (short) ((actionTarget + step) % 3);
                } while (enemyHp[counterOrder[actionTarget]] <= 0);
            }
            if (keyCode == -5) {
                animFrame = 0;
                event[7] = 6;
            }
        } else if (event[4] == 3 && event[7] == 14) {
            if (action == UP || action == LEFT || action == DOWN || action == RIGHT) {
                do {
                    // Any direction cycles the hero to heal, skipping fallen ones.
                    focusMember = (focusMember + 1) % partySize;
                } while (assigned[focusMember] == -1);
            }
            if (keyCode == -5) {
                // Fire heals the chosen hero by 120 and plays state 11.
                heal(120);
                animFrame = 0;
                event[7] = 11;
            }
        } else if (event[4] == 11) {
            // Rows of the default font set the panel's scroll step.
            int rowHeight = Font.getFont(0, 0, 0).getHeight();
            if (action == LEFT || action == RIGHT) {
                playerSlot = (playerSlot + 1) % partySize;
            }
            if (action == UP && textOffset < 0) {
                textOffset += rowHeight;
            }
            if (action == DOWN && textOffset > -4 * rowHeight) {
                textOffset -= rowHeight;
            }
            if (keyCode == -6) {
                openItemList(event, 53);
            }
            if (keyCode == -7) {
                event[5] |= 0x01;
            }
        }
    }

    /**
     * Part 0 of an item or skill text is its description and part 1 its name; "|" parts them.
     */
    public static final String splitLine(String line, int part) {
        // Example: for "a|b", part 1 gives "b", part 0 "a" and part 2 "".
        int from = 0;
        for (int i = 0; i < part; i++) {
            from = line.indexOf('|', from) + 1;
            if (from == 0) {
                return "";
            }
        }
        int to = line.indexOf('|', from);
        return to < 0 ? line.substring(from) : line.substring(from, to);
    }

    /**
     * The next line of messages[msg] from textPos that fits width pixels in the text font;
     * textPos moves past it. Null when no text is left.
     */
    public static final String wrapText(int msg, int width) {
        // Greedy: the line grows while it plus the next character fits, and always takes at least
        // one character, so a narrow width still advances. Example: width 20 and 10-pixel
        // characters give two characters per line.
        String text = messages[msg];
        if (text == null || textPos >= text.length()) {
            return null;
        }
        int end = textPos + 1;
        while (end < text.length()
                && FontStore.textFont.substringWidth(text, textPos, end + 1 - textPos) <= width) {
            end++;
        }
        String line = text.substring(textPos, end);
        textPos = end;
        return line;
    }

    // The record whose byte 2 is id: the pending ones from the top down, then the level's objects.
    public final byte[] findItemById(byte id) {
        // Pending records are searched newest first, so a queued record shadows a level object
        // with the same id.
        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            byte[] r = (byte[]) pendingMessages.elementAt(i);
            if (r[2] == id) {
                return r;
            }
        }
        for (int i = 0; i < objectCount; i++) {
            if (cachedBytes[i][2] == id) {
                return cachedBytes[i];
            }
        }
        return null;
    }

    /**
     * The sheet of a sprite type: -4 people in 24x48 frames (frame 6 is the second hero), -5 the
     * hero in 26x50 frames, -8 and 127 things in 24x24 frames.
     */
    public final Image getImage(int type, int idx) {
        // Every other type uses bank 1 image 2.
        if (type == -4) {
            return peopleSheet;
        }
        if (type == -5) {
            return heroSheet;
        }
        return SpriteBank.getBankImage(1, 2);
    }

    // The y offset that brings frame idx of the type's sheet to the top of its cell.
    public final int getOffset(int type, int idx) {
        // Example: people frame 5 is at y -240.
        if (type == -4) {
            return -48 * idx;
        }
        if (type == -5) {
            return -50 * idx;
        }
        return -24 * idx;
    }

    // Puts every loaded object that isn't done into the entity list.
    public final void flushSlots() {
        // Objects without the done flag get their sprite.
        for (int i = 0; i < objectCount; i++) {
            if ((cachedBytes[i][5] & 0x8) == 0) {
                updateEntry(cachedBytes[i], true);
            }
        }
    }

    // Plays the triggers of the arrival that ask to be tested in place (enabler 8).
    public final void activateGroup(short area, short level) {
        // Enabler 8 includes bit 8, so triggers are tested at the hero's position rather than a
        // step ahead.
        isBlocked(direction, playerX, playerY, 8);
    }

    /**
     * Queues the list of carried items over the given record, as a list of kind -3. The second
     * argument is not read.
     */
    public final void openItemList(byte[] owner, int tag) {
        byte[] list = new byte[120];
        initEntry(list, (byte) -3, (byte) 8);
        listY = 20;
        listVisibleRows = 7;
        menuTitle = "物  品";
        // loadSellMenu fills the list with every carried item and its count, and the owner's id
        // becomes the list's owner.
        loadSellMenu(list, owner);
        queueIfVisible(list);
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    /* display instance */
    public static Display display;

    public short level, area;

    public static int coinCount, keyCount;
    public static short offsetX, offsetY;
    public static short doneCount;
    public short[] doneIds = new short[540];
    public short[] offsets = new short[2];
    public int[] attack = new int[2];
    public int[] baseDefense = new int[2];
    public int[] hitPoints = new int[2];
    public int[] agility = new int[2];
    public static byte cursorFlags;
    public static short partySize = 1;
    public int[] maxHp = new int[2];
    public int[] hp = new int[2];
    public int[] ammo = new int[2];
    public int[] energy = new int[2];
    public int[] level2 = new int[2];
    public int[] expTotal = new int[2];
    public int[] angleSteps = new int[2];
    public static int bestScore;
    public short[] itemCounts = new short[50];
    public short[][] equip = new short[2][4];
    public short[] skillCount = new short[2];
    public int[] attackBonus = new int[2];
    public int[] bonusDefense = new int[2];
    public int[] extraStat = new int[2];
    public byte[] paletteData = new byte[16];
    public short[][] learnedSkills = new short[2][9];

    public static int hitRectY;
    public static int playerY;
    public static short direction;

    public static int lastPoll;

    public static long playTimeMs;

    public static int battleStep;
    public static int battleCounter;

    /*** ==== save/load ==== ***/

    /* writes the whole state into record 1 of the "oj" record store */
    public final boolean saveProgress() {
        // The byte layout written here must match loadProgress field for field, so adding,
        // removing or reordering a write shifts every later read. Any exception makes the method
        // return false, including an index past an array's end.
        try {
            RecordStore rs = RecordStore.openRecordStore("oj", true);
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
            // partySize is stored as a single byte.
            dos.writeByte(partySize);
            // hitRectY and playerY are ints stored in 16 bits, so only -32768..32767 round-trip;
            // 40000 would read back as -25536.
            dos.writeShort(hitRectY);
            dos.writeShort(playerY);
            dos.writeShort(direction);
            dos.writeInt(bestScore);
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
                dos.writeInt(hitPoints[i]);

                for (int j = 0; j < 4; ++j) {
                    dos.writeShort(equip[i][j]);
                }

                // These int fields are stored as 16-bit shorts as well and narrow the same way.
                dos.writeShort(attackBonus[i]);
                dos.writeShort(bonusDefense[i]);
                dos.writeShort(extraStat[i]);
                dos.writeShort(skillCount[i]);

                // Only the first skillCount entries of the row are stored; a count above 9 runs
                // past the row and the save fails.
                for (short s = 0; s < skillCount[i]; ++s) {
                    dos.writeShort(learnedSkills[i][s]);
                }
            }

            for (int i = 0; i < itemCounts.length; ++i) {
                dos.writeShort(itemCounts[i]);
            }

            dos.writeShort(doneCount);
            // The done list is written up to doneCount, which therefore has to stay within 0..540.
            for (short s = 0; s < doneCount; ++s) {
                dos.writeShort(doneIds[s]);
            }

            baos.flush();
            byte[] data = baos.toByteArray();
            // In a fresh store the first added record gets id 1, the id that later saves overwrite
            // and loadProgress reads.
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
            return false;
        }
    }

    /* reads the state back from record 1 of the "oj" record store */
    public final boolean loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("oj", true);
            // If nothing has been saved yet, this throws and the method returns false before any
            // field changes.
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
            // The byte is read back sign-extended, so only partySize values up to 127 survive.
            partySize = (short) dis.readByte();
            hitRectY = dis.readShort();
            playerY = dis.readShort();
            direction = dis.readShort();
            bestScore = dis.readInt();
            coinCount = dis.readInt();
            keyCount = dis.readInt();
            lastPoll = dis.readInt();

            for (int i = 0; i < paletteData.length; ++i) {
                paletteData[i] = dis.readByte();
            }

            // If a read fails partway, fields assigned before it keep the loaded values and later
            // ones keep their old values.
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
                hitPoints[i] = dis.readInt();

                for (int j = 0; j < 4; ++j) {
                    equip[i][j] = dis.readShort();
                }

                attackBonus[i] = dis.readShort();
                bonusDefense[i] = dis.readShort();
                extraStat[i] = dis.readShort();
                skillCount[i] = dis.readShort();

                // The stored skillCount bounds this loop; a value above 9 throws and the load
                // returns false.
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
            return false;
        }
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public static Display display;
    public static GameScreen instance;

    public short level;

    public int cursorIndex;
    public boolean active = true;
    public static String[] messages = new String[360];
    public static String[] itemNames = new String[50];

    public static int coinCount;
    public static int keyCount;

    public static Image bgImage;
    public static short offsetX, offsetY;
    public static short mapRows, mapCols;
    public static int scrollX, scrollY;

    public boolean dirty;
    public short[] entries2 = new short[300];
    public byte[][] entries = new byte[100][];
    public static short entryCount2;
    public static short diceValues[];
    public static Image cachedImages[] = new Image[2];
    public static String menuTitle;
    public static int playerSlot;
    public int attack[] = new int[2], baseDefense[] = new int[2],
            hitPoints[] = new int[2];
    public int agility[] = new int[2];
    public static int loseCount;
    public static Image cursorIcon;
    public static String[] heroNames = { "\u9f99\u5929\u7fd4", "\u5b81\u513f" };
    public static short partySize = 1;
    public static int activeMember;
    public int maxHp[] = new int[2], hp[] = new int[2],
            ammo[] = new int[2], energy[] = new int[2], level2[] = new int[2],
            expTotal[] = new int[2], angleSteps[] = new int[2];
    public static int bestScore;
    public short itemCounts[] = new short[50];
    public short equip[][] = new short[2][4];
    public short skillCount[] = new short[2];
    public int attackBonus[] = new int[2], bonusDefense[] = new int[2],
           extraStat[] = new int[2];
    /**
     * Action codes index menuTextIds and bonusTable and are stored in learnedSkills.
     */
    public static short ACTION_DEFEND = 0, ACTION_ATTACK = 1,
        actionItem = 2, ACTION_SKILL = 3,
        ACTION_ITEM = 4, actionGuard = 5, actionMagic = 6,
        actionTech = 7, actionSpecial = 8, actionLast = 9;
    public static final short menuTextIds[] = { 336, 337, 338, 339, 340,
        341, 342, 343, 344, 345 };
    public short learnedSkills[][] = new short[2][9];
    // Level at which each skill is learned; negative entries belong to the second hero
    public static final byte[] bonusTable = { 0, 5, -6, 10, -10, 0, -16, -20, 28, -25 };
    public byte[] indexFlags;
    public static int hitRectY;
    public static int playerY;

    public final void resetState() {
        for (int j = 0; j < 2; j++) {
            // Hero 0 gets 11 * level + 49 hp and hero 1 gets 9 * level + 31, which is 60 and 40 at
            // level 1. ammo is the energy maximum: 18 and 28 at level 1.
            maxHp[j] = hp[j] = (11 - 2 * j) * level2[j] - 18 * j + 49;
            energy[j] = ammo[j] = (8 + 3 * j) * level2[j] + 7 * j + 10;
            angleSteps[j] = expTotal[j] = 0;
            // -1 marks an empty slot, which useItem relies on.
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

        bestScore = 100;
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

        // The other bonusTable skills are granted here at any level; only these two depend on
        // level.
        if (level2[0] > 28) {
            learnedSkills[0][skillCount[0]++] = actionSpecial;
        }
        if (level2[1] > 25) {
            learnedSkills[1][skillCount[1]++] = actionLast;
        }
        battleStep = 0;
        playTimeMs = battleCounter = 0;

        for (int l = 0; l < 2; l++) {
            // These are the same formulas as setLevelStats; keep the two in step. Level 1 gives
            // hero 0 attack 15 * 900 / 800 = 16 and defense 859 * 5 / 800 = 5.
            attack[l] = (4 * level2[l] + 11)
                    * ((12 - 3 * l) * level2[l] + 888 - 33 * l)
                    / 800;
            baseDefense[l] = ((11 - 6 * l) * level2[l]
                    + 848 - 24 * l) * (4 * level2[l] + 1) / 800;
            agility[l] = 3 * level2[l] + 7;
            hitPoints[l] = 2 * level2[l] + 4 + 3 * l;
            if (level2[l] >= 99) {
                level2[l] = 99;
            }
        }
    }

    public static short direction;
    // Distance moved per step
    public static short stepSize = 8;
    public static short animFrame;
    public static short cellHeight;
    public static short hitHeight;
    public static short hitLeft;
    public static short hitTop;
    public static short hitWidth;
    public static short hitHeight2;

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
        // This alternates between 0 and 1; drawPlayer picks frame direction * 2 + animFrame.
        animFrame = (short) (1 - animFrame);

        byte byte0 = 0;
        // Flag 18 has bit 8 clear, so isBlocked tests the point one step ahead.
        if (!isBlocked(direction, hitRectY, playerY, 18)) {
            byte0 |= 2;
            if (tryMove(direction)) {
                // bonus counts successful steps and wraps to 0 after 32, when the entry flags are
                // cleared. Regeneration therefore fires on steps 10, 20, 30 and 32 of each cycle.
                bonus++;
                if (bonus >= 32) {
                    clearEntryFlags();
                    bonus = 0;
                }
                if (bonus % 10 == 0) {
                    for (int l3 = 0; l3 < 2; l3++) {
                        // Regeneration uses integer percent. At level 7 hero 0 (maxHp 126) gains 1
                        // hp per tick, or 2 with item 40 in slot 2. Below 100 maxHp the plain rate
                        // gives nothing.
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
                // With directions 0 down, 1 left, 2 right, 3 up, (direction + 2) % 4 gives a
                // perpendicular direction, not the opposite one: down becomes right and left
                // becomes up. XOR with 3 picks the other perpendicular, so the player slides along
                // a wall.
                int i2 = (short) ((direction + 2) % 4);
                if (reverseDir) {
                    i2 ^= 3;
                }
                if (isBlocked(i2, hitRectY, playerY, 18)) {
                    byte0 = 0;
                } else if (tryMove(i2)) {
                    direction = (short) i2;
                    bonus++;
                    if (bonus >= 32) {
                        clearEntryFlags();
                        bonus = 0;
                    }
                    // This mirrors the regeneration block above; change both together.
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
                    // Both perpendiculars failed, so the next blocked press tries the other one
                    // first.
                    reverseDir = !reverseDir;
                }
            }
            // This only runs when no entry blocks the way, so the view does not follow a blocked
            // press.
            updateView(hitRectY, playerY, cellHeight, hitHeight);
        }
        // Repaint even when blocked, since the facing and frame changed.
        dirty = true;
        return byte0;
    }

    /**
     * Tests the hitbox centre against every entry. Bit 8 of id tests in place instead of one step
     * ahead, and idx follows handleKey's directions.
     */
    public final boolean isBlocked(int idx, int x, int y, int id) {
        boolean flag = false;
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

    public final void drawPlayer(Graphics aGraphics) {
        Image image;

        int i1;
        int j1;

        if (level == 0) {
            image = SpriteBank.playerImage;
            i1 = j1 = 0;
        } else {
            image = getImage(-5, direction * 2 + animFrame);
            i1 = 0;
            j1 = getOffset(-5, direction * 2 + animFrame);
        }

        // hitRectY is the horizontal position, since tryMove bounds it by scrollX and mapCols.
        // cellHeight is likewise used as the sprite width.
        int drawX = hitRectY - offsetX;
        int drawY = playerY - offsetY - 2;
        aGraphics.setClip(drawX, drawY, cellHeight, hitHeight);
        // 0x14 is Graphics.TOP | Graphics.LEFT.
        aGraphics.drawImage(image, drawX + i1, drawY + j1, 0x14);
        // Restore the full clip so later drawing is not cut to the sprite cell.
        aGraphics.setClip(0, 0, getWidth(), getHeight());
    }

    public final boolean tryMove(int idx) {
        boolean flag = false;
        int ai[] = {
            0, -stepSize, stepSize, 0
        };
        int ai2[] = {
            stepSize, 0, 0, -stepSize
        };
        int l = hitRectY + ai[idx];
        int i1 = playerY + ai2[idx];
        // These are two probe points on the leading edge, inset 1 pixel so a box that only touches
        // a wall is not counted as inside it. For down, both points lie on the bottom row.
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
        if (!isPassable(l + ai3[idx], i1 + ai4[idx]) || !isPassable(l
                + ai5[idx], i1 + ai6[idx])) {
            return flag;
        }
        // Map cells are 24 pixels, and a move that would leave the map is dropped for that axis.
        // The result is true only when a position really changed, which is what triggers the slide
        // in handleKey.
        if (l >= scrollX && l + cellHeight <= scrollX + mapCols * 24
                && l != hitRectY) {
            flag = true;
            hitRectY = l;
        }
        if (i1 >= scrollY && i1 + hitHeight <= scrollY + mapRows * 24
                && i1 != playerY) {
            flag = true;
            playerY = i1;
        }
        return flag;
    }

    public final int getUnitHp(short i) {
        int j = 0;
        // diceValues hold type * 100 + level, so 205 is type 2 at level 5. Types other than 0, 1
        // and 2 give 0 for every stat.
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

    public final int getUnitAttack(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            // Type 0 at level 5 gives 31 * 872 / 800 = 33, plus 4 makes 37.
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

    public final int getUnitDefense(short i) {
        int j = 0;
        int k = diceValues[i] % 100;
        if (diceValues[i] / 100 == 0) {
            // Type 0 at level 5 gives 21 * 872 / 800 = 22.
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

    public final int getUnitRange(short i) {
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
        int k = diceValues[i] % 100;
        int residue = (attack[activeMember] + attackBonus[activeMember]) - getUnitDefense(i);
        if (residue < 0) {
            residue = 0;
        }
        int residue2 = residue + level2[activeMember] / 2;
        // The set bonus reads hero 0's slots whatever the active member.
        if (equip[0][0] == 14 && equip[0][1] == 23 && equip[0][2] == 43) {
            residue2 += 15;
        }

        int residue4 = (attack[activeMember] + attackBonus[activeMember]) * 4 - getUnitDefense(i);
        if (residue4 < 0) {
            residue4 = 0;
        }
        residue4 += level2[activeMember] / 2;

        // Actions not handled below (actionItem and actionTech) keep the base value.
        if (j == ACTION_ATTACK) {
            // Multiply before dividing: attack 101 against defense 22 gives 606 / 5 - 22 = 99.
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
            residue2 = k2 * hitPoints[activeMember] / getUnitRange(i);
        } else if (j == actionMagic) {
            int k2 = 60;
            residue2 = k2 * hitPoints[activeMember] / getUnitRange(i);
        } else if (j == actionLast) {
            int k2 = 80;
            residue2 = k2 * hitPoints[activeMember] / getUnitRange(i);
        } else if (j == ACTION_DEFEND) {
            // ACTION_DEFEND uses four times the attack.
            residue2 = residue4;
        }
        if (residue2 < 0) {
            residue2 = 0;
        }
        return residue2;
    }

    /**
     * k is unused, and codes outside the listed actions return 0.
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

    public final int calcEnemyDamage(short i, short j, int k) {
        int l = diceValues[i] % 100;
        int i1 = getUnitAttack(i) - baseDefense[playerSlot]
                - bonusDefense[playerSlot];
        if (equip[0][0] == 14 && equip[0][1] == 23 && equip[0][2] == 43) {
            i1 -= 15;
        }
        if (i1 < 0) {
            i1 = 0;
        }
        // Half the enemy level is added after clamping, so a level 5 enemy always does at least 2.
        i1 += l / 2;
        return i1;
    }

    public final int getUnitExp(short i) {
        int k = diceValues[i] % 100;
        // Level 5 gives 2 + 8 + 1 = 11.
        return 2 + k * k / 3 + k / 3;
    }

    /**
     * hp and energy are left untouched; the caller refills them.
     */
    public final void setLevelStats(int level, int k) {
        maxHp[k] = (11 - 2 * k) * level - 18 * k + 49;
        ammo[k] = (8 + 3 * k) * level + 7 * k + 10;
        attack[k] = (11 + 4 * level) * ((12 - 3 * k) * level + 888 - 33 * k)
                / 800;
        baseDefense[k] = (848 - 24 * k + (11 - 6 * k) * level)
                * (4 * level + 1) / 800;
        agility[k] = 7 + 3 * level;
        hitPoints[k] = 4 + 2 * level + 3 * k;
    }

    public int expNeeded;
    public final String gainExperience(int j, int i) {
        expTotal[i] += j;
        angleSteps[i] += j;
        String s = "" +heroNames[i] + "\u83b7\u5f97" + j + "\u70b9\u7ecf\u9a8c";
        int l = level2[i];
        if (l == 1) {
            expNeeded = 4;
        }
        if (l >= 2) {
            // Level 2 needs 20 + 16 - 12 = 24 points, level 3 needs 48 and level 10 needs 418.
            expNeeded = 20 + 4 * l * l - 24 / l;
        }
        int i1 = level2[i] + 1;
        if (level2[i] >= 98) {
            level2[i] = 98;
        }
        if (angleSteps[i] >= expNeeded) {
            angleSteps[i] -= expNeeded;
            // At most one level is gained per call: if the remainder would still reach the
            // threshold, progress drops to 1.
            if (angleSteps[i] >= expNeeded) {
                angleSteps[i] = 1;
            }
            setLevelStats(i1, i);
            hp[i] = maxHp[i];
            energy[i] = ammo[i];
            s = s + "\u3002" + heroNames[i] + "\u5347\u4e3a" + i1 + "\u7ea7";

            for (int j1 = 0; j1 < bonusTable.length; j1++) {
                int k = bonusTable[j1];
                if (i == 1) {
                    k = -k;
                }
                // This compares against the old level, so level2 is updated only after this loop.
                // A skill is learned when its level lies in (old, new].
                if (k > level2[i] && k <= i1) {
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

    public final short useItem(short i, int j) {
        if (itemCounts[i] <= 0) {
            return -1;
        }
        int l = indexFlags[i * 2] & 0xff;
        int k = indexFlags[i * 2 + 1] & 0xff;
        // ai holds the stat arrays themselves, so writes through it change the hero directly. The
        // order must stay hp, energy, maxHp, ammo so that index + 2 is the matching maximum.
        int ai[][] = {
            hp, energy, maxHp, ammo, attackBonus, bonusDefense, extraStat
        };
        // Byte l packs the item. Bit 7 is a flat gain, bits 5-6 the target stat or slot, bit 4 a
        // percent gain, and bits 2-3 which hero may use it (3 means either). Byte k is the amount.
        int j1 = (l & 0x60) >> 5;
        int i1;
        if ((l & 0x80) != 0) {
            // Flat gains carry 13 bits: l = 0x81 and k = 44 add 1 * 256 + 44 = 300 to hp.
            i1 = (l & 0x1f) * 256 + k;
            ai[j1][j] += i1;
        } else {
            int k1 = (l & 0xc) >> 2;
            if (k1 != 3 && k1 != j) {
                return -2;
            }
            if ((l & 0x10) != 0) {
                // This is a percent of the matching maximum: j1 0 or 2 uses maxHp, and 1 or 3 uses
                // ammo. With maxHp 126 and k 50 it adds 63.
                i1 = (ai[j1 % 2 + 2][j] * k) / 100;
                ai[j1][j] += i1;
            } else {
                // Equip values are item indices and -1 marks an empty slot; the item worn before
                // goes back to the inventory.
                if (equip[j][j1] >= 0) {
                    itemCounts[equip[j][j1]]++;
                }
                equip[j][j1] = i;
                j1 += 4;
                i1 = k;
                ai[j1][j] = k;
            }
        }
        itemCounts[i]--;
        if (ai[0][j] > ai[2][j]) {
            ai[0][j] = ai[2][j];
        }
        if (ai[1][j] > ai[3][j]) {
            ai[1][j] = ai[3][j];
        }
        // Hp gains are returned with bit 15 set, which makes the short negative, to tell them from
        // energy gains. Stat and equipment changes return -1, the same as an empty stack.
        if (j1 == 0) {
            i1 |= 0x8000;
        }
        if (j1 > 1) {
            return -1;
        } else {
            return (short) i1;
        }
    }

    public static short bonus;
    public static boolean reverseDir;
    public static long playTimeMs;
    public static int battleStep;
    public static int battleCounter;
}

/*
 * Drives the headless game into battles and checks their outcomes: the bandit battle on the hill
 * is reached by walking and played with real key presses, while the boss's battle is started by
 * hand with the game thread stopped and advanced one playEvent frame at a time. Each battle is a
 * byte record on top of the pending-message stack. Byte 4 holds its record type (3 for a battle)
 * and byte 7 its state; the helpers treat states 1 and 3 as the ones that take the fire key. Tests
 * that change static fields such as diceValues or partySize rely on them staying set while they
 * call into the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Battles play to their end under the player's keys.
public class BattleTest {
    /** Walks from the village's first door to the hill, past its arrival dialog. */
    static void toHill(String village) {
        // The door changes the map over several frames, so the wait holds until level 1 is loaded
        // and its arrival dialog (type 2) is on top before fire closes it.
        Game.walk(village);
        Game.waitFor(() -> GameScreen.instance.level == 1 && Game.top() != null && Game.top()[4] == 2);
        Game.press(Game.FIRE);
    }

    /** Walks into the bandits on the hill and waits for the command ring. */
    static byte[] meetBandits() {
        Game.walk("RRRR");
        // The down presses stop as soon as a record appears. The bound of 20 keeps a missed
        // encounter from looping forever; it then fails at the type check below.
        for (int i = 0; i < 20 && Game.top() == null; i++) {
            Game.press(Game.DOWN);
        }
        byte[] battle = Game.top();
        assertEquals(3, battle[4]);
        // A new battle plays its opening first, and keys only choose commands once state 1 is
        // reached.
        Game.waitFor(() -> battle[7] == 1);
        return battle;
    }

    /** Fire on every command and target until the battle is over. */
    static void attackUntilTheEnd(byte[] battle) {
        // The loop ends once the top record is no longer this very array, which happens when the
        // battle leaves the stack. It is capped at 300 steps. In any state other than 1 or 3 it
        // only lets a frame pass.
        for (int i = 0; i < 300 && Game.top() == battle; i++) {
            if (battle[7] == 1 || battle[7] == 3) {
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
    }

    @Test
    public void plainAttacksWinTheBattle() {
        GameScreen screen = Game.start();
        toHill("RDDDDDDDD");
        byte[] battle = meetBandits();
        attackUntilTheEnd(battle);
        // The new game starts with 100 silver and hero 0 at level 1, so 150 and level 2 show that
        // the reward and the experience were both applied.
        assertTrue(GameScreen.messages[7].startsWith("战斗胜利。得到 50 两银子"));
        assertEquals(150, GameScreen.money);
        assertEquals(6, screen.expTotal[0]);
        assertEquals(2, screen.level2[0]);
        // the message may take two pages when the bandits drop their 金创药
        for (int i = 0; i < 3 && Game.top() != null; i++) {
            Game.press(Game.FIRE);
        }
        assertNull(Game.top());
        // A step after the result closes must not start the battle again.
        Game.press(Game.DOWN);
        assertNull(Game.top());
    }

    @Test
    public void aSkillIsPaidWithEnergy() {
        GameScreen screen = Game.start();
        toHill("RDDDDDDDD");
        byte[] battle = meetBandits();
        // Right and fire on the command ring open a list (type 8). Down and fire take its second
        // row, and the battle then returns on top with the attack action chosen and energy set 12
        // below ammo[0].
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(8, Game.top()[4]);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertSame(battle, Game.top());
        assertEquals(GameScreen.ACTION_ATTACK, GameScreen.selectedAction);
        assertEquals(screen.ammo[0] - 12, screen.energy[0]);
    }

    @Test
    public void theSecondHeroHealsTheHeroChosenInState14() {
        GameScreen screen = Game.start();
        // This is the same walk and fire that PanelTest uses before its panel shows a second hero,
        // so the party has two heroes for the battle.
        Game.walk("RRRRRRU");
        Game.press(Game.FIRE);
        toHill("LLLLLDDDDDDDD");
        byte[] battle = meetBandits();
        Game.press(Game.FIRE);
        // After hero 0's fire the battle may first ask for a target (state 3), which takes one
        // more fire before the ring comes round to hero 1.
        Game.waitFor(() -> battle[7] == 1 && GameScreen.activeMember == 1 || battle[7] == 3);
        if (battle[7] == 3) {
            Game.press(Game.FIRE);
            Game.waitFor(() -> battle[7] == 1 && GameScreen.activeMember == 1);
        }
        // Right, fire, three downs and fire take the fourth row of hero 1's list, which leads to
        // state 14. There the cursor starts on the acting hero, 1, and one down moves it to hero
        // 0.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.walk("DDD");
        Game.press(Game.FIRE);
        Game.waitFor(() -> battle[7] == 14);
        assertEquals(1, GameScreen.focusMember);
        Game.press(Game.DOWN);
        assertEquals(0, GameScreen.focusMember);
        // Hero 0's life is set to 10 just before the heal so that the amount is known. For
        // example, a maxHp of 100 gives a full heal and a lastDamage of 90 once its top bit is
        // masked off.
        screen.hp[0] = 10;
        Game.press(Game.FIRE);
        assertEquals(screen.maxHp[0], screen.hp[0]);
        assertEquals(screen.maxHp[0] - 10, GameScreen.lastDamage & 0x7fff);
    }

    @Test
    public void retreatEndsTheBattle() {
        Game.start();
        toHill("RDDDDDDDD");
        meetBandits();
        // Left and fire on the ring retreat. The money stays at the new game's 100, so no reward
        // is paid.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals("不打无准备之战，退！", GameScreen.messages[7]);
        Game.press(Game.FIRE);
        assertNull(Game.top());
        assertEquals(100, GameScreen.money);
    }

    @Test
    public void aLostBattleStartsTheRunAgain() {
        GameScreen screen = Game.start();
        toHill("RDDDDDDDD");
        // This route differs from meetBandits: 22 down presses come before the walk right, and at
        // most 5 down presses after it.
        for (int i = 0; i < 22; i++) {
            Game.press(Game.DOWN);
        }
        Game.walk("RRRR");
        for (int i = 0; i < 5 && Game.top() == null; i++) {
            Game.press(Game.DOWN);
        }
        byte[] battle = Game.top();
        assertEquals(3, battle[4]);
        attackUntilTheEnd(battle);
        Game.waitFor(() -> Game.top() != null && Game.top()[4] == 17);
        assertEquals(GameScreen.messages[250], GameScreen.messages[Game.top()[11] & 0xff]);
        Game.waitFor(() -> GameScreen.instance != screen);
        // onEvent puts frameDelay back to 150, so it is lowered again to keep frame waits short,
        // as Game.restart does.
        GameScreen.frameDelay = 20;
        Game.frames(3);
        // No game was saved, so the new run starts a new game on level 0 at its arrival column 2.
        assertEquals(0, GameScreen.instance.level);
        assertEquals(2 * 24, GameScreen.playerX);
        assertNull(Game.top());
        assertNotSame(screen, GameScreen.instance);
    }

    @Test
    public void enemyDamageMeetsTheDefenceOfTheStruckHero() {
        GameScreen screen = Game.start();
        Game.stop();
        // Hero 1's defence of 1000 brings the raw damage down to the clamp, so only the 30 is
        // left. Hero 0 gets the 576 attack less 5 and 48, plus the same 30.
        GameScreen.playerSlot = 0;
        screen.baseDefense[1] = 1000;
        // 妖王, type 1 at level 60: attack 576, then half its level is added after the clamp
        assertEquals(30, screen.calcEnemyDamage((short) 8, (short) 0, 1));
        assertEquals(576 - 5 - 48 + 30, screen.calcEnemyDamage((short) 8, (short) 0, 0));
    }

    /** The boss's battle as walking into the boss starts it, the game thread stopped. */
    static byte[] bossBattle(GameScreen screen) {
        // The game thread is stopped first so that the hill loaded here and the battle that
        // handleCommand starts from object 7 are not moved on by other frames. The test then sets
        // effectTime, autoSkill and isBattle itself.
        Game.stop();
        screen.enterStage(0, 1);
        byte[] boss = screen.findItemById((byte) 7);
        GameScreen.currentBlock = screen.entries[0];
        screen.handleCommand(boss);
        GameScreen.effectTime = 100;
        GameScreen.autoSkill = GameScreen.isBattle = false;
        return boss;
    }

    /** Plays one frame of the battle in the given state, the animation at the given frame. */
    static void frame(GameScreen screen, byte[] battle, int state, int animFrame) {
        // The state and animation frame are written straight into the record and the statics. The
        // frame is drawn on a fresh image of the screen's 176x208 size, so one playEvent call both
        // advances and draws the battle.
        battle[7] = (byte) state;
        GameScreen.animFrame = (short) animFrame;
        screen.playEvent(Image.createImage(176, 208).getGraphics(), battle);
    }

    @Test
    public void anEnemyHittingTheWholePartyTakesOneTurn() {
        GameScreen screen = Game.start();
        GameScreen.partySize = 2;
        byte[] boss = bossBattle(screen);
        // Per the tests' own notes, lastMember 255 is the whole-party target. Landing the hit
        // (state 9, frame 3) must wound both heroes, yet move currentUnit only from 0 to 1 and
        // return the battle to state 2.
        GameScreen.lastMember = 255;
        GameScreen.currentUnit = 0;
        frame(screen, boss, 9, 3);
        assertTrue(screen.hp[0] < screen.maxHp[0] && screen.hp[1] < screen.maxHp[1]);
        assertEquals(1, GameScreen.currentUnit);
        assertEquals(2, boss[7]);
    }

    @Test
    public void aHeroWhoEvadesTakesNoDamage() {
        GameScreen screen = Game.start();
        byte[] boss = bossBattle(screen);
        // diceValues is static and is read again by later tests, so the boss's entry is saved here
        // and put back in the finally block.
        short kind = GameScreen.diceValues[boss[11]];
        try {
            // speed 206 against agility 1 puts the evade chance at 100
            GameScreen.diceValues[boss[11]] = 99;
            screen.agility[0] = 1;
            GameScreen.lastMember = 255;
            // about one turn in six targets the whole party, which rolls no evade
            for (int i = 0; i < 50 && GameScreen.lastMember != 0; i++) {
                Game.sleep(20);
                frame(screen, boss, 5, 0);
            }
            assertTrue(GameScreen.isBattle);
            frame(screen, boss, 9, 3);
            assertEquals(screen.maxHp[0], screen.hp[0]);
        } finally {
            GameScreen.diceValues[boss[11]] = kind;
        }
    }

    @Test
    public void aHeroWhoLeftThePartyTakesNoTurn() {
        GameScreen screen = Game.start();
        GameScreen.partySize = 2;
        // 宁儿 struck the last blow of the battle before, then leaves on the hill
        GameScreen.activeMember = 1;
        Game.stop();
        screen.enterStage(0, 1);
        byte[] leave = screen.findItemById((byte) 19);
        screen.handleCommand(leave);
        screen.playEvent(Image.createImage(176, 208).getGraphics(), leave);
        assertEquals(1, GameScreen.partySize);
        byte[] boss = bossBattle(screen);
        frame(screen, boss, 1, 0);
        screen.handleEventKey(boss, Game.FIRE);
        screen.handleEventKey(boss, Game.FIRE);
        // State 6 is redrawn at the current animation frame until the state changes, at most 20
        // times. The expected next state is 8, with no turn for a second hero.
        for (int i = 0; i < 20 && boss[7] == 6; i++) {
            frame(screen, boss, 6, GameScreen.animFrame);
        }
        assertEquals(8, boss[7]);
    }

    @Test
    public void levelsStopAt99AndEachSkillIsLearnedOnce() {
        GameScreen screen = Game.start();
        Game.stop();
        // a new game's hero 0 already knows the skill of level 5
        screen.level2[0] = 4;
        screen.gainExperience(1000, 0);
        assertEquals(5, screen.level2[0]);
        assertEquals(4, screen.skillCount[0]);
        // At level 99 even 100000 experience changes neither the level nor maxHp.
        screen.level2[0] = 99;
        screen.setLevelStats(99, 0);
        int maxHp = screen.maxHp[0];
        screen.gainExperience(100000, 0);
        assertEquals(99, screen.level2[0]);
        assertEquals(maxHp, screen.maxHp[0]);
        // heroes of levels 28 and 25 know the skills of those levels after a reset
        screen.level2[0] = 28;
        screen.level2[1] = 25;
        screen.resetState();
        assertEquals(GameScreen.actionSpecial, screen.learnedSkills[0][4]);
        assertEquals(GameScreen.actionLast, screen.learnedSkills[1][4]);
    }

    @Test
    public void theBossLifeBarShrinksAsItIsHit() {
        GameScreen screen = Game.start();
        byte[] boss = bossBattle(screen);
        // The boss's life is halved and one state 1 frame is drawn. A row 22 pixels wide is read
        // from x 38 at row 23 and its pure-red pixels are counted. Half of the 19-pixel full bar
        // is 9 in integer pixels.
        boss[7] = 1;
        screen.enemyHp[0] /= 2;
        Image image = Image.createImage(176, 208);
        screen.playEvent(image.getGraphics(), boss);
        // the boss stands in slot 1: its bar starts at x 38 on row 23, 19 pixels when full
        int[] row = new int[22];
        image.getRGB(row, 0, 22, 38, 23, 22, 1);
        int red = 0;
        for (int i = 0; i < row.length; i++) {
            red += (row[i] & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertEquals(9, red);
    }
}

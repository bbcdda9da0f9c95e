/*
 * Checks the status panel that the left soft key opens (type 11) and its item list (type 8):
 * switching heroes, using a healing item, equipping a weapon, refusing an item, and saving.
 * Game.start clears the record store while Game.restart keeps it, so the save test finds its game
 * again after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// The status panel, the items used from it, and saving the game.
public class PanelTest {
    /** Buys the shop's item that the down presses reach, and leaves the shop. */
    static void buy(String downs) {
        // The walk ends at the shopkeeper. The downs choose the row, the first fire buys it, the
        // second closes the message, and the right soft key leaves the shop.
        Game.walk("RRRRRRRRU" + downs);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
    }

    /** Opens the status panel and its list of carried items. */
    static void openItems() {
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.top()[4]);
        Game.press(Game.SOFT_LEFT);
        assertEquals(8, Game.top()[4]);
    }

    @Test
    public void thePanelShowsEachHeroAndCloses() {
        Game.start();
        // Joining the second hero first gives the panel a slot 1 that Right can move to.
        Game.walk("RRRRRRU");
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, Game.top()[4]);
        assertEquals(0, GameScreen.playerSlot);
        Game.press(Game.RIGHT);
        assertEquals(1, GameScreen.playerSlot);
        Game.press(Game.SOFT_RIGHT);
        assertNull(Game.top());
    }

    @Test
    public void aHealingItemRaisesLifeAndItsCountDrops() {
        GameScreen screen = Game.start();
        Game.walk("RRRRRRRRRRU");
        Game.press(Game.FIRE);
        // From life 10 the item is expected to give 40, a heal of 30, and to leave 1 of the
        // chest's 2 items. Closing the message returns to the list, and the right soft key returns
        // to the panel.
        screen.hp[0] = 10;
        openItems();
        Game.press(Game.FIRE);
        assertEquals("使用了一个金创药", GameScreen.messages[7]);
        assertEquals(40, screen.hp[0]);
        assertEquals(1, screen.itemCounts[0]);
        Game.press(Game.FIRE);
        assertEquals(8, Game.top()[4]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(11, Game.top()[4]);
    }

    @Test
    public void aWeaponRaisesAttackAndTheOldOneReturnsToTheBag() {
        GameScreen screen = Game.start();
        buy("DDD");
        openItems();
        Game.press(Game.FIRE);
        // The fourth shop row is weapon 11. Equipping it sets the attack bonus to 100, puts 11 in
        // the weapon slot, and returns the old weapon, item 10, to the bag.
        assertEquals("装备青锋剑", GameScreen.messages[7]);
        assertEquals(100, screen.attackBonus[0]);
        assertEquals(11, screen.equip[0][0]);
        assertEquals(1, screen.itemCounts[10]);
        assertEquals(0, screen.itemCounts[11]);
    }

    @Test
    public void anItemTheHeroMayNotUseIsRefused() {
        GameScreen screen = Game.start();
        buy("DDDD");
        openItems();
        Game.press(Game.FIRE);
        // The refused item stays in the bag with its count of 1.
        assertEquals("此物品无法使用！", GameScreen.messages[7]);
        assertEquals(1, screen.itemCounts[4]);
    }

    @Test
    public void aSavedGameContinuesWhereItWasSaved() {
        Game.start();
        Game.walk("RRRRRRRRRRU");
        Game.press(Game.FIRE);
        // The right soft key with no record open saves the game. The restart then reloads level 0,
        // the hero's place, the money, the item and the emptied chest.
        Game.press(Game.SOFT_RIGHT);
        assertEquals("游戏进度已保存", GameScreen.messages[7]);
        Game.press(Game.FIRE);
        GameScreen screen = Game.restart();
        assertEquals(0, screen.level);
        assertEquals(12 * 24, GameScreen.playerX);
        assertEquals(2 * 24, GameScreen.playerY);
        assertEquals(400, GameScreen.money);
        assertEquals(2, screen.itemCounts[0]);
        // the chest was emptied before the save
        Game.press(Game.UP);
        assertNull(Game.top());
        assertEquals(24, GameScreen.playerY);
    }
}

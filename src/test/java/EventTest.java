/*
 * Walks the hero into triggers on the first map and checks the records they push: paged dialogs, a
 * door with an arrival dialog, the shop, a chest, a guard whose line depends on a flag, and levers
 * that remove and restore a stone. The records are read from Game.top(). Byte 4 holds the record
 * type and byte 16 the index of the text shown, read unsigned through shown().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The records that triggers queue play, and those that wait for a key answer it.
public class EventTest {
    private static String shown() {
        return GameScreen.messages[Game.top()[16] & 0xff];
    }

    @Test
    public void aDialogPagesToItsEnd() {
        Game.start();
        Game.walk("RRRRU");
        // Byte 12 counts the dialog's pages from 1. The second fire closes the dialog, and the
        // hero stays where the four steps right left him, since the step up met the speaker.
        assertEquals(2, Game.top()[4]);
        assertEquals(1, Game.top()[12]);
        Game.press(Game.FIRE);
        assertEquals(2, Game.top()[12]);
        Game.press(Game.FIRE);
        assertNull(Game.top());
        assertEquals(6 * 24, GameScreen.playerX);
        assertEquals(2 * 24, GameScreen.playerY);
    }

    @Test
    public void aDoorSwitchesMapsAndTheArrivalEventPlays() {
        GameScreen screen = Game.start();
        Game.walk("RDDDDDDDD");
        Game.waitFor(() -> screen.level == 1 && Game.top() != null && Game.top()[4] == 2);
        assertEquals(2 * 24, GameScreen.playerX);
        assertTrue(shown().startsWith("这里就是后山"));
        Game.press(Game.FIRE);
        assertNull(Game.top());
    }

    @Test
    public void theShopBuysSellsAndRefusesWhenSilverIsShort() {
        GameScreen screen = Game.start();
        // The shop is a type 8 list. Its first row costs 52 and sells back for 26. Three downs
        // reach a row that the remaining 48 silver cannot pay for.
        Game.walk("RRRRRRRRU");
        assertEquals(8, Game.top()[4]);
        Game.press(Game.FIRE);
        assertEquals("购买了一个金创药", shown());
        assertEquals(100 - 52, GameScreen.money);
        assertEquals(1, screen.itemCounts[0]);
        Game.press(Game.FIRE);
        Game.walk("DDD");
        Game.press(Game.FIRE);
        assertEquals("你的银两不够！", shown());
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("卖出了一个金创药", shown());
        assertEquals(100 - 52 + 26, GameScreen.money);
        Game.press(Game.FIRE);
        // Left returns to the buy list with its cursor still on the fourth row (menuIndex 3).
        Game.press(Game.LEFT);
        assertEquals(3, GameScreen.menuIndex);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        // the sell list was left empty, so its cursor waits above the first row
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("此物品不能买卖！", shown());
        Game.press(Game.FIRE);
        assertEquals(8, Game.top()[4]);
        // The right soft key closes the shop and leaves nothing on the stack.
        Game.press(Game.SOFT_RIGHT);
        assertNull(Game.top());
    }

    @Test
    public void aChestGivesItemsAndSilver() {
        GameScreen screen = Game.start();
        // The step up opens the chest at once: it adds 2 items to the 0 a new game holds and 300
        // silver to the 100.
        Game.walk("RRRRRRRRRRU");
        assertEquals("得到 2 个金创药和 300 两银子", GameScreen.messages[8]);
        assertEquals(400, GameScreen.money);
        assertEquals(2, screen.itemCounts[0]);
        Game.press(Game.FIRE);
        // Once emptied, the chest neither plays again nor blocks, and the hero steps up to row 1.
        Game.walk("U");
        assertNull(Game.top());
        assertEquals(24, GameScreen.playerY);
    }

    @Test
    public void anObjectPlaysOnlyOnceItsFlagIsSet() {
        Game.start();
        // The guard refuses until the notice two steps left has been read. The same step then
        // gives the other line.
        Game.walk("DDRRRRD");
        assertEquals("守卫：先去看看告示再来。", shown());
        Game.press(Game.FIRE);
        Game.walk("LLD");
        Game.press(Game.FIRE);
        Game.walk("RRD");
        assertEquals("守卫：你看过告示了，路上小心。", shown());
    }

    @Test
    public void leversTakeTheStoneOffTheMapAndPutItBack() {
        GameScreen screen = Game.start();
        int sprites = screen.entryCount;
        Game.walk("RRRRRRRDDDD");
        assertEquals("一块大石挡住了去路。", shown());
        Game.press(Game.FIRE);
        Game.walk("RRD");
        Game.press(Game.FIRE);
        // Each lever changes entryCount by one. The stone goes, the hero passes down to row 6, and
        // the other lever brings the stone and its block back.
        assertEquals(sprites - 1, screen.entryCount);
        Game.walk("LLD");
        assertNull(Game.top());
        assertEquals(6 * 24, GameScreen.playerY);
        Game.walk("URRRRD");
        Game.press(Game.FIRE);
        assertEquals(sprites, screen.entryCount);
        Game.walk("LLLLD");
        assertEquals("一块大石挡住了去路。", shown());
    }
}

/*
 * Starts the game on a 176x208 screen and walks the hero with arrow keys, checking his place in
 * 24-pixel tiles, his facing, walls and the scrolling view. The arrival point of the first map is
 * tile (2, 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The game starts in its host and the hero walks the first map.
public class StartTest {
    @Test
    public void startsOnTheFirstMapAtItsArrivalPoint() {
        GameScreen screen = Game.start();
        assertEquals(0, screen.level);
        assertEquals(2 * 24, GameScreen.playerX);
        assertEquals(2 * 24, GameScreen.playerY);
        assertEquals(176, screen.getWidth());
        assertEquals(208, screen.getHeight());
    }

    @Test
    public void arrowKeysMoveAndTurnTheHero() {
        Game.start();
        Game.press(Game.RIGHT);
        assertEquals(3 * 24, GameScreen.playerX);
        // The direction values that show are 2 after Right, 0 after Down and 3 after Up. Each step
        // moves the hero one 24-pixel tile.
        assertEquals(2, GameScreen.direction);
        Game.press(Game.DOWN);
        assertEquals(3 * 24, GameScreen.playerY);
        assertEquals(0, GameScreen.direction);
        Game.press(Game.LEFT);
        Game.press(Game.UP);
        assertEquals(2 * 24, GameScreen.playerX);
        assertEquals(2 * 24, GameScreen.playerY);
        assertEquals(3, GameScreen.direction);
    }

    @Test
    public void aWallStopsTheHero() {
        Game.start();
        Game.press(Game.LEFT);
        // From column 2 the first Left reaches column 1.
        assertEquals(24, GameScreen.playerX);
        Game.press(Game.LEFT);
        // column 0 is wall: he may slide along it, never into it
        assertEquals(24, GameScreen.playerX);
    }

    @Test
    public void theViewFollowsTheHero() {
        Game.start();
        assertEquals(0, GameScreen.offsetX);
        for (int i = 0; i < 8; i++) {
            Game.press(Game.RIGHT);
        }
        // Eight steps right take the hero from column 2 to column 10. The view has scrolled, and
        // he stays at least 48 pixels from either edge of the 176-pixel screen, his own 24 pixels
        // included.
        assertEquals(10 * 24, GameScreen.playerX);
        int onScreen = GameScreen.playerX - GameScreen.offsetX;
        assertTrue(GameScreen.offsetX > 0);
        assertTrue(onScreen >= 48 && onScreen <= 176 - 48 - 24);
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// The MIDlet. Its name is the one that the record store and the data files carry.
public class oj extends MIDlet {

    public void startApp() {
        // Coming back from pauseApp, the game goes on as it was.
        if (GameScreen.instance != null) {
            return;
        }
        GameScreen.display = Display.getDisplay(this);
        FontStore.textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        FontStore.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // hero 0's strip of 26x50 frames, and the strip of 24x48 frames whose frame 6 is hero 1
        GameScreen.heroSheet = SpriteBank.getBankImage(1, 1);
        GameScreen.peopleSheet = SpriteBank.getBankImage(1, 0);
        SpriteBank.playerImage = SpriteBank.getBankImage(1, 3);
        SpriteBank.eventHandler = this;
        GameScreen.sliceTileSheet();
        GameScreen.instance = new GameScreen();
        // Only level 0xF0 stores the shared lines.
        GameScreen.instance.level = 0xF0;
        GameScreen.instance.loadTexts();
        start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.instance.active = false;
    }

    /**
     * A type 20 record has ended the run: the game starts again as at its start. The code is not
     * read.
     */
    public void onEvent(byte code) {
        GameScreen.instance.active = false;
        // as at the start: the credits slow the frames down and leave them so, and a party of
        // two may have left the second hero acting or shown
        GameScreen.frameDelay = 150;
        GameScreen.activeMember = 0;
        GameScreen.playerSlot = 0;
        GameScreen.instance = new GameScreen();
        start();
    }

    // A saved game continues on its map, place and state; without one a new game starts.
    private void start() {
        GameScreen screen = GameScreen.instance;
        if (screen.loadProgress()) {
            short viewX = GameScreen.offsetX;
            short viewY = GameScreen.offsetY;
            screen.loadLevel(screen.level);
            screen.flushSlots();
            GameScreen.offsetX = viewX;
            GameScreen.offsetY = viewY;
        } else {
            GameScreen.doneCount = 0;
            screen.level2[0] = 1;
            screen.level2[1] = 1;
            screen.resetState();
            screen.enterStage(0, 0);
        }
        screen.dirty = true;
        GameScreen.display.setCurrent(screen);
        new Thread(screen).start();
    }
}

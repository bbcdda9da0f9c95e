import java.io.IOException;

import javax.microedition.lcdui.Image;

// The game's images: numbered images in banks, read from the JAR as /bank_index.png, the slots
// that a battle fills at its start and frees at its end, and the hero of level 0.
public class SpriteBank {
    public static Image[] images = new Image[15];
    public static Image playerImage;
    // told when a run ends (a type 20 record)
    public static oj eventHandler;

    public static Image getImage(int n) {
        return getBankImage(0, n);
    }

    public static Image getBankImage(int bank, int idx) {
        try {
            return Image.createImage("/" + bank + "_" + idx + ".png");
        } catch (IOException e) {
            return null;
        }
    }
}

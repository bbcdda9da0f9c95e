import javax.microedition.lcdui.Font;

// The game's fonts, and the settings byte that a saved game keeps.
public class FontStore {
    public static Font textFont; // dialogs, lists, battles and text cards
    public static Font font; // texts that stand on the map
    public static byte cachedBytes;
}

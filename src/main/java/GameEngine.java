import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The game's canvas. It holds the settings that ImageTools keeps in the settings record, the sizes
 * and image names that PathTracer reads, and the current level's route, which a runner follows at
 * an even pace, one unit of distance per step.
 */
public class GameEngine extends GameScreen implements CommandListener {
    // Settings kept in the record by ImageTools.loadSettings and saveSettings.
    public static byte hintLevel;
    public static byte difficulty;
    public static byte currentLevel;
    public static final byte maxHintLevel = 3;
    public static final byte defaultLevel = 0;
    public static boolean musicOn;
    public static boolean fastMode;
    public static boolean hintsOn;
    // false selects the full record layout.
    public static boolean legacyFormat = false;
    public static int extraSetting;
    // saveSettings writes up to byte 15.
    public static final int settingsLength = 16;
    public static final String settingsStoreName = "settings";

    // Level images are drawn at the base size; routes and markers are scaled to the target size,
    // the virtual screen of GameScreen.
    public static final int baseWidth = 240;
    public static final int baseHeight = 320;
    public static final int targetWidth = 360;
    public static final int targetHeight = 640;

    // smoothPath looks ahead a quarter of this many points.
    public int smoothWindow = 16;
    public PathTracer tracer;
    final Command exitCommand;
    final TextFont font = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 1);

    short[][] route;
    // The route point for each unit of distance, from PathTracer.invertCumulative.
    short[] pacing;
    int[][] markers;
    // The runner's place in pacing.
    int position;
    String title;

    public GameEngine() {
        tracer = new PathTracer(this);
        exitCommand = new Command(Resources.data.getLocalized("exit"), Command.EXIT, 1);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public static String pathImageSource(int level, int part) {
        return "path" + level + "_" + part + ".png";
    }

    public static String markerImageSource(int level, int part) {
        return "marker" + level + "_" + part + ".png";
    }

    // Takes a level's route, or null when it has none, and works out its pacing and markers once.
    public void setRoute(int level, short[][] levelRoute) {
        route = levelRoute;
        pacing = null;
        markers = null;
        position = 0;
        if (route != null) {
            pacing = PathTracer.invertCumulative(tracer.smoothPath(route));
            markers = tracer.detectMarkers(level, 0);
        }
        title = Resources.data.getLocalized("level") + " " + (level + 1);
    }

    // Moves the runner one unit along the route, starting over at the end.
    public void step() {
        if (pacing != null && pacing.length > 0) {
            position = (position + 1) % pacing.length;
        }
    }

    public void paint(Graphics g) {
        int width = getWidth();
        g.setColor(0x101828);
        g.fillRect(0, 0, width, getHeight());
        if (route != null) {
            // linkSegments flags points by negating them, so coordinates are read with Math.abs.
            short[] xs = route[0];
            short[] ys = route[1];
            g.setColor(0x6a4cff);
            for (int i = 1; i < xs.length; i++) {
                g.drawLine(Math.abs(xs[i - 1]), Math.abs(ys[i - 1]), Math.abs(xs[i]), Math.abs(ys[i]));
            }
            if (markers != null) {
                g.setColor(0x30d060);
                for (int i = 0; i < markers.length; i++) {
                    // Level -1 marks a near-duplicate, which keeps image coordinates.
                    if (markers[i][2] >= 0) {
                        g.fillArc(markers[i][0] - 4, markers[i][1] - 4, 8, 8, 0, 360);
                    }
                }
            }
            if (pacing.length > 0) {
                int i = pacing[position];
                // The heading is taken 8 points to either side, held at the ends, as computeAngle's
                // floored distance is too coarse for neighbouring points.
                int prev = Math.max(i - 8, 0);
                int next = Math.min(i + 8, xs.length - 1);
                int x = Math.abs(xs[i]);
                int y = Math.abs(ys[i]);
                g.setColor(0xffd040);
                g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
                int angle = ImageTools.computeAngle(Math.abs(xs[prev]), Math.abs(ys[prev]), Math.abs(xs[next]), Math.abs(ys[next]));
                // computeAngle gives -1 when the two points coincide, so there is no heading.
                if (angle >= 0) {
                    int[] nose = ImageTools.rotatePoint(x, y, angle, 12);
                    g.drawLine(x, y, nose[0], nose[1]);
                }
            }
        }
        int barHeight = font.font.getHeight() + 8;
        GameScreen.fillAlphaRect(g, 0, 0, width, barHeight, 0x000000, 128);
        g.setColor(0xffffff);
        ImageTools.drawTruncatedText(g, font, title, 0, 0, width, barHeight, false, width / 2, 4,
                Graphics.HCENTER | Graphics.TOP);
    }

    // A full-screen canvas gets the soft keys as raw key codes instead of its commands, so the left
    // soft key (-6), where Exit commands go, fires the Exit command.
    protected void keyPressed(int keyCode) {
        if (keyCode == -6) {
            commandAction(exitCommand, this);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            NET_Lizard.exitApp();
        }
    }
}

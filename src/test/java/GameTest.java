/*
 * Runs against the one game that Host starts, reading NET_Lizard's static fields. It checks the
 * level 0 route, pacing, markers and title that Game.start sets up, the worker moving the runner,
 * pause and resume through the host, and the looping music.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

// Start, pause and resume, and music: the program as the host starts it.
public class GameTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void startShowsLevelZeroRouteWithPacingMarkersAndTitle() throws Exception {
        GameEngine engine = NET_Lizard.game.engine;
        assertEquals(1, NET_Lizard.appState);
        assertSame(engine, Display.getDisplay(NET_Lizard.instance).getCurrent());
        assertFalse(Game.firstStart);
        short[][] route = engine.route;
        assertSame(NET_Lizard.game.cachedData, route);
        // Each axis scales from 240x320 to 360x640: x by 1.5, so 200 gives 300, and y by 2, so 291
        // gives 582.
        int last = route[0].length - 1;
        // The finish pixel (200,291) of the 240x320 image, scaled to 360x640.
        assertEquals(300, Math.abs(route[0][last]));
        assertEquals(582, Math.abs(route[1][last]));
        // One pacing entry per unit of distance, each a route index that never falls.
        assertTrue(engine.pacing.length > 500);
        for (int i = 1; i < engine.pacing.length; i++) {
            assertTrue(engine.pacing[i] >= engine.pacing[i - 1]);
        }
        assertEquals(3, engine.markers.length);
        // Level index 0 is shown as number 1.
        assertEquals("Level 1", engine.title);

        int before = engine.position;
        // The worker steps every 40 ms while appState is 1, so 300 ms gives it several steps.
        Thread.sleep(300);
        assertTrue(engine.position != before);

        Image screen = Image.createImage(360, 640);
        engine.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // (60,120) lies on the drawn route, whose line colour is 0x6a4cff.
        screen.getRGB(pixel, 0, 1, 60, 120, 1, 1);
        assertEquals(0x6a4cff, pixel[0] & 0xffffff);
        // The bar over the background; the host's drawRGB writes it without blending.
        screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals(0x000000, pixel[0] & 0xffffff);
    }

    @Test
    public void theRunnerOnADiagonalHeadsAlongIt() {
        // A corridor that runs down and right for 100 cells.
        short[][] diagonal = new short[2][100];
        for (int i = 0; i < 100; i++) {
            diagonal[0][i] = diagonal[1][i] = (short) (100 + i);
        }
        GameEngine engine = new GameEngine();
        engine.setRoute(5, diagonal);
        // Steps the runner until its pacing entry points at route index 50, the point (150,150).
        while (engine.pacing[engine.position] != 50) {
            engine.step();
        }
        Image screen = Image.createImage(360, 640);
        engine.paint(screen.getGraphics());
        // The nose, the runner's colour outside its disc, lies along the diagonal from (150,150).
        int[] pixels = new int[25 * 25];
        screen.getRGB(pixels, 0, 25, 138, 138, 25, 25);
        int nose = 0;
        for (int dy = -12; dy <= 12; dy++) {
            for (int dx = -12; dx <= 12; dx++) {
                // Pixels beyond radius 7 are outside the 12-wide disc, so runner colour there is
                // the nose.
                if (dx * dx + dy * dy > 49 && (pixels[(dy + 12) * 25 + dx + 12] & 0xffffff) == 0xffd040) {
                    // Down-right means dx and dy grow together; one pixel of slack allows for the
                    // line's rasterising.
                    assertTrue(dx > 0 && Math.abs(dx - dy) <= 1);
                    nose++;
                }
            }
        }
        assertTrue(nose > 0);
    }

    @Test
    public void pauseHoldsTheRunnerAndResumeGoesOnWithTheSameGame() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(NET_Lizard.instance);
        Game game = NET_Lizard.game;
        Thread worker = game.worker;
        host.pauseApp();
        assertEquals(2, NET_Lizard.appState);
        // The wait lets a frame already under way finish before the position is read.
        Thread.sleep(100);
        int held = game.engine.position;
        Thread.sleep(300);
        // The worker still loops while paused but skips stepping, because appState is 2.
        assertEquals(held, game.engine.position);

        host.startApp();
        assertEquals(1, NET_Lizard.appState);
        assertSame(game, NET_Lizard.game);
        // Resuming keeps the same Game and worker thread; no new worker is started.
        assertSame(worker, game.worker);
        Thread.sleep(300);
        assertTrue(game.engine.position != held);
    }

    @Test
    public void musicPlaysInALoopWhileMusicOnAndStopAllEndsIt() {
        assertTrue(GameEngine.musicOn);
        assertEquals(1, Sound.players.size());
        Player player = (Player) Sound.players.elementAt(0);
        assertEquals(Player.STARTED, player.getState());
        Sound.stopAll();
        assertEquals(0, Sound.players.size());
        // stopAll closes each player as well as stopping it, and empties the list.
        assertEquals(Player.CLOSED, player.getState());
    }
}

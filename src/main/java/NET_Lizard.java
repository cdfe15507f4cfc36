/*
 * The MIDlet entry point, which keeps itself, the Game and the lifecycle state in static fields.
 * The constructor loads Resources and creates the Game only if they are missing. appState is 0
 * before start and after destroy, 1 while running and 2 while paused.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    public static int appState = 0;
    public static boolean running = true;
    public static Game game;

    public NET_Lizard() {
        instance = this;

        if (Resources.data == null) {
            Resources.load();
        }
        if (game == null) {
            game = new Game();
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Each step is wrapped separately, so a null game or worker does not stop the rest of the
        // shutdown.
        if (NET_Lizard.running) {
            try {game.active = false;} catch (Exception __e) {}
            try {game.worker.running = false;} catch (Exception __e) {}
            try {Sound.stopAll();} catch (Exception __e) {}
        }
        Resources.release();
        try {game.cachedData = null;} catch (Exception __e) {}
        game = null;
        appState = 0;
        notifyDestroyed();
    }

    public final void pauseApp() {
        appState = 2;
        notifyPaused();
    }

    public final void startApp() {
        // The game is started only from state 0, so resuming after a pause does not restart it.
        if (appState == 0) {Game.firstStart = true;game.start();}
        appState = 1;
        running = true;
    }

    public static void exitApp() {
        instance.destroyApp(true);
        running = false;
        instance.notifyDestroyed();
        instance = null;
    }
}

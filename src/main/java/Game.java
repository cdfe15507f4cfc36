import javax.microedition.lcdui.Display;

/*
 * Starts the game: traces the current level once, shows the game screen, starts the music and the
 * worker that moves the runner.
 */
public final class Game {
    // Set by NET_Lizard.startApp for a start from state 0; the level is traced only then.
    public static boolean firstStart;
    public boolean active;
    public Worker worker;
    // The current level's route. Tracing is slow, so it is kept until destroyApp drops it.
    public short[][] cachedData;
    public final GameEngine engine = new GameEngine();

    public void start() {
        if (firstStart) {
            cachedData = engine.tracer.extractPath(GameEngine.currentLevel, 0);
            engine.setRoute(GameEngine.currentLevel, cachedData);
            firstStart = false;
        }
        Display.getDisplay(NET_Lizard.instance).setCurrent(engine);
        if (GameEngine.musicOn) {
            Sound.play("music.mid");
        }
        active = true;
        worker = new Worker(this);
        worker.start();
    }

    /*
     * Steps and repaints the game screen while the game is active and the MIDlet runs (appState
     * 1). It ends when its own running or NET_Lizard.running is cleared; exitApp clears both.
     */
    public static final class Worker extends Thread {
        public volatile boolean running = true;
        private final Game game;

        Worker(Game game) {
            this.game = game;
        }

        public void run() {
            // The first frame waits, so that startApp has set NET_Lizard.running before the loop
            // first reads it.
            do {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException ex) {
                }
                if (game.active && NET_Lizard.appState == 1) {
                    game.engine.step();
                    game.engine.repaint();
                }
            } while (running && NET_Lizard.running);
        }
    }
}

/*
 * Loads what the game shares once per start and writes the settings back at the end.
 */
public final class Resources {
    // The store that the screen's texts go through.
    public static SettingsStore data;

    public static void load() {
        ImageTools.createInstance();
        ImageTools.loadData();
        ImageTools.initSinTable();
        data = new SettingsStore();
        data.midlet = NET_Lizard.instance;
    }

    public static void release() {
        ImageTools.saveOnExit = true;
        ImageTools.saveData();
        ImageTools.releaseInstance();
        data = null;
    }
}

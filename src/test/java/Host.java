import org.microemu.app.Headless;

/*
 * Brings the program up the way the host does, once per test JVM: MicroEmulator creates
 * NET_Lizard and runs startApp, after which NET_Lizard.instance and NET_Lizard.game are live.
 */
final class Host {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
            started = true;
        }
    }
}

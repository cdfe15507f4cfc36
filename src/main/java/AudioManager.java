/*
 * The music's volume, 0 to 100, kept as byte 13 of the settings record. A new record gets this
 * starting value.
 */
public final class AudioManager {
    public static int musicVolume = 80;
}

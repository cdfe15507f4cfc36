/*
 * Checks the shared settings store once the host is running: stored values, integer parsing, how
 * key and value arrays are paired, and lookup of localized texts by locale. Both tests use the
 * single store in Resources.data, so values put by one test remain for the other.
 */
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

// The program's SettingsStore, Resources.data, and the texts it finds through Localizer.
public class SettingsStoreTest {
    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void valuesIntegersAndPairs() {
        SettingsStore data = Resources.data;
        // putValue hands back the value it stored.
        assertEquals("12", data.putValue("n", "12"));
        assertEquals("12", data.getValue("n"));
        assertEquals(12, data.getInt("n"));
        data.putValue("empty", "");
        // getInt gives 0 for empty, non-numeric and absent values alike, so a 0 cannot tell these
        // cases apart.
        assertEquals(0, data.getInt("empty"));
        data.putValue("word", "x");
        assertEquals(0, data.getInt("word"));
        assertEquals(0, data.getInt("missing"));
        // Empty keys are skipped, and the shorter array ends the pairs.
        data.putPairs(new String[]{"a", "", "c"}, new String[]{"1", "2"});
        assertEquals("1", data.getValue("a"));
        assertNull(data.getValue(""));
        assertNull(data.getValue("c"));
    }

    @Test
    public void getLocalizedFollowsThePhoneLanguage() {
        // The default locale is restored in finally so later tests see the original language even
        // when an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("Exit", Resources.data.getLocalized("exit"));
            // An unknown key comes back as the key itself.
            assertEquals("no.such.key", Resources.data.getLocalized("no.such.key"));
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals("\u0412\u044b\u0445\u043e\u0434", Resources.data.getLocalized("exit"));
            // No file for German: English.
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Level", Resources.data.getLocalized("level"));
        } finally {
            Locale.setDefault(saved);
        }
        // With no midlet the locale comes from the system property.
        SettingsStore noMidlet = new SettingsStore();
        System.setProperty("microedition.locale", "ru-RU");
        try {
            assertEquals("\u0423\u0440\u043e\u0432\u0435\u043d\u044c", noMidlet.getLocalized("level"));
        } finally {
            System.clearProperty("microedition.locale");
        }
        // After the property is cleared, the same instance gives English, so the locale is read on
        // each lookup rather than fixed when the store is built.
        assertEquals("Level", noMidlet.getLocalized("level"));
    }
}

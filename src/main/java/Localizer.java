import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/*
 * Texts in the phone's language, read once per language from the key=value lines of
 * lang_<xx>.txt, with English where there is no file for the language.
 */
public final class Localizer {
    private static String language;
    private static Hashtable texts;

    public static String getString(MIDlet midlet, String key) {
        String locale = midlet != null ? midlet.getAppProperty("microedition.locale")
                : System.getProperty("microedition.locale");
        String lang = locale != null && locale.length() >= 2 ? locale.substring(0, 2) : "en";
        if (!lang.equals(language)) {
            String name = "lang_" + lang + ".txt";
            if (ImageTools.instance.getResourceSize(name) <= 0) {
                name = "lang_en.txt";
            }
            Hashtable table = new Hashtable();
            String[][] pairs = ImageTools.instance.splitKeyValues(name);
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].length >= 2) {
                    table.put(pairs[i][0], pairs[i][1]);
                }
            }
            texts = table;
            language = lang;
        }
        String text = (String) texts.get(key);
        return text != null ? text : key;
    }
}

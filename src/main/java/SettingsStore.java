/*
 * Holds string settings in a Hashtable and offers integer parsing, bulk loading from parallel key
 * and value arrays, and localized lookup through the midlet field.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/* 
 * Simple property storage and access wrapper.
 * Keeps a Hashtable of key=value pairs and provides helpers for typed access and localization.
 */
public class SettingsStore {

        /** Hashtable backing the property map. */
        public final Hashtable values = new Hashtable(12);

        /** Retrieve raw string value or null if missing. */
        public final String getValue(String key) {
                return (String)values.get(key);
        }

        public MIDlet midlet;

        /** Store a value and return it. */
        public final String putValue(String key, String val) {
                // Hashtable rejects a null key or value with a NullPointerException.
                values.put(key, val);
                return val;
        }

        /** Parse an integer property, returning 0 on failure or empty string. */
        public final int getInt(String key) {
                String v = getValue(key);
                try {
                        // Every unparsable value gives 0: an absent key makes parseInt(null)
                        // throw, an empty string throws too, and the catch handles both.
                        return (v == "") ? 0 : Integer.parseInt(v);
                } catch (Exception e) {
                        return 0;
                }
        }

        /** Lookup localized text using current MIDlet context and provided key. */
        public final String getLocalized(String key) {
                // Passes the midlet field as it stands; it is null until a caller assigns it.
                return Localizer.getString(midlet, key);
        }

        /** Populate store with key/value pairs from arrays (empty keys are skipped). */
        public final void putPairs(String[] keys, String[] vals) {
                // Stops at the shorter array; a null key makes compareTo throw.
                for (int i = 0; i < vals.length && i < keys.length; i++) {
                        if (keys[i].compareTo("") != 0) {
                                putValue(keys[i], vals[i]);
                        }
                }
        }
}

/* Part of the stand-in for the C++ game: reading list settings. */
package game;

import java.util.LinkedHashMap;
import java.util.Map;

final class Settings {

    private Settings() {
    }

    /** "a=1,b=2" as an ordered map; an empty text gives an empty map. */
    static Map<String, String> pairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}

/*
 * Turns a message key into display text through the rowe.locales.language resource bundle.
 */
package rowe;

import java.util.ResourceBundle;

public class Language {
    private static ResourceBundle myResources;

    public static String __(String msgid) {
        String result = msgid;
        myResources = ResourceBundle.getBundle("rowe.locales.language");
        // A key the bundle lacks comes back unchanged, e.g. "out_of_range" stays "out_of_range".
        if (myResources.containsKey(msgid)) {
            result = myResources.getString(msgid);
        }
        return result;
    }
}

// Stand-in for the host framework's message lookup: keys from bmp/messages.properties in the main resources.
// A key with no message is returned as it is.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    public static String getMsg(String key, Object... args) {
        String msg;
        try {
            msg = ResourceBundle.getBundle("bmp.messages").getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
        return args.length == 0 ? msg : MessageFormat.format(msg, args);
    }
}

// Stand-in for the host framework's add-on constants.
package com.me.devicemanagement.framework.addons;

public class AddOnConstants {

    /** File name of a customer's add-on meta JSON (in that customer's client-data folder). */
    public static final String meta_FILE = "addons-meta.json";
}

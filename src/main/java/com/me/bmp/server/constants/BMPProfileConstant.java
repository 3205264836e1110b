package com.me.bmp.server.constants;

/**
 * Profile type codes (Profile.PROFILE_TYPE) grouped the way the profile lists and counts use them.
 */
public class BMPProfileConstant {

    /** General browser customization profiles: the "generalprofile" list. */
    public static final Integer[] BROWSER_CUSTOMIZATION = {64001};

    /** Extension profiles, one type per browser. */
    public static final Integer[] BSP_EXTENSION_TYPES = {64020, 64021, 64022};

    /** Types left out of a computer's or group's profile count: extensions (counted on their own), the add-on and the compliance profiles. */
    public static final Integer[] BSP_DEFAULT_PROFILE_EXCLUDE = {64020, 64021, 64022, 64025, 64500, 64501, 64502};
}

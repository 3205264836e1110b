/*
 * Holds integer constants for compliance status, rule kind, browser sub-rule flags, rule category
 * and criticality. The sub-rule values are bit flags whose combinations are bitwise ORs. For
 * example, CHROME_IE is 1|2 = 3, CHROME_IE_EDGE is 1|2|4 = 7 and CHROMIUM_EDGE_CHROME is 16|1 =
 * 17.
 */
package com.me.bmp.server.compliance;

public class RuleConstants {
    /**
     * Status values: YET_TO_CHECK is -1, so a status cannot be treated as a plain count or flag.
     */
    public static final int COMPLIANT = 1;
    public static final int NON_COMPLIANT = 0;
    public static final int YET_TO_CHECK = -1;
    public static final int NOT_APPLICABLE = 5;

    public static final int PARENT_RULE = 200;

    /**
     * Single-browser flags are the powers of two 1, 2, 4, 8 and 16. Each combination below is
     * their OR, for example IE_EDGE 2|4 = 6 and the four-browser value 1|2|4|8 = 15.
     */
    public static final int SUB_RULE_CHROME = 1;
    public static final int SUB_RULE_IE = 2;
    public static final int SUB_RULE_EDGE = 4;
    public static final int SUB_RULE_CHROME_IE = 3;
    public static final int SUB_RULE_CHROME_EDGE = 5;
    public static final int SUB_RULE_IE_EDGE = 6;
    public static final int SUB_RULE_FIREFOX = 8;
    public static final int SUB_RULE_CHROMIUM_EDGE = 16;
    public static final int SUB_RULE_CHROMIUM_EDGE_CHROME = 17;

    public static final int SUB_RULE_CHROME_IE_EDGE = 7;

    public static final int SUB_RULE_CHROME_IE_EDGE_FIREFOX = 15;

    public static final int RULE_CATEGORY_GROUP = 5000;

    /**
     * Criticality levels rise in steps of 5, from LOW 5 to HIGH 15.
     */
    public static final int CRTICAL_HIGH = 15;
    public static final int CRTICAL_MEDIUM = 10;
    public static final int CRTICAL_LOW = 5;
}

/*
 * Holds the string error codes for the BSP server's API errors. Extending APIErrorConstants lets
 * callers reach these codes and the inherited ones through this one class. Each code is a fixed
 * string whose prefix groups it by area: COM for common checks such as names, roles, sites and CSV
 * files, EXT for extensions, BR, NAT for NAT settings, API, LIC for license application and SSL.
 * No two constants declared here share a value. The values are plain literals with no lookup or
 * formatting, so a code's meaning rests entirely on which constant a caller passes.
 */
package com.me.bmp.server.bspapierrors;

import com.me.mdm.api.error.APIErrorConstants;

public class BSPApiErrorConstants extends APIErrorConstants {

    /**
     * Codes from here through ROLE_MODULE_EMPTY and CUSTOMER_NOT_ACCESSIBLE_BY_USER share the COM
     * prefix and rise in step, COM0001 to COM0013.
     */
    public static final String NAME_LENGTH_EXCEEDED = "BSP_COM0001";

    public static final String DESCRIPTION_LENGTH_EXCEEDED = "BSP_COM0002";

    public static final String EXTENSION_ID_NOT_FOUND = "BSP_EXT0001";

    public static final String UNABLE_TO_DOWNLOAD_CRX = "BSP_EXT0002";

    public static final String DOWNLOADED_CRX_ERROR = "BSP_EXT0003";

    public static final String EXTENSION_AVAILABLE_IN_TRASH = "BSP_EXT0004";

    public static final String BR_RESOURCE_AVAILABLE = "BSP_BR0001";

    public static final String USER_ROLE_NAME_EXISTS = "BSP_COM0003";

    public static final String PREDEFINED_ROLE_NAME_EXISTS = "BSP_COM0004";

    public static final String USERS_MAPPED_TO_ROLE = "BSP_COM0005";

    public static final String ROLE_CANNOT_BE_EDITTED = "BSP_COM0006";

    public static final String ROLE_CANNOT_BE_DELETED = "BSP_COM0007";

    public static final String ROLE_ADDITION_FAILED = "BSP_COM0008";

    public static final String ROLE_MODIFICATION_FAILED = "BSP_COM0009";

    public static final String ROLE_DOES_NOT_EXIST = "BSP_COM0010";

    public static final String USER_CANNOT_BE_DELETED_MIN_ADMIN_USER_REQ = "BSP_COM0011";

    public static final String ROLE_MODULE_EMPTY = "BSP_COM0012";

    public static final String CUSTOMER_NOT_ACCESSIBLE_BY_USER = "BSP_COM0013";

    /**
     * The NAT group numbers its three setting failures 0001 to 0003.
     */
    public static final String NAT_SETTING_NOT_CONFIG = "BSP_NAT0001";

    public static final String NAT_SETTING_ADD_FAIL = "BSP_NAT0002";

    public static final String NAT_SETTING_UPDATEFAIL = "BSP_NAT0003";

    public static final String API_ALREADY_EXISTS = "BSP_API0001";

    /**
     * The later COM codes resume at COM0021 and cover profile, site, CSV and file checks up to
     * COM0028.
     */
    public static final String PROFILE_MISMATCH = "BSP_COM0021";
    
    public static final String INVALID_SITE = "BSP_COM0022";
    
    public static final String SITE_COUNT_EXCEEDED = "BSP_COM0023";
    
    public static final String INVALID_CSV_FILE_FORMAT = "BSP_COM0024";
    
    public static final String INVALID_CSV_URL = "BSP_COM0025";

    public static final String TASK_IN_PROGRESS = "BSP_COM0026";
    
    public static final String FILE_IS_EMPTY = "BSP_COM0027";
    
    public static final String FILE_SIZE_EXCEEDED = "BSP_COM0028";
    
    /**
     * The license group is declared with the modifiers in the order final static, which Java
     * treats the same as static final.
     */
    public final static String LICENSE_APPLY_FAILED = "BSP_LIC0001";

    public static final String LICENSE_APPLY_FAILED_TECH_COUNT = "BSP_LIC0002";

    /**
     * This value is taken exactly as written and has one digit more than the other LIC codes.
     */
    public static final String LICENSE_APPLY_FAILED_USER_COUNT = "BSP_LIC00003";
    
    public final static String SSL_ERROR = "BSP_SSL0001";
}

// Stand-in for the host framework's base class of API error-code constants (the module's codes extend it).
package com.me.mdm.api.error;

public class APIErrorConstants {
}

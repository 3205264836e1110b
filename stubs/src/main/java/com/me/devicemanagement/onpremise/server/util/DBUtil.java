// Stand-in for the maker's on-premise DBUtil: the same helpers as the framework DBUtil.
package com.me.devicemanagement.onpremise.server.util;

public class DBUtil extends com.me.devicemanagement.framework.server.util.DBUtil {
}

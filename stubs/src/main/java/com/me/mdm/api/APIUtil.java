// Stand-in for the framework's API helper: key-case conversion between the JSON users send
// (lower-case keys) and the JSON the server reads (upper-case keys), and paging parameters.
package com.me.mdm.api;

import com.me.mdm.api.paging.PagingUtil;

import java.util.Locale;

import org.json.JSONObject;

public class APIUtil {

    public static APIUtil getNewInstance() {
        return new APIUtil();
    }

    public JSONObject wrapServerJSONToUserJSON(JSONObject json) {
        return renameKeys(json, false);
    }

    public JSONObject wrapUserJSONToServerJSON(JSONObject json) {
        return renameKeys(json, true);
    }

    private JSONObject renameKeys(JSONObject json, boolean upper) {
        JSONObject out = new JSONObject();
        for (String key : json.keySet()) {
            out.put(upper ? key.toUpperCase(Locale.ROOT) : key.toLowerCase(Locale.ROOT), json.get(key));
        }
        return out;
    }

    /** Paging from msg_header.filters: page (from 1, default 1) and limit (default 50). */
    public PagingUtil getPagingParams(JSONObject message) {
        JSONObject header = message.optJSONObject("msg_header");
        JSONObject filters = header == null ? null : header.optJSONObject("filters");
        int page = filters == null ? 1 : Math.max(1, filters.optInt("page", 1));
        int limit = filters == null ? 50 : Math.max(1, filters.optInt("limit", 50));
        return new PagingUtil(page, limit);
    }
}

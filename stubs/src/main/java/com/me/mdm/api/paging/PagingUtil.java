// Stand-in for the framework's paging parameters of a list request.
package com.me.mdm.api.paging;

import org.json.JSONObject;

public class PagingUtil {
    private final int page;
    private final int limit;

    public PagingUtil(int page, int limit) {
        this.page = page;
        this.limit = limit;
    }

    /** Index of the first row of the page, from 0. */
    public int getStartIndex() {
        return (page - 1) * limit;
    }

    public int getLimit() {
        return limit;
    }

    /** {"page","limit","total"}, plus "next"/"previous" page numbers where they exist. */
    public JSONObject getPagingJSON(int total) {
        JSONObject json = new JSONObject();
        json.put("page", page);
        json.put("limit", limit);
        json.put("total", total);
        if (page * limit < total) {
            json.put("next", page + 1);
        }
        if (page > 1) {
            json.put("previous", page - 1);
        }
        return json;
    }
}

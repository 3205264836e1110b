package com.me.bmp.server.api.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.mdm.api.APIRequest;

import org.json.JSONObject;

/**
 * The request JSON the product's facades read: the framework's msg_header/msg_body form, with the
 * current customer added to msg_header.filters as customer_id.
 */
public class BSPAPIUtil {
    private static final BSPAPIUtil INSTANCE = new BSPAPIUtil();

    public static BSPAPIUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject toJSONObject(APIRequest request) {
        JSONObject json = request.toJSONObject();
        json.getJSONObject("msg_header").getJSONObject("filters").put("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        return json;
    }
}

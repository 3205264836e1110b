// Stand-in for the host framework's JSON helper of its device-management utilities.
package com.adventnet.sym.server.mdm.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JSONUtil {

    private static JSONUtil instance;

    public static synchronized JSONUtil getInstance() {
        if (instance == null) {
            instance = new JSONUtil();
        }
        return instance;
    }

    public List convertJSONArrayTOList(JSONArray array) {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }
}

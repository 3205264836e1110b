package com.me.bmp.server.inv.util;

import com.adventnet.persistence.Row;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataPopulator {

    /**
     * A new row of the mapper's table with each mapped column set from its key, when present.
     */
    public static Row populate(JsonTableMapper mapper, JSONObject data) throws JSONException {
        Row row = new Row(mapper.getTableName());
        for (String[] keyToColumn : mapper.getColumnMapping()) {
            if (data.has(keyToColumn[0])) {
                Object value = data.get(keyToColumn[0]);
                row.set(keyToColumn[1], JSONObject.NULL.equals(value) ? null : value);
            }
        }
        return row;
    }
}

// Stand-in for the maker's persistence framework: a DataObject as JSON {"Table": [{"lower-case column": value}]}, to an object or a file.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {
    /** Values keep their types (numbers, booleans, text), null values are left out. */
    public static JSONObject getJsonObject(DataObject dataObject) throws DataAccessException, DynamicValueHandlingException {
        JSONObject json = new JSONObject();
        for (Object table : dataObject.getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator it = dataObject.getRows((String) table); it.hasNext(); ) {
                Row row = (Row) it.next();
                JSONObject r = new JSONObject();
                for (String col : row.getColumns()) {
                    Object v = row.get(col);
                    if (v != null) r.put(col.toLowerCase(Locale.ROOT), v);
                }
                rows.put(r);
            }
            json.put((String) table, rows);
        }
        return json;
    }

    public static void transform(DataObject dataObject, String filePath) throws DataAccessException, DynamicValueHandlingException {
        try {
            Files.write(Paths.get(filePath), getJsonObject(dataObject).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DynamicValueHandlingException("Cannot write " + filePath, e);
        }
    }
}

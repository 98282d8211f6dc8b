package com.brisanor.android.cmn.fulltextsearch;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccentMapParser {

    /**
     * Загружает json файл в виде Map: {unicode_code: 'one_of_ascii_letter', ...}, преобразует
     * в  sparse array: utf_code -> ASCII code
     *
     * @param context  Context
     * @param fileName json file
     * @return sparse map
     */
    public static SparseIntArray parse(Context context, String fileName) {
        String jsonFileString = loadJSONFromAssets(context, fileName);
        if (jsonFileString == null) {
            return null;
        }
        try {
            JSONObject jsonObjectFromFile = new JSONObject(jsonFileString);
            SparseIntArray sparseArray = new SparseIntArray();
            Iterator<String> keysIter = jsonObjectFromFile.keys();
            while (keysIter.hasNext()) {
                String key = keysIter.next();
                // Every key must be a decimal integer string: Integer.valueOf throws
                // NumberFormatException otherwise, and that exception is not caught here. A value
                // that is not an int throws JSONException, and then the whole map is dropped.
                sparseArray.put(Integer.valueOf(key), jsonObjectFromFile.getInt(key));
            }
            return sparseArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Загружает json файл и преобразует в JsonObject
     *
     * @param context  Context
     * @param fileName json file
     * @return JsonObject
     */
    public static JSONObject parseToJsonObject(Context context, String fileName) {
        String jsonString = loadJSONFromAssets(context, fileName);
        if (jsonString == null) {
            return null;
        }
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Загружает json файл как строку
     *
     * @param context  Context
     * @param fileName json file in assets
     * @return file content, or null on error
     */
    private static String loadJSONFromAssets(Context context, String fileName) {
        String json;
        try {
            InputStream is = context.getAssets().open(fileName);
            // available() is used as the full file size and a single read() fills the buffer. This
            // holds for asset streams the code reads in one go; a short read would leave trailing
            // zero bytes.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The text is decoded with the platform default charset, not a charset fixed by the
            // file.
            json = new String(buffer, Charset.defaultCharset());
        } catch (Exception e) {
            // A missing asset or an I/O error returns null and is not logged.
            return null;
        }
        return json;
    }
}

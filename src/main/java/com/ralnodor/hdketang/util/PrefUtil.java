/*
 * Stores key-value data through the FileInfoStore singleton, with every value kept as a string
 * under its key. Typed put methods turn values into text, booleans as "1" or "0" and objects as
 * Base64 of Java serialization. A write succeeds when saveFile returns a positive number. Typed
 * getters read the text back and parse it with ConvertUtil, and the default-taking variants
 * substitute the default when the stored text is empty or missing. Gson and JSONObject helpers
 * cover JSON conversion, and most of them return null instead of throwing.
 */
package com.ralnodor.hdketang.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.database.filedb.FileInfoStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 普通数据存储方案 **/

@SuppressLint("InlinedApi")
public class PrefUtil {

    /**
     * 还原对象返回
     * 
     * @param key
     * @return object
     */
    public static Object readObject(Context ctx, String key) {
        // Reverses putObject. A missing key gives a null buffer, and any exception from that, from
        // bad Base64 or from deserialization is swallowed, so the method returns null.
        Object data = null;
        try {
            String buffer = getStringOrDefault(ctx, key, null);
            byte[] temp = Base64.decode(buffer, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(temp);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // 读取对象
            Object temp2 = ois.readObject();
            data = temp2;
            ois.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns null when Gson cannot parse the text into clazz.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
        }
        return null;
    }

    public static String toJson(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * Returns null for null or empty json. If the key text does not occur anywhere it returns ""
     * without parsing. Otherwise it parses, and a parse failure or a key that exists only as a
     * value, such as key "name" in {"a":"name"}, leaves null.
     */
    public static String getJsonValue(String json, String key) {
        String result = null;
        if (!TextUtils.isEmpty(json)) {
            if (!json.contains(key)) {
                result = "";
            } else {
                try {
                    JSONObject jb = new JSONObject(json);
                    result = jb.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns null if Gson fails.
     */
    public static String mapToJson(Map<?, ?> map) {
        Gson gson = new Gson();
        try {
            return gson.toJson(map);
        } catch (Exception e) {

        }
        return null;
    }

    public static HashMap<String, Object> jsonToMap(String json) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic map type for Gson. JSON numbers land
        // in the Object values as Double.
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap<String, Object> map = null;
        try {
            map = gson.fromJson(json, type);
        } catch (Exception e) {

        }
        return map;
    }

    /**
     * Parse errors are not caught here and reach the caller.
     */
    public static List<?> jsonToList(String json, Type type) {
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * 存入float到ky中
     * 
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean putFloat(Context ctx, String key, float value) {
        // The float goes to the store as text, and getFloat parses it back.
        long tb = FileInfoStore.getInstance().saveFile(ctx, key, ConvertUtil.toStr((Object) value));
        return tb > 0;
    }

    /**
     * 存入int到ky中
     * 
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean putInt(Context ctx, String key, int value) {
        return FileInfoStore.getInstance().saveFile(ctx, key, ConvertUtil.toStr((Object) value)) > 0;
    }

    /**
     * 存入long到ky中
     * 
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean putLong(Context ctx, String key, long value) {
        return FileInfoStore.getInstance().saveFile(ctx, key, ConvertUtil.toStr((Object) value)) > 0;
    }

    /**
     * 利用Base64将对象转化为字符串再进行保存
     * 
     * @param ctx
     * @param key
     * @param object
     */
    public static boolean putObject(Context ctx, String key, Object object) {
        // The object and everything it references must be Serializable, or writeObject throws an
        // IOException and the method returns false.
        boolean suess = false;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // DEFAULT flags are used in both directions, so readObject decodes with the same
            // settings that encode here.
            byte[] temp = Base64.encode(baos.toByteArray(), Base64.DEFAULT);
            String s = new String(temp);
            // The return value of putString is not checked, so true here means only that
            // serialization succeeded.
            putString(ctx, key, s);
            oos.close();
            suess = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return suess;
    }

    /**
     * 存入String到ky中
     * 
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public synchronized static boolean putString(Context ctx, String key, String value) {
        // Synchronized on the class. The other put methods call saveFile directly, outside this
        // lock.
        long tb = FileInfoStore.getInstance().saveFile(ctx, key, value);
        return tb > 0;
    }

    /**
     * 存入boolean到ky中
     * 
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean putBoolean(Context ctx, String key, boolean value) {
        String result = null;
        if (value) {
            // "1" and "0" match getBoolean, which treats a parsed value above 0 as true.
            result = "1";
        } else {
            result = "0";
        }
        return FileInfoStore.getInstance().saveFile(ctx, key, result) > 0;
    }

    /**
     * 从ky中获取float数据
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static float getFloat(Context ctx, String key, float defValue) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        float value = 0;
        // An empty or missing value is replaced by the default's text and then parsed like stored
        // text. For example, a default of 1.5f becomes "1.5" and parses back to 1.5.
        if (TextUtils.isEmpty(b)) {
            b = ConvertUtil.toStr((Object) defValue);
        }
        value = ConvertUtil.toFloat((Object) b);
        return value;
    }

    /**
     * 从ky中获取int数据
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static int getInt(Context ctx, String key, int defValue) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        int value = 0;
        // Same fallback as getFloat, using the int default.
        if (TextUtils.isEmpty(b)) {
            b = ConvertUtil.toStr((Object) defValue);
        }
        value = ConvertUtil.toInt(b);
        return value;
    }

    /**
     * 从ky中获取long数据
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static long getLong(Context ctx, String key, long defValue) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        long value = 0;
        // Same fallback as getFloat, using the long default.
        if (TextUtils.isEmpty(b)) {
            b = ConvertUtil.toStr((Object) defValue);
        }
        value = ConvertUtil.toLong((Object) b);
        return value;
    }

    public static String getString(Context ctx, String key) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        // Passes the raw content through ConvertUtil.toSafeStr.
        return ConvertUtil.toSafeStr(b);
    }

    /**
     * 从ky中获取String数据
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static String getStringOrDefault(Context ctx, String key, String defStr) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        String value = defStr;
        // A stored empty string counts as absent and yields defStr, which may be null, as
        // readObject passes.
        if (!TextUtils.isEmpty(b)) {
            value = b;
        }
        return value;
    }

    /**
     * 从ky中获取Boolean数据
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        boolean value = false;
        String result = null;
        if (TextUtils.isEmpty(b)) {
            if (defValue) {
                result = "1";
            } else {
                result = "0";
            }
        } else {
            result = b;
        }
        // Any stored text whose parsed value is above 0 counts as true. "1" or "2" gives true, and
        // "0" gives false.
        if (ConvertUtil.toInt(result) > 0) {
            value = true;
        }
        return value;
    }

    /**
     * 从ky中获取int数据,以String类型传递
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static int getIntValue(Context ctx, String key) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        int value = -1;
        // Gives -1 when parseInt cannot use the stored text, for example when the key is missing.
        value = ConvertUtil.parseInt(b, -1);
        return value;
    }

    /**
     * 从ky中获取long数据,以String类型传递
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static long getLongValue(Context ctx, String key) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        // No default is offered; the result is whatever ConvertUtil.toLong makes of the possibly
        // null text.
        return ConvertUtil.toLong((Object) b);
    }

    /**
     * 从ky中获取float数据,以String类型传递
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static float getFloatValue(Context ctx, String key) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        // No default is offered; the result depends on ConvertUtil.toFloat's handling of missing
        // text.
        return ConvertUtil.toFloat((Object) b);
    }

    /**
     * 从ky中获取Boolean数据,以String类型传递
     * 
     * @param ctx
     * @param key
     * @return
     */
    public static boolean getBooleanValue(Context ctx, String key) {
        String b = FileInfoStore.getInstance().readFileContent(key);
        boolean value = false;
        // True only when the stored text parses to a value above 0.
        if (ConvertUtil.toInt(b) > 0) {
            value = true;
        }
        return value;
    }
}

/*
 * Keeps per-app item states in the local database and a grant configuration JSON string in
 * preferences, and fetches red-dot and grant data from the server synchronously. Saving item
 * states, or saving a non-empty grant config, records a timestamp under a per-user preference key.
 * isRefreshDue compares that timestamp against a four-hour window. getGrantTip reads the stored
 * grant JSON back through parseGrantConfig, maps an app name to a number and then to an item id,
 * and returns the tip only when that id is in the no-grant list. Most methods catch and print
 * exceptions and return null, empty or default values instead.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.entity.AppItemState;
import com.ralnodor.hdketang.util.ApiClient;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.PreferencesUtils;
import com.valrivel.common.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AppStateRepository {
    /**
     * Preference key under which saveGrantConfig stores the raw grant JSON and getGrantConfig
     * reads it back.
     */
    private String permissionKey = "quanXianKey";

    /**
     * Holds the parsed grant body: the name map is searched by value to find a key, that key is
     * looked up in the number map, and the result is checked against the no-grant list.
     */
    class GrantConfig implements Serializable {
        private HashMap appIdNumberMap;
        private HashMap appIdNameMap;
        private List appNumbersNoGrant;
        private String tip;

        public HashMap getAppIdNumberMap() {
            return appIdNumberMap;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }

        public void setAppIdNumberMap(HashMap appIdNumberMap) {
            this.appIdNumberMap = appIdNumberMap;
        }

        public void setAppNumbersNoGrant(List appNumbersNoGrant) {
            this.appNumbersNoGrant = appNumbersNoGrant;
        }

        public HashMap getAppIdNameMap() {
            return appIdNameMap;
        }

        public void setAppIdNameMap(HashMap appIdNameMap) {
            this.appIdNameMap = appIdNameMap;
        }

        public List getAppNumbersNoGrant() {
            return appNumbersNoGrant;
        }

        public String getTip() {
            return tip;
        }
    }


    /**
     * Returns the first key whose value equals the given value, or "" when none matches; with
     * several equal values, the one returned depends on HashMap iteration order.
     */
    private String getKeyByValue(String value, GrantConfig grantConfig) {
        for (Map.Entry entry : (Set<Map.Entry>) grantConfig.getAppIdNameMap().entrySet()) {
            if (entry.getValue().equals(value)) {
                return StringUtil.getNotNullStr(entry.getKey());
            }
        }
        return "";
    }


    /**
     * On a parse failure the stack trace is printed and the empty map created here is returned.
     */
    private HashMap parseStringMap(String json) {
        HashMap<String,String> ret = new HashMap();
        try {
            ret = GsonUtil.fromJson(json, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * On a parse failure the stack trace is printed and the empty list created here is returned.
     */
    private List parseStringList(String json) {
        List<String> ret = new ArrayList<>();
        try {
            ret = GsonUtil.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Appends the current user's id so each user keeps an own timestamp; if the user lookup
     * throws, the bare "lastTime" key is used.
     */
    private String getLastTimeKey(Context context) {
        String lastTimeKey = "lastTime";
        try {
            lastTimeKey += UserDbUtil.getCurrentUser(context).getUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastTimeKey;
    }

    /**
     * Returns null only if reading the preference throws; a missing or malformed value still
     * yields a GrantConfig, with its fields left null by parseGrantConfig.
     */
    private GrantConfig getGrantConfig(Context context) {
        GrantConfig ret = null;
        try {
            String permissionValue = PreferencesUtils.getString(context, permissionKey);
            ret = parseGrantConfig(context, permissionValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the row whose type column equals type, or null when the query throws.
     */
    public AppItemState getAppItemState(int type) {
        AppItemState ret = null;
        try {
            QueryBuilder queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(AppItemState.class);
            queryBuilder.where().eq("type", type);
            ret = AppDatabase.getInstance(UxinApplication.getContext()).queryObject(AppItemState.class, queryBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getGrantTip(Context context, String appName) {
        String ret = "";
        try {
            GrantConfig grantConfig = getGrantConfig(context);
            // Example: name map {"7":"Math"}, number map {"7":"A1"}, list ["A1"]; getGrantTip(ctx,
            // "Math") finds key "7", then item id "A1", which is listed, so the tip is returned.
            // Null fields from a failed parse throw here, are caught, and "" is returned.
            if (grantConfig != null && grantConfig.getAppNumbersNoGrant().size() > 0) {
                String appNumber = getKeyByValue(appName, grantConfig);
                // An unmatched name gives appNumber "", and a missing map entry becomes "" through
                // getNotNullStr, so the length check below rejects it.
                String itemId = StringUtil.getNotNullStr(grantConfig.getAppIdNumberMap().get(appNumber));
                if (itemId.length() > 0 && grantConfig.getAppNumbersNoGrant().contains(itemId)) {
                    ret = grantConfig.getTip();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Rows are only updated, never created; a type with no row is silently ignored.
     */
    public void updateAppItemCode(int type, int code) {
        try {
            AppItemState appItemState = getAppItemState(type);
            if (appItemState != null) {
                appItemState.setCode(code);
                AppDatabase.getInstance(UxinApplication.getContext()).update(AppItemState.class, appItemState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveAppItemStates(List<AppItemState> itemStates) {
        try {
            // The table is emptied first so the given list fully replaces the previous states;
            // each id is set to its type, so ids and types stay aligned.
            AppDatabase.getInstance(UxinApplication.getContext()).sqlExecSQL("delete from appItemState");
            List<AppItemState> appItemStates = new ArrayList<>();
            for (AppItemState appItemState : itemStates) {
                appItemState.setId(appItemState.getType());
                appItemStates.add(appItemState);
            }
            AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(AppItemState.class, appItemStates);
            // Runs only if the insert did not throw, so a failed save keeps the old timestamp.
            saveLastTime(UxinApplication.getContext(), System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isRefreshDue(Context context) {
        boolean ret = true;
        String lastTimeKey = getLastTimeKey(context);
        try {
            // The window is 3600 * 1000 * 4 = 14,400,000 ms. Example: a save three hours ago
            // (10,800,000 ms) returns false. If reading the preference throws, the default true is
            // kept.
            long lastTime = PreferencesUtils.getLong(context, lastTimeKey);
            // refresh at most once every four hours
            if (System.currentTimeMillis() - lastTime < 3600 * 1000 * 4) {
                ret = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Returns true even when the write throws.
     */
    public boolean saveLastTime(Context context, long time) {
        String lastTimeKey = getLastTimeKey(context);
        try {
            PreferencesUtils.putLong(context, lastTimeKey, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * The value of "body" is reparsed as JSON text, and each of its four fields is a JSON string
     * parsed separately. Because the setters run only after every read succeeds, any missing field
     * or a null or malformed input leaves all fields null.
     */
    public GrantConfig parseGrantConfig(Context context, String result) {
        GrantConfig grantConfig = new GrantConfig();
        try {
            JSONObject rootObj = new JSONObject(result);
            JSONObject bodyObj = new JSONObject(rootObj.getString("body"));
            String tip = bodyObj.getString("tip");
            HashMap<String, String> appIdNumberMap = parseStringMap(bodyObj.getString("appIdNumberMap"));
            HashMap<String, String> appIdNameMap = parseStringMap(bodyObj.getString("appIdNameMap"));
            List appNumbersNoGrant = parseStringList(bodyObj.getString("appNumbersNoGrant"));
            grantConfig.setAppIdNameMap(appIdNameMap);
            grantConfig.setAppIdNumberMap(appIdNumberMap);
            grantConfig.setAppNumbersNoGrant(appNumbersNoGrant);
            grantConfig.setTip(tip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grantConfig;
    }


    /**
     * Sends user name, grade id and subjects; returns the raw response, or "" if any step throws.
     */
    public String fetchRedDot(Context context) {
        String ret = "";
        try {
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("user_name", UserDbUtil.getCurrentUser(context).getRegisterName());
            urlParams.put("grade_id", new GroupDao().getSingleGradeId(context));
            urlParams.put("subject_ids", UserDbUtil.getCurrentUser(context).getSubject());
            BaseApi api = new BaseApi();
            ret = ApiClient.requestSync(context, api.getUrl(R.string.url_homework_getRedDot), urlParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * VolleyError is printed and rethrown to the caller rather than swallowed; other runtime
     * exceptions, such as a failed user lookup, are not caught here either.
     */
    public String fetchPdGrant(Context context) throws VolleyError {
        try {
            Map<String, String> urlParams = new HashMap<String, String>();
            urlParams.put("user_name", UserDbUtil.getCurrentUser(context).getRegisterName());
            BaseApi api = new BaseApi();
            return ApiClient.requestSync(context, api.getUrl(R.string.url_homework_pdGrant), urlParams);
        } catch (VolleyError e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void saveGrantConfig(Context context, String grantConfig) {
        try {
            // An empty string is ignored, keeping any previously stored config and timestamp; a
            // null string throws and is caught.
            if (grantConfig.length() > 0) {
                PreferencesUtils.putString(context, permissionKey, grantConfig);
                saveLastTime(context, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

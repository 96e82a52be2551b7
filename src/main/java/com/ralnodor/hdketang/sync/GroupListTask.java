/*
 * Stores the groups listed in the task's JSON params through GroupDao. The work is done in load,
 * after the base load has run. save adds nothing beyond the base save and always reports success.
 */
package com.ralnodor.hdketang.sync;

import android.content.Context;

import com.android.volley.VolleyError;
import com.ralnodor.hdketang.database.GroupDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListTask extends BaseTask {

    public GroupListTask(Context context, JSONObject params) {
        super(context, params);
    }

    /**
     * Reads the array held as a string under "value", and each entry must have group_id and
     * group_name or getString throws. The returned value is the result of the last saveGroup call
     * only, and an empty array returns false.
     */
    private boolean saveGroups(Context context, JSONObject object) throws JSONException {
        boolean suc = false;
        JSONObject jsonObject = object;
        JSONArray list = new JSONArray(jsonObject.getString("value"));
        if (list.length() > 0) {
            suc = false;
            for (int i = 0; i < list.length(); i++) {
                jsonObject = list.getJSONObject(i);
                String id = jsonObject.getString("group_id");
                String name = jsonObject.getString("group_name");
                if (id != null) {
                    suc = new GroupDao().saveGroup(context, id, name);
                }
            }
        }
        return suc;
    }

    @Override
    public boolean load() throws VolleyError, JSONException {
        super.load();
        return saveGroups(context, params);
    }

    @Override
    public boolean save() {
        super.save();
        return true;
    }
}

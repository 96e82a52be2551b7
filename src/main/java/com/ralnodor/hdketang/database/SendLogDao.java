/*
 * Reads and writes sent-message log rows (SnSendmessagelog) per school through AppDatabase, mixing
 * ORM inserts and query builders with raw SQL strings. Raw statements embed school ids between
 * single quotes after escapeSql doubles any quotes in them. An empty school id means all logs in
 * deleteLogsBySchool, and in getLatestLog it means logs whose school exists in snSchool. The title
 * getters build on getLatestLog.
 */
package com.ralnodor.hdketang.database;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.j256.ormlite.stmt.QueryBuilder;
import com.ralnodor.hdketang.entity.Group;
import com.ralnodor.hdketang.entity.SnSchool;
import com.ralnodor.hdketang.entity.SnSendmessagelog;
import com.ralnodor.hdketang.util.DateUtil2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendLogDao {

    /**
     * Returns how many logs were inserted, but 0 as soon as one insert reports 0, even if earlier
     * rows were already written; on an exception it returns the count reached so far.
     */
    public int insertLogs(Context context, Group<SnSendmessagelog> logs) {
        int ret = 0;
        try {
            for (SnSendmessagelog l : logs) {
                //写入数据库
                if (AppDatabase.getInstance(context).insert(SnSendmessagelog.class, l) == 0) {
                    return 0;
                }
                ret++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void clearAllLogs(Context context) {
        // The empty id selects the unfiltered delete in deleteLogsBySchool.
        deleteLogsBySchool(context, "");
    }

    public void deleteLogsBySchool(Context context, String sSchoolId) {

        String sql;
        // A null sSchoolId throws NullPointerException here; only the exact empty string means all
        // schools.
        if (!sSchoolId.equals("")) {
            sql = "delete from snSendmessagelog  where schoolId='" + escapeSql(sSchoolId) + "'";
        } else {
            sql = "delete from snSendmessagelog ";
        }

        AppDatabase.getInstance(context).sqlExecSQL(sql);
    }

    public long countUnread(Context context) {
        long iCount = 0;
        try {

            // Only logs whose schoolId also appears in snSchool are counted, so logs of schools
            // not stored there are ignored.
            List listMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) as count from snSendmessagelog where  isRead=0 and schoolId in(select schoolId from snSchool)");

            String sCount = "0";
            if (listMaps != null && listMaps.size() > 0) {
                ArrayMap map = (ArrayMap) listMaps.get(0);
                // The single row maps the alias count to its value, read as a String; with no row
                // the count stays 0.
                sCount = (String) map.get("count");
            }

            iCount = DateUtil2.toLong(sCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iCount;
    }

    public void markReadBySchool(Context context, String schoolId) {

        AppDatabase.getInstance(context).sqlExecSQL("update snSendmessagelog set isRead=1 where schoolId='" + escapeSql(schoolId) + "'");

    }

    public int countUnreadBySchool(Context context, String sSchoolId) {
        int iCount = 0;
        try {

            // Unlike countUnread this does not check snSchool membership.
            List listMaps = AppDatabase.getInstance(context).sqlQueryObjectList("select count(*) as count from snSendmessagelog where schoolId='" + escapeSql(sSchoolId) + "' and isRead=0");

            String sCount = "0";
            if (listMaps != null && listMaps.size() > 0) {
                ArrayMap map = (ArrayMap) listMaps.get(0);
                sCount = (String) map.get("count");
            }

            iCount = DateUtil2.toInt(sCount);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return iCount;
    }

    public List listAllLogs(Context context) {
        List logs = null;
        try {

            QueryBuilder qbSnSendmessagelog = AppDatabase.getInstance(context).getQueryBuilder(SnSendmessagelog.class);
            // false orders by id descending, so the newest inserted log comes first; null is
            // returned if the query throws.
            qbSnSendmessagelog.orderBy("id", false);

            logs = AppDatabase.getInstance(context).queryList(SnSendmessagelog.class, qbSnSendmessagelog);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Returns the title of the latest log across known schools, prefixed with the school name and
     * a full-width colon, e.g. Sunrise：Exam notice, or the bare title when no school row matches.
     * The result is an empty string when there is no log, the content array is empty, the first
     * entry has no title, or parsing throws, including a first entry without schoolId.
     */
    public String getLatestTitleWithSchool(Context context) {
        try {
            SnSendmessagelog log = getLatestLog(context, "");
            if (log != null) {
                JSONArray jsonArray = new JSONArray(log.getContent());
                if (jsonArray.length() > 0) {
                    //取第一个
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    QueryBuilder qbSnSchool = AppDatabase.getInstance(context).getQueryBuilder(SnSchool.class);
                    qbSnSchool.where().eq("schoolId", jsonObject.getString("schoolId"));

                    SnSchool school = AppDatabase.getInstance(context).queryObject(SnSchool.class, qbSnSchool);

                    // Without braces, the nested if/else belongs to the has("title") check; a
                    // missing title falls through to the empty-string return.
                    if (jsonObject.has("title"))
                        if (school == null)
                            return jsonObject.optString("title");
                        else
                            return school.getSchoolName() + "："
                                    + jsonObject.optString("title");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same as the previous method for one school, without the school-name prefix; an empty
     * schoolId searches all known schools.
     */
    public String getLatestTitle(Context context, String schoolId) {
        String sTitle = "";
        try {
            SnSendmessagelog log = getLatestLog(context, schoolId);
            if (log != null) {
                JSONArray jsonArray = new JSONArray(log.getContent());
                if (jsonArray.length() > 0) {
                    //取第一个
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    if (jsonObject.has("title"))
                        sTitle = jsonObject.optString("title");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sTitle;
    }

    public SnSendmessagelog getLatestLog(Context context, String schoolId) {
        List logs = null;
        try {

            if (!schoolId.equals("")) {
                // limit 1 with createTime descending yields just the latest log; a query exception
                // leaves logs null and the method returns null.
                logs = AppDatabase.getInstance(context).sqlQueryObjectList("select * from snSendmessagelog where  schoolId='" + escapeSql(schoolId) + "' order by createTime desc limit 1", SnSendmessagelog.class);
            } else {
                logs = AppDatabase
                        .getInstance(context)
                        .sqlQueryObjectList(
                                "select * from snSendmessagelog where  schoolId in(select schoolId from snSchool)  order by createTime desc limit 1",
                                SnSendmessagelog.class);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        SnSendmessagelog log = logs != null && logs.size() > 0 ? (SnSendmessagelog) logs.get(0) : null;

        return log;

    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubling single quotes keeps them literal inside the quoted SQL values, e.g. O'Hara
        // becomes O''Hara.
        return value == null ? null : value.replace("'", "''");
    }

}

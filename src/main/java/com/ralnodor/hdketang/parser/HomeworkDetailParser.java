/*
 * Splits the "hw_msgs" array of a homework-detail response into comments and likes by each
 * element's numeric "type": 2 or 3 go through ThemeCommentParser3, 1 through ThemeLikeParser, and
 * any other type is dropped. Without "hw_msgs" the method returns null rather than an empty
 * detail.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.HomeWorkDetail;
import com.ralnodor.hdketang.entity.ThemeComment;
import com.ralnodor.hdketang.entity.ThemeLike;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkDetailParser implements Parser {

    @Override
    public Object parse(String object) throws DataParseError {
        return parseHomeworkDetail(object);
    }

    public HomeWorkDetail parseHomeworkDetail(String jsonString) throws DataParseError {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            HomeWorkDetail homeWorkDetail = null;
            // The HomeWorkDetail is created only inside this branch, so a null result signals a
            // response with no message array.
            if (jsonObject.has("hw_msgs")) {
                homeWorkDetail = new HomeWorkDetail();
                JSONArray jsonArray = jsonObject.getJSONArray("hw_msgs");
                ThemeCommentParser3 commentParser = new ThemeCommentParser3();
                ThemeLikeParser likeParser = new ThemeLikeParser();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // getInt throws when an element lacks "type", which fails the whole parse
                    // rather than skipping that element.
                    int  type = object.getInt("type");
                    if ((type == 2 || type == 3)) {
                        ThemeComment comment = commentParser.parseThemeComment(object.toString());
                        // Entries are appended in array order; commentList and likeList are used
                        // directly after construction, so HomeWorkDetail has to create them
                        // itself.
                        homeWorkDetail.commentList.add(comment);
                    } else if (type == 1) {
                        ThemeLike like = likeParser.parseThemeLike(object.toString());
                        homeWorkDetail.likeList.add(like);
                    }
                }
            }

            return homeWorkDetail;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DataParseError(e);
        }
    }
}

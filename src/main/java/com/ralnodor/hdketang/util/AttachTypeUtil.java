/*
 * Classifies a TopicAttach by its filetype string with three separate checks. Each check returns
 * false when filetype is null, and each requires attach itself to be non-null. The image check
 * compares dotted extensions plus the word "thumb". The document and audio checks compare bare
 * extensions without a dot, so a type may pass one check and fail another.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.TopicAttach;

/**
 * <p>类描述：附件文件类型工具类（判断文件类型）</p>
 */
public class AttachTypeUtil {

    /**
     * 判断附件是否为图片
     *
     * @param attach
     * @return true: 图片
     */
    public static boolean isImageAttach(TopicAttach attach) {
        boolean flag = false;
        if (attach.filetype != null) {
            String lowerCaseType = attach.filetype.toLowerCase();
            // "thumb" is compared against the original string, so "Thumb" fails, while ".JPG"
            // passes after lowercasing.
            flag = attach.filetype.equals("thumb") || lowerCaseType.equals(".jpg")
                    || lowerCaseType.equals(".png") || lowerCaseType.equals(".gif");
        }
        return flag;
    }

    /**
     * 判断附件类型是否在支持列表中（文档、图片、音视频等）
     *
     * @param attach
     * @return true: 在支持列表中
     */
    public static boolean isDocumentAttach(TopicAttach attach) {
        boolean flag = false;
        if (attach.filetype != null) {
            String lowerCaseType = attach.filetype.toLowerCase();
            // Lowercasing makes the match case-insensitive: "PDF" becomes "pdf" and passes, but
            // ".pdf" with a dot does not.
            flag = lowerCaseType.equals("ppt")
                    || lowerCaseType.equals("pptx")
                    || lowerCaseType.equals("doc")
                    || lowerCaseType.equals("docx")
                    || lowerCaseType.equals("xls")
                    || lowerCaseType.equals("xlsx")
                    || lowerCaseType.equals("txt")
                    || lowerCaseType.equals("pdf")
                    || lowerCaseType.equals("jpg")
                    || lowerCaseType.equals("jpeg")
                    || lowerCaseType.equals("html")
                    || lowerCaseType.equals("png")
                    || lowerCaseType.equals("mp3")
                    || lowerCaseType.equals("mp4");
        }
        return flag;
    }

    /**
     * 判断附件是否为音频
     *
     * @param attach
     * @return true: 音频
     */
    public static boolean isAudioAttach(TopicAttach attach) {
        boolean flag = false;
        if (attach.filetype != null) {
            // equalsIgnoreCase gives the same effect as lowercasing; "MP3" counts here and also
            // passes isDocumentAttach.
            flag = attach.filetype.equalsIgnoreCase("amr") ||
                    attach.filetype.equalsIgnoreCase("mp3") ||
                    attach.filetype.equalsIgnoreCase("aac");
        }
        return flag;
    }

}

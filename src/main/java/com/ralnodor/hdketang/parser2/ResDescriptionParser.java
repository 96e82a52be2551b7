package com.ralnodor.hdketang.parser2;

import com.ralnodor.hdketang.entity.ResDescription;
import com.ralnodor.hdketang.util.Logger;
import com.valrivel.common.exception.DataParseError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 资源描述 XML 解析（从流读取），解析规则同 parser.ResDescriptionParser
 */
public class ResDescriptionParser extends com.ralnodor.hdketang.parser.ResDescriptionParser {

    /**
     * Reads the whole stream as UTF-8 and parses it. Null when it cannot be read or parsed.
     */
    public ResDescription parse(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return parseResDescription(out.toString("UTF-8"));
        } catch (IOException e) {
            Logger.logError("ResDescription read failed: " + e);
        } catch (DataParseError e) {
            Logger.logError("ResDescription parse failed: " + e);
        }
        return null;
    }
}

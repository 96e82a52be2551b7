/*
 * Reads a version record from a flat JSON object into a UxinVersion. All four keys are required: a
 * missing one, or a non-integer version_id, makes the org.json getter throw. The error is printed
 * and wrapped in DataParseError, so no partly filled object is ever returned.
 */
package com.ralnodor.hdketang.parser;

import com.ralnodor.hdketang.entity.UxinVersion;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

public class UxinVersionParser implements Parser {
	@Override
	public Object parse(String response) throws DataParseError {
		return parseVersion(response);
	}

	public UxinVersion parseVersion(String response) throws DataParseError {
		try {
			JSONObject obj = new JSONObject(response);

			UxinVersion version = new UxinVersion();
			version.setVersion_id(obj.getInt("version_id"));
			version.setVersion_no(obj.getString("version_no"));
			version.setRelease_url(obj.getString("release_url"));
			version.setDownload_url(obj.getString("download_url"));

			return version;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataParseError(e);
		}
	}
}

/*
 * Turns the flat "msg_tpl_type" array into a two-level tree of TemplateGroup. Top-level groups are
 * those whose pid parses to 0 and whose user_type is not "0". Each of them receives, in
 * child_group, the groups whose pid equals its id. Everything else is removed from the returned
 * list. Parent matching compares pid and id as integers through StringUtil.parseInt.
 */
package com.ralnodor.hdketang.parser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnodor.hdketang.entity.TemplateGroup;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.utils.GsonUtil;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TemplateGroupParser implements Parser{

	@Override
	public Object parse(String response) throws DataParseError {
		return parseGroups(response);
	}

	/**
	 * 解析模板组
	 */
	public List<TemplateGroup> parseGroups(String response)throws DataParseError
	{
		List<TemplateGroup> list = null;
		try {
			JsonObject obj = new JsonParser().parse(response).getAsJsonObject();
			if (obj.has("msg_tpl_type"))
			{
				list = GsonUtil.fromJson(obj.get("msg_tpl_type"), new TypeToken<List<TemplateGroup>>() {});
				// A copy of all entries that is scanned for children. Removing matches from it
				// attaches each child to at most one parent, and it makes later scans shorter.
				List<TemplateGroup> srcList = new ArrayList<TemplateGroup>(list);
				
				Iterator<TemplateGroup> iterator = list.iterator();
				
				while (iterator.hasNext()) 
				{
					TemplateGroup item = iterator.next();
					// Keeps only root groups whose user_type is not "0". For example, entries {id
					// 1, pid 0, user_type 1}, {id 2, pid 1} and {id 3, pid 0, user_type 0} return
					// group 1 with child 2. Group 3 is dropped, and so is the top-level copy of 2.
					if (StringUtil.parseInt(item.pid) == 0 && !"0".equals(item.user_type))
					{
						Iterator<TemplateGroup> srcIterator = srcList.iterator();
						item.child_group = new ArrayList<TemplateGroup>();
						while (srcIterator.hasNext()) 
						{
							TemplateGroup sub = srcIterator.next();
							// Root entries are removed from the copy during its first scan, so
							// they can never be listed as children.
							if (StringUtil.parseInt(sub.pid) == 0)
							{
								srcIterator.remove();
								continue;
							}
							
							if (StringUtil.parseInt(sub.pid) != 0 )
							{
								if (StringUtil.parseInt(sub.pid) == StringUtil.parseInt(item.id))
								{
									item.child_group.add(sub);
									srcIterator.remove();
								}
							}
						}
					}
					else
					{
						iterator.remove();
					}
				}
			}
		}
		catch (Exception e) {
			throw new DataParseError(e);
		}
		return list;
	}

	
}

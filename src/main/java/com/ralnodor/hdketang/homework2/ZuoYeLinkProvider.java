/*
 * Supplies the fixed list of homework entry links. Each link gets an icon, a tip string from
 * resources, an empty title and time, and a message type. One instance is created eagerly and
 * shared through getInstance, but each getZuoYeLinks call builds a new list.
 */
package com.ralnodor.hdketang.homework2;

import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.ZuoYeLink;

import java.util.ArrayList;
import java.util.List;

public class ZuoYeLinkProvider {

	private static ZuoYeLinkProvider me = new ZuoYeLinkProvider();

	public static ZuoYeLinkProvider getInstance() {
		return me;
	}

	public List<ZuoYeLink> getZuoYeLinks() {
		List<ZuoYeLink> linkList = new ArrayList<ZuoYeLink>();
		// If a resource lookup throws, the catch returns only the links added before that point,
		// so the list can hold fewer than four.
		try {
			ZuoYeLink link = new ZuoYeLink();
			link.setLeftPicResId(R.drawable.s_work_wszy);
			link.setTitle("");
			link.setTitletip(UxinApplication.getContext().getResources().getString(R.string.wangshangzuoye_tip));
			link.setTime("");
			// Message types are set as given; each link keeps the drawable and tip string set
			// alongside it.
			link.setMessageType(18);
			linkList.add(link);

			link = new ZuoYeLink();
			link.setLeftPicResId(R.drawable.s_work_lxzy);
			link.setTitle("");
			link.setTitletip(UxinApplication.getContext().getResources().getString(R.string.lixianzuoye_tip));
			link.setTime("");
			link.setMessageType(9);
			linkList.add(link);

			link = new ZuoYeLink();
			link.setLeftPicResId(R.drawable.s_work_dx);
			link.setTitle("");
			link.setTitletip(UxinApplication.getContext().getResources().getString(R.string.daoxue_tip));
			link.setTime("");
			link.setMessageType(4129);
			linkList.add(link);

			link = new ZuoYeLink();
			link.setLeftPicResId(R.drawable.s_work_tj);
			link.setTitle("");
			link.setTitletip(UxinApplication.getContext().getResources().getString(R.string.tuijian_tip));
			link.setTime("");
			link.setMessageType(11);
			linkList.add(link);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkList;
	}

}

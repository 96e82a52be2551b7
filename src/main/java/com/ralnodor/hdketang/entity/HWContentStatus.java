/*
 * Holds the per-message homework status entries that HWContent uses to work out who has not
 * submitted. hasContent is false when hw_msgs is null or empty.
 */
package com.ralnodor.hdketang.entity;

import com.ralnodor.hdketang.util.ListUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

public class HWContentStatus implements Serializable{

	public List<HwMsgsEntity> hw_msgs;

	public boolean hasContent()
	{
		if(hw_msgs!=null&&!hw_msgs.isEmpty())
		{
			return true ;
		}
		return false ;
	}
	 public static class HwMsgsEntity  implements Serializable {
		public String avg_time;
		public String hw_ids;
		public String is_marking;
		public int is_submit;
		public String message_id;
		public int read_num;
		public String reciver_ids;
		public String parent_ids;
		public String submitter_ids;
		 public static final String SPLIT_SYMBOL=",";
			private List<String> idsToList(String ids)
			{
				return  ListUtils.splitToList(ids);
			}
		/**
		 * Built from parent_ids, not submitter_ids, and duplicates collapse into one entry.
		 * getSubmitNum instead counts the entries that splitToList yields from submitter_ids.
		 */
		public HashSet<String>getSubmitList(){
			List<String> receiversList= idsToList(parent_ids);
			HashSet<String> list=new HashSet<>();
			list.addAll(receiversList);
			return list;
		}

		public int getSubmitNum(){
			return idsToList(submitter_ids).size();
		}


	}
}

package com.ralnodor.hdketang.constant;

import com.ralnodor.hdketang.UxinApplication;
import com.ralnodor.hdketang.entity.Domain;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.AppConfig;
import com.ralnodor.hdketang.util.Logger;
import com.ralnodor.hdketang.util.UserDbUtil;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.cache.DomainCache;

/**
 * API URL
 */
public class ApiUrls{

	/**
	 * Built once when the class loads, so every URL below stays fixed even if backupHost changes
	 * later. If no host resolves, the result is "null:80".
	 */
	static final public String baseUrl = String.valueOf(getBaseUrl()).matches("(?i)https://.*|.*://[^/]*:\\d+(/.*)?")
			? getBaseUrl().replaceAll("/$", "") : String.valueOf(getBaseUrl()).replaceFirst("^(.*?://[^/]*|[^/]*)", "$1:80").replaceAll("/$", "");
	//作业
	static final public String querySubmitUrl = baseUrl + "/homework/querySubmit";//查询学生作业接口
	/**
	 * Each endpoint is baseUrl plus a fixed path; baseUrl never ends in a slash, so each path
	 * supplies its own leading one.
	 */
	static final public String submitHomeworkUrl = baseUrl + "/homework/submitHomework";//提交作业接口
	static final public String updateHomeworkUrl = baseUrl + "/homework/updateHomework";//补交作业接口
	static final public String commentUrl = baseUrl + "/homework/comment";//评论接口
	static final public String deleteCommentUrl = baseUrl + "/homework/deleteComment";//删除评论接口
	static final public String redFlowerUrl = baseUrl + "/homework/redFlower";//加红花接口
	static final public String deleteRedFlowerUrl = baseUrl + "/homework/deleteRedFlower";//删除红花接口
	static final public String correctHomeworkUrl = baseUrl + "/homework/correctHomework";//批改作业接口
	static final public String correctOneHomeworkUrl = baseUrl + "/homework/correctOneHomework";//批改单道题接口
	static final public String replyUrl = baseUrl + "/homework/reply";//回复评论接口
	static final public String statisticalNumsUrl = baseUrl + "/message/getStatisticalNums";//查询班级作业接口
	static final public String sendRemindUrl = baseUrl + "/message/sendRemind";//提醒未交作业学生接口
	//消息
	static final public String unreadsUrl = baseUrl + "/message/getUnreads";//查询消息条数接口
	//家长
	static final public String studentInfoUrl = baseUrl + "/user/getStudentInfo";//获取家长绑定的学生信息
	static final public String replaceStudentInfoUrl = baseUrl + "/user/replaceStudentInfo";//家长切换绑定的学生
	static final public String cardInfoUrl = baseUrl + "/user/getCardInfo";//获取学生学生卡信息
	static final public String modifyFamilyNumUrl = baseUrl + "/registe/modifyFamilyNum";//修改家校通号码
	static final public String familyPqUrl = baseUrl + "/lbs/pqv1/setting/familypq";//分地推送开关
	static final public String queryFamilyNumUrl = baseUrl + "/registe/queryFamilyNum";//查询家长号码
	//教师
	static final public String statisticalInfosUrl = baseUrl + "/message/getStatisticalInfos";//查询班级统计信息
	//作业圈（HomeworkApi、ThemeApi、ThemeSubmitApi）
	static final public String URL_SUBMIT_THEME = submitHomeworkUrl;//提交作业
	static final public String URL_SUBMIT_THEME_WITH_PARENT = baseUrl + "/homework/submitHomeworkWithParent";//提交作业（带家长/孩子id）
	/**
	 * Same string as commentUrl, so both constants post to one endpoint.
	 */
	static final public String URL_ADD_COMMENT = commentUrl;//评论(type=2)、点赞(type=1)
	static final public String URL_COMMENT_DETAIL = baseUrl + "/homework/getCommentDetail";//评论详情
	static final public String URL_THEME_BY_TYPE = baseUrl + "/homework/getThemeByType";//按类型查询作业主题
	static final public String URL_MESSAGE_BY_TYPE = baseUrl + "/message/getMessageByType";//按类型查询消息
	static final public String URL_THEME_COUNT = baseUrl + "/homework/getThemeCount";//主题评论、点赞数
	static final public String URL_THEME_STATUS = baseUrl + "/homework/getThemeStatus";//主题状态
	/**
	 * Aliases such as this copy a field declared earlier; static fields initialise in source
	 * order, so an alias has to stay below the field it copies.
	 */
	static final public String URL_HOMEWORK_STATUS = statisticalNumsUrl;//作业提交、批改统计
	static final public String URL_REMIND_UNREAD = sendRemindUrl;//提醒未交作业学生
	static final public String URL_UNREAD_INFO = baseUrl + "/message/getUnreadInfos";//未读人员列表（分页）

	/**
	 * Returns the cached AppConfig.backupHost and looks it up only when StringUtil.getNotNullStr
	 * reports it as empty. A stored user's domain is preferred over DomainCache. The api_url found
	 * is written back, so later calls skip the lookup unless that api_url was itself empty.
	 */
	public static String getBaseUrl(){
		if(StringUtil.getNotNullStr(AppConfig.backupHost).equals("")){
			User user = UserDbUtil.getCurrentUser(UxinApplication.getContext());
			if(user == null){
				Domain domain = DomainCache.getInstance().getDomain(UxinApplication.getContext());
				if(domain != null){
					AppConfig.backupHost = domain.getApi_url();
				} else {
					// Nothing is assigned on this path, so the host is returned unchanged and the
					// next call tries the lookup again.
					Logger.logError("getApiUrl domain is null");
				}
			} else {
				// The user's domain is read with no null check, so a stored user must carry a
				// domain.
				AppConfig.backupHost = user.getDomain().getApi_url();
			}
		}
		return AppConfig.backupHost;
	}
}

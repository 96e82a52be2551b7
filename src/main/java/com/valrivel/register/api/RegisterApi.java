/*
 * Builds and sends the server calls for the registration flow. Each static method creates a
 * VcomApi for the URL that BaseApi.getUrl gives for a string resource. It adds form parameters and
 * hands a VCRequest, which pairs the caller's listeners with a parser, to
 * RequestManager.doRequest. Every method returns void, so results reach the caller only through
 * the listeners. The lookup methods take all their input as arguments. The submit and check
 * methods read earlier choices from the register caches (account, SN, school, subject, stage and
 * domain), so earlier screens must fill those caches before these calls are made.
 */
package com.valrivel.register.api;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.ralnodor.hdketang.R;
import com.ralnodor.hdketang.api.BaseApi;
import com.ralnodor.hdketang.parser.AreaListParser;
import com.ralnodor.hdketang.parser.CityListParser;
import com.ralnodor.hdketang.parser.CodeMessageParser;
import com.ralnodor.hdketang.parser.GradeInfoParser;
import com.ralnodor.hdketang.parser.SchoolListParser;
import com.ralnodor.hdketang.parser.StringParser;
import com.ralnodor.hdketang.entity.CodeMessage;
import com.ralnodor.hdketang.util.UrlBuilder;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.register.cache.AccountInfoCache;
import com.valrivel.register.cache.BusinessTypeCache;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.cache.RegionCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;
import com.valrivel.register.entity.School;

import java.util.List;

public class RegisterApi extends BaseApi {
	
	/**
	 * 选择区域
	 */
	public static void queryCities(Context context,String addrCode,Response.Listener<List<City>> listener,Response.ErrorListener errorListener){
		// Same endpoint and fid parameter as queryAreas. Only the parser differs, so here the
		// reply is read as a list of City.
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_queryArea));
		api.addParams("fid",addrCode);
		RequestManager.doRequest(new VCRequest<List<City>>(context, api, listener, errorListener, new CityListParser()), context);
	}
	
	/**
	 * Differs from queryCities only in using AreaListParser, so the caller picks the result type
	 * by choosing which method to call for a given fid.
	 */
	public static void queryAreas(Context context,String addrCode,Response.Listener<List<Area>> listener,Response.ErrorListener errorListener){
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_queryArea));
		api.addParams("fid",addrCode);
		RequestManager.doRequest(new VCRequest<List<Area>>(context, api, listener, errorListener, new AreaListParser()), context);
	}
	
	/**
	 * Schools are looked up by area and study stage together, and the reply is parsed into School
	 * entities.
	 */
	public static void querySchools(Context context,String addrCode,String stage,Response.Listener<List<School>> listener,Response.ErrorListener errorListener){
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_querySchool));
		api.addParams("area_id",addrCode);
		api.addParams("study_stage_code",stage);
		RequestManager.doRequest(new VCRequest<List<School>>(context, api, listener, errorListener, new SchoolListParser()), context);
	}
	
	/**
	 * Class data for one school comes back as GradeInfo entries through GradeInfoParser.
	 */
	public static void querySchoolClasses(Context context,String schoolId,Response.Listener<List<GradeInfo>> listener,Response.ErrorListener errorListener){
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_querySchoolClass));
		api.addParams("school_id",schoolId);
		RequestManager.doRequest(new VCRequest<List<GradeInfo>>(context, api, listener, errorListener, new GradeInfoParser()), context);
	}
	
	//sn->pat_card->短信验证码->*  ->发送到服务器
	public static void submitElectronicCardRegistration(Context context,SNInfo snInfo, 
			String schoolId,String gradeId,String classId,
			AcountInfo2 acountInfo,Response.Listener<String> listener,Response.ErrorListener errorListener){
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_registeForElectronicCard));
		// When there is no SN record, both keys are still sent as empty strings, so the server
		// gets the same set of fields either way.
		if(snInfo!=null){
			api.addParams("sn_code", snInfo.sn);
			api.addParams("pat_card", snInfo.card_id);
		}else{
			api.addParams("sn_code", "");
			api.addParams("pat_card", "");
		}
		// regType is the fixed student-card type from BusinessTypeCache, not the stored business
		// type.
		api.addParams("regType", BusinessTypeCache.getInstance().getStudentCardType(context));
		// The SMS code is not a parameter of this method. It comes from the account saved in
		// AccountInfoCache, so that cache must be filled first, or this dereference throws before
		// any request is made.
		api.addParams("smsVerifyCode", AccountInfoCache.getInstance().getAccountInfo(context).getValidationCode());
		api.addParams("student_mobile", acountInfo.getDianzixueshengzhengmobile());
		api.addParams("student_account", acountInfo.getEduCardUsername());
		api.addParams("student_name", acountInfo.getRealname());
		// Empty or null parent mobiles are sent as empty strings, so all three parent keys are
		// always present.
		api.addParams("parent1", !TextUtils.isEmpty(acountInfo.getParentmobile1()) ? acountInfo.getParentmobile1():"");
		api.addParams("parent2", !TextUtils.isEmpty(acountInfo.getParentmobile2()) ? acountInfo.getParentmobile2():"");
		api.addParams("parent3", !TextUtils.isEmpty(acountInfo.getParentmobile3()) ? acountInfo.getParentmobile3():"");
		api.addParams("school_id", schoolId);
		api.addParams("grade_id", gradeId);
		api.addParams("class_code", classId);
		RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, new StringParser()), context);
	}

	public static void submitTeacherRegistration(Context context,Response.Listener<String> listener, Response.ErrorListener errorListener){
		// Every value comes from the caches. A null saved account or school makes the later
		// dereferences throw before anything is sent.
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_teacherRegisteForEDUCard));
		City city=new RegionCache().getCity(context);
		Area area=new RegionCache().getArea(context);
		School school=SchoolCache.getInstance().getSchool(context);
		GradeInfo gradeInfo=SchoolCache.getInstance().getGrade(context);
		GradeInfo.ClassInfo classInfo= SchoolCache.getInstance().getClassInfo(context);
		String subjectJson=SubjectCache.getInstance().getSubjectJson(context);
		AcountInfo2 acountInfo=AccountInfoCache.getInstance().getAccountInfo(context);
		// Subject names become comma-separated four-digit codes. For example, ids 3 and 12 give
		// "0003,0012".
		api.addParams("subjects", SubjectCache.getInstance().subjectNamesToCodes(subjectJson));
		String stageStr=StageCache.getInstance().getStageJson(context);
		// Stage names become comma-separated codes from StuStage.getCodeByName, one per stored
		// name.
		api.addParams("study_stage", StageCache.getInstance().stageNamesToCodes(stageStr));
		api.addParams("mobile", acountInfo.getMobile());
		api.addParams("teacher_name", acountInfo.getRealname());
		api.addParams("school_id", school.schoolId);
		RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, new StringParser()), context);
	}
	
	/**
	 * 订购教育卡
	 */
	public static void orderEduCard(Context context,Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener){
		// The whole build is wrapped in a try block, so a null account or any other exception is
		// only printed. In that case no request is queued and neither listener is called.
		try {
			VcomApi api=new VcomApi(getUrl(R.string.url_registe_orderEDU));
			AcountInfo2 acountInfo = AccountInfoCache.getInstance().getAccountInfo(context);
			// forRole is "t" when isTeacher accepts the account's jiaoyuka value, and "s"
			// otherwise.
			if (acountInfo.isTeacher(acountInfo.getJiaoyuka())) {
				api.addParams("forRole", "t");
			} else {
				api.addParams("forRole", "s");
			}
			api.addParams("eduCardUsername", acountInfo.getEduCardUsername());
			api.addParams("username", acountInfo.getUsername());
			RequestManager.doRequest(new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser()), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 获取注册权限
	 */
	public static void fetchRegGrant(Context context,String regType,Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener){
		// regType is passed through unchanged, and the reply is parsed as a CodeMessage.
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_getRegGrant));
		api.addParams("regType", regType);
		RequestManager.doRequest(new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser()), context);
	}
	
	/**
	 * 验证教育卡账号
	 */
	public static void checkEduAccount(Context context,String smsVerifyCode,Response.Listener<String> listener, Response.ErrorListener errorListener){
		// Sends the stored edu card account and password, the area name from the saved Domain, and
		// the given SMS code. Both the account and the domain must already be cached, or the
		// dereferences throw.
		String url=getUrl(R.string.url_registe_registeCheckEDU);
		AcountInfo2 acountInfo=AccountInfoCache.getInstance().getAccountInfo(context);
		VcomApi api=new VcomApi(url);
		api.addParams("edu_code", acountInfo.getJiaoyuka());
		api.addParams("edu_pwd", acountInfo.getPasswrod());
		api.addParams("area", DomainCache.getInstance().getDomain(context).getAreaName());
		api.addParams("mobile", acountInfo.getMobile());
		api.addParams("sms_verify_code", smsVerifyCode);
		// Role decides the extra field. Teachers add real_name. Others add pat_card from the
		// cached SN only when one is saved, so a check without an SN leaves pat_card out.
		if(acountInfo.getRole().intValue()==AcountInfo2.RoleDefine.teacher){
			api.addParams("real_name", acountInfo.getRealname());
		}else{
			SNInfo snInfo=SnCache.getInstance().getSnInfo(context);
			if(snInfo!=null)
				api.addParams("pat_card", snInfo.getSn());
		}
		RequestManager.doRequest(new VCRequest<String>(context, api, listener, errorListener, new StringParser()), context);
	}
	
	public static void checkSn(Context context,String sn,Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener){
		// sn is sent unmodified as sn_code, and the reply is parsed as a CodeMessage.
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_checkSN));
		api.addParams("sn_code", sn);
		RequestManager.doRequest(new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser()), context);
	}
	
	
	public static void sendVerifyCode(Context context,String phone,Response.Listener<CodeMessage> listener, Response.ErrorListener errorListener){
		// The phone number is encrypted with the des_key string resource and encoded by UrlBuilder
		// before it is sent as mobile, so the raw number is not among the parameters.
		VcomApi api=new VcomApi(getUrl(R.string.url_registe_sendPhoneVerifyCode));
		api.addParams("mobile", UrlBuilder.encryptAndEncode(phone, context.getResources().getString(R.string.des_key)));
		RequestManager.doRequest(new VCRequest<CodeMessage>(context, api, listener, errorListener, new CodeMessageParser()), context);
	}
	
	
}

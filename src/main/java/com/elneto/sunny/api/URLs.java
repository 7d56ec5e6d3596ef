/*
 * Holds the client's server endpoints as string constants, each built once, when the class is
 * initialized, by joining a base prefix, a module segment and an action segment. The prefix comes
 * from System.getProperty, so none of these values is a compile-time constant. Other classes
 * therefore read them from this class at run time instead of having them inlined. The "sunny.api"
 * property must be set before this class is first touched, or every endpoint keeps the default
 * host. Most fields are final, but a few are plain static and callers can reassign them. Nothing
 * here sends requests; it only supplies address strings.
 */
package com.elneto.sunny.api;

public class URLs {

	private static final String URL_UNDERLINE = "_";
	/**
	 * Goes between a module and its action, so "album" + "/" + "get" gives "album/get", which is
	 * then appended to the prefix.
	 */
	private static final String URL_SPLITTER = "/";

	/**
	 * Scheme prefixes: HTTPS forms the default base below, while GET_NEARBY writes its scheme as a
	 * literal instead of using HTTP.
	 */
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";

	/**
	 * Host of the default URL_API_HOST; the system property "sunny.api" overrides the whole prefix.
	 */
	public static final String HOST = "l.sunnyapp.example";
	
	/**
	 * Every path constant below is appended to this prefix. Because it already ends with "/", path
	 * segments should not start with one. Read once at class load from the system property
	 * "sunny.api" (a base URL ending in "/"), which redirects every endpoint except GET_NEARBY.
	 */
	public static final String URL_API_HOST = System.getProperty("sunny.api", HTTPS + HOST + URL_SPLITTER);
	
	public final static String GET_ALBUMS = URL_API_HOST + "album" + URL_SPLITTER + "get";// 获取相册列表
	
	// 上传相册图片和注释
	public static final String EDIT_ALBUM_NEW = URL_API_HOST + "album" + URL_SPLITTER + "editMedia";
	
	// 获取相册详情
	public static final String GET_ALBUMS_DETAIL = URL_API_HOST + "album" + URL_SPLITTER + "getOne";
	
	public static final String GET_AREA = URL_API_HOST + "area" + URL_SPLITTER + "get";// 校区列表
	
	public static final String GET_BUREAU_CHAT_LIST = URL_API_HOST + "bureau" + URL_SPLITTER + "getChatList";// 获得聊天用户列表（班主任、老师、家长）
	
	/**
	 * Uses the same action name as GET_BUREAU_CHAT_LIST under the "class" module, so the two
	 * addresses differ only in their first segment.
	 */
	public static final String GET_CHATUSER_LIST = URL_API_HOST + "class" + URL_SPLITTER + "getChatUserList";// 获得聊天用户列表（班主任、老师、家长）
	public static final String GET_CLESSUSERS_BY_GROUPID = URL_API_HOST + "/class" + URL_SPLITTER + "getClassUserList";

	public static final String GET_Unread_Number=URL_API_HOST + "class" + URL_SPLITTER + "getClassUnReadNum";  //获取未读消息条数
		
	public static final String GET_WX_ORDERINFO=URL_API_HOST + "pay" + URL_SPLITTER + "wxCreateOrderNo"; //获取微信充值订单号
	// 宝宝
	public static final String GET_CHILDREN = URL_API_HOST + "child" + URL_SPLITTER + "get";// 获取宝宝
	/**
	 * "child/get" and "child/getDetailed" share a module and differ only in the action, the same
	 * list-versus-single split used by notice and growth below.
	 */
	public static final String GET_CHILD = URL_API_HOST + "child" + URL_SPLITTER + "getDetailed"; // 获取单个宝宝
	public static final String CREATE_CHILD = URL_API_HOST + "child" + URL_SPLITTER + "post";// 创建宝宝
	/**
	 * UPDATE_CHILD_NAME, UPDATE_CHILD_GENDER and UPDATE_CHILD_AGE all evaluate to the same
	 * "child/put" address, so equals() on the URL cannot tell them apart; whatever selects the
	 * changed field has to travel in the request, not in the address.
	 */
	public static final String UPDATE_CHILD_NAME = URL_API_HOST + "child" + URL_SPLITTER + "put";// 修改宝宝姓名
	public static final String UPDATE_CHILD_GENDER = URL_API_HOST + "child" + URL_SPLITTER+ "put";// 修改宝宝性别
	public static final String UPDATE_CHILD_AGE = URL_API_HOST + "child"+ URL_SPLITTER + "put";// 修改宝宝生日
	/**
	 * Portrait upload uses the "upload" action rather than "put", matching UPDATE_USER_IMG under
	 * the user module.
	 */
	public static final String UPDATE_CHILD_PORTRAIT = URL_API_HOST + "child"+ URL_SPLITTER + "upload";// 上传宝宝头像
	public static final String UPDATE_CHILD_BACKGROUND = URL_API_HOST + "child" + URL_SPLITTER + "background";// 宝宝成长背景
	public static final String FIND_USER = URL_API_HOST + "user" + URL_SPLITTER + "find";	// 查找用户
	
	/*
	 * 
	 * 联系人
	 * **/
	public static final String GET_CLASS_FRIEND = URL_API_HOST + "friend" + URL_SPLITTER+ "get";// 获取班级联系人
	
	public final static String GET_CLASSMATE = URL_API_HOST + "/child" + URL_SPLITTER
			+ "getClassAllChildParentInfo";	// 获取我的全部同学信息

	// 班级
	public static final String GET_CLASS = URL_API_HOST + "class" + URL_SPLITTER + "get";// 获取该账号所有关联班级数据
	public static final String GET_SCHOOL_CLASSES = URL_API_HOST + "class" + URL_SPLITTER + "getBySchool";// 获取学校下的班级
	
	
	
	public static final String GET_SCHOOL = URL_API_HOST + "school" + URL_SPLITTER + "get";// 获取学校
	public static final String GET_SCHOOL_CLASS = URL_API_HOST + "school"+ URL_SPLITTER + "getSchoolListByArea";// 到了校区的学校列表
	public static final String GET_SCHOOL_NEWS = URL_API_HOST + "school" + URL_SPLITTER + "news";// 学校动态
	public static final String GET_SCHOOL_DYNAMIC = URL_API_HOST + "school"+ URL_SPLITTER + "getSchoolImage";// 动态图像url
	// 短信验证
	public static final String GET_CODE_NUM = URL_API_HOST + "User" + URL_SPLITTER + "requestVerify";// 获取验证码
	public static final String BINDING_PHONE = URL_API_HOST + "User"+ URL_SPLITTER + "checkVerify";// 校验验证码
	
	
	// 登录
	public static final String LOGIN = URL_API_HOST + "user"+ URL_SPLITTER + "login";
	public static final String LOGOUT = URL_API_HOST + "user"+ URL_SPLITTER + "logout";	// 登出

	// 注册
	public final static String REGISTER = URL_API_HOST + "user"+ URL_SPLITTER + "register";
	public final static String ISPHONEREGIST = URL_API_HOST + "user"+ URL_SPLITTER + "isExistUser";// 判断手机用户是否注册

	public final static String POST_Clear_User = URL_API_HOST + "user"+ URL_SPLITTER + "resetUser";// 重置用户
	
	
	
	// 重置密码
	public final static String RESETVERIFY = URL_API_HOST + "user"+ URL_SPLITTER + "verify" + URL_SPLITTER + "resetpwd"	+ URL_SPLITTER + "1";
	public final static String RESETPWD = URL_API_HOST + "user"+ URL_SPLITTER + "find_reset_pwd";

	
	
	/**
	 * 版本信息
	 */
	public final static String GET_CONFIG = URL_API_HOST + "Config"+ URL_SPLITTER + "get";
	
	public final static String UPDATEAPP=URL_API_HOST + "version"+ URL_SPLITTER + "getSunny";
	
	  //个人用户信息
	public final static String GET_USERINFO = URL_API_HOST + "user"	+ URL_SPLITTER + "getUserInfo";
	public final static String GET_USER = URL_API_HOST + "user"	+ URL_SPLITTER + "getUserInfo";// 获取用户信息（老师，家长）
	/**
	 * Same "user/put" address as UPDATE_PASSWORD further down; the two fields are equal strings.
	 */
	public final static String UPDATE_USER_NAME = URL_API_HOST + "user"
			+ URL_SPLITTER + "put";// 修改用户名
	public final static String UPDATE_USER_IMG = URL_API_HOST + "user"
			+ URL_SPLITTER + "upload";// 用户照片修改

	// 修改密码
	public final static String UPDATE_PASSWORD = URL_API_HOST + "user"
			+ URL_SPLITTER + "put";

	// 取消关联
	public final static String UPDATE_CHILD_Family_UNRELATE = URL_API_HOST
			+ "apply" + URL_SPLITTER + "deleteRelation";

	/**
	 * An absolute address with its own http scheme, not built from URL_API_HOST, so the sunny.api
	 * property has no effect on it.
	 */
	public final static String GET_NEARBY = "http://api.map.baidu.com/place/v2/search";

	// schedule
	@Deprecated
	public final static String GET_SYLLABUS = URL_API_HOST
			+ "schedule"
			+ URL_SPLITTER + "get";
	
	// 从电脑端获取宝宝相册课表课程和旧接口一样
	public final static String GET_CLASSTABLE = URL_API_HOST + "schedule"
			+ URL_SPLITTER + "getAuto";
	
	/**
	 * Write counterpart of the schedule reads: GET_SYLLABUS uses "get" and GET_CLASSTABLE uses
	 * "getAuto", while this one uses "put".
	 */
	public final static String POST_SYLLABUS = URL_API_HOST + "schedule" + URL_SPLITTER + "put";

	/**
	 * Deprecated in favour of the next field, which points at the "getAutoSame" action of the same
	 * recipe module.
	 */
	@Deprecated
	public final static String GET_COOKBOOK = URL_API_HOST + "recipe" + URL_SPLITTER + "get";
	public final static String GET_COOKBOOK2 = URL_API_HOST + "recipe" + URL_SPLITTER + "getAutoSame"; // 获取食谱

	public final static String GET_NOTICE = URL_API_HOST + "notice"
			+ URL_SPLITTER + "getDetailed";
	public final static String GET_NOTICES = URL_API_HOST + "notice"
			+ URL_SPLITTER + "get";
	/**
	 * Unlike most fields here, this field and the next three are not final, so any class can
	 * reassign them. A reassignment is seen only by reads made after it, and the value still
	 * starts from the prefix read at class initialization.
	 */
	public static String UPLOAD_RECEIPE_IMAGE= URL_API_HOST + "recipe" + URL_SPLITTER + "addImg";//上传图片
	public static String GET_TEACHER_GROW_LIST= URL_API_HOST + "growth" + URL_SPLITTER + "getTeacherGrowthList";//老师获取空班级照片列表
	public static String DELETE_TEACHER_GROWTH= URL_API_HOST + "growth" + URL_SPLITTER + "deleteTeacherGrowth";//老师删除空班级照片
	public static String DELETE_RECIPE_IMG= URL_API_HOST + "recipe" + URL_SPLITTER + "delImg";//取消图片上传
	//相册
	public final static  String POST_ALBUM_NEW = URL_API_HOST + "album" + URL_SPLITTER + "new";
	 public static String BEGIN_EDIT_ALBUM= URL_API_HOST + "album" + URL_SPLITTER +"beginEdit";
	 public static String POST_ALBUM_ADD= URL_API_HOST + "album" + URL_SPLITTER +"postAddImage";
	 public static String POST_ALBUM_ADD_VIDEO= URL_API_HOST + "album" + URL_SPLITTER +"postAddVideo";
	 public static String POST_ALBUM_END= URL_API_HOST + "album" + URL_SPLITTER +"end";
	public final static String ALBUM_POST = URL_API_HOST + "album" + URL_SPLITTER + "post";
	public final static String ALBUM_POST_ADD = URL_API_HOST + "album" + URL_SPLITTER + "postAdd";
	public final static String ALBUM_POST_END = URL_API_HOST + "/album" + URL_SPLITTER + "postEnd";
	public final static String ALBUM_EDIT_TEXT = URL_API_HOST + "album" + URL_SPLITTER + "editText";
	public final static String ALBUM_EDIT_TEXT_NEW = URL_API_HOST + "album" + URL_SPLITTER + "edit";
	public final static String ALBUM_EDIT_PHOTO_ADD = URL_API_HOST + "album" + URL_SPLITTER + "editAdd";
	public final static String ALBUM_EDIT_PHOTO_DEL = URL_API_HOST + "album" + URL_SPLITTER + "editDelImage";
	public final static String ALBUM_EDIT_PHOTO_END = URL_API_HOST + "album" + URL_SPLITTER + "editEnd";
	public final static String ALBUM_SHARE_URL = URL_API_HOST + "album" + URL_SPLITTER + "share";
	
	public final static String POST_GROW = URL_API_HOST
			+ "growth" + URL_SPLITTER + "post";
	
	public final static String POST_GROW_NEW = URL_API_HOST
			+ "growth" + URL_SPLITTER + "new";

	/**
	 * The notice and growth groups below use "beginEdit", "addImage" and "end" as actions. The
	 * album group above uses "postAddImage" and "postAddVideo" instead, so the action names cannot
	 * be derived from one shared pattern.
	 */
	public static String POST_NOTICE_NEW = URL_API_HOST	+ "notice" + URL_SPLITTER + "new";
	public static String BEGIN_EDIT_NOTICE= URL_API_HOST + "notice" + URL_SPLITTER +"beginEdit";
	public static String POST_NOTICE_ADD= URL_API_HOST + "notice"	+ URL_SPLITTER +"addImage";
	public static String POST_NOTICE_END= URL_API_HOST + "notice"	+ URL_SPLITTER +"end";
	public static String BEGIN_EDIT_GROW= URL_API_HOST + "growth" + URL_SPLITTER +"beginEdit";
	public static String POST_GROW_ADD= URL_API_HOST + "growth" + URL_SPLITTER +"addImage";
	public static String POST_GROW_ADD_VIDEO= URL_API_HOST + "growth" + URL_SPLITTER +"addVideo";
	public static String POST_GROW_END= URL_API_HOST + "growth" + URL_SPLITTER +"end";
	public static String EDIT_NOTICE=URL_API_HOST + "notice" + URL_SPLITTER +"edit";//编辑发表
	
	/**
	 * Growth interaction endpoints: reply, share, like and delete all sit under "growth/", with
	 * the comment list at "growth/getReply".
	 */
	public final static String REPLY_GROW = URL_API_HOST
			+ "growth" + URL_SPLITTER + "reply";

	public final static String GROW_SHARE = URL_API_HOST
			+ "growth" + URL_SPLITTER + "share";

	public final static String LIKE_GROW = URL_API_HOST
			+ "growth" + URL_SPLITTER + "like";

	public final static String DEL_GROW = URL_API_HOST
			+ "growth" + URL_SPLITTER + "delete";

	
	//删除相册
	public final static String DEL_ALBUM =  URL_API_HOST
	+ "album" + URL_SPLITTER + "del";
	
	public final static String DEL_GROW_REPLY = URL_API_HOST
			+ "growth" + URL_SPLITTER + "deleteReply";
	public final static String DELETE_ALUBM_REPLY =  URL_API_HOST
	+ "album" + URL_SPLITTER + "deleteReply";
	public final static String REPLY_ALBUM = URL_API_HOST
	+ "album" + URL_SPLITTER + "reply";
	public final static String GET_ALBUM_COMMENT = URL_API_HOST
	+ "album" + URL_SPLITTER + "getReply";
	
	public final static String GROWTH_GETREPLY = URL_API_HOST
			+ "growth" + URL_SPLITTER + "getReply";

	
	//添加班级圈
	public final static String ADD_TO_GROWTH = URL_API_HOST
			+ "album" + URL_SPLITTER + "addToGrowth";
	
	public static final String GET_GROW = URL_API_HOST + "growth"
			+ URL_SPLITTER + "getDetailed";

	public static final String GET_GROWS = URL_API_HOST + "growth"
			+ URL_SPLITTER + "get";

	public static final String GET_MESSAGE = URL_API_HOST + "message"
			+ URL_SPLITTER + "get";

	public final static String GET_ALBUM_GROWTH_TITLE = URL_API_HOST + "album" + URL_SPLITTER + "getAlbumGrowthTitle";

	/**
	 * The relation and application flows share the "apply" module: applyRelation, checkRelation,
	 * check, post, revoke and deleteRelation are all actions under it.
	 */
	public final static String POST_INVITE = URL_API_HOST + "apply"
			+ URL_SPLITTER + "applyRelation";
	// 重新邀请注册
	public final static String ReinviteUser = URL_API_HOST + "user" + URL_SPLITTER+ "resendInvite";
	public final static String ReSendSecurtyCode = URL_API_HOST + "user" + URL_SPLITTER+ "reSendSecurtyCode";
	
	//验证验证码是否正确
	public final static String VALIDATE_CAPTCHA = URL_API_HOST + "user" + URL_SPLITTER+ "validateCaptcha";
	
	public final static String VALIDATE_PHONE = URL_API_HOST + "user" + URL_SPLITTER+ "validatePhone";
	
	/**
	 * Bare "user/verify", which is also the start of the longer RESETVERIFY address above.
	 */
	public final static String VERIFY = URL_API_HOST + "user" + URL_SPLITTER+ "verify";
	
	public final static String POST_INVITE_REGIST = URL_API_HOST + "user" + URL_SPLITTER+ "inviteUser";
	
	
	public final static String APPLY_CLASS = URL_API_HOST + "apply"
			+ URL_SPLITTER + "post";

	public final static String AUDIT_INVITE = URL_API_HOST + "apply"
			+ URL_SPLITTER + "checkRelation";

	public final static String AUDIT_APPLY = URL_API_HOST + "apply"
			+ URL_SPLITTER + "check";

	public final static String RELATION_SELECT = URL_API_HOST + "child"
			+ URL_SPLITTER + "getNotRelationList";

	public final static String APPLY_REVOKE = URL_API_HOST + "apply"
			+ URL_SPLITTER + "revoke";

	public final static String DELETE_CHILD_INFO = URL_API_HOST + "child"
			+ URL_SPLITTER + "del";

	public final static String SEND_FEEDBACK = URL_API_HOST + "feedback"
			+ URL_SPLITTER + "post";

	public final static String NOTICE_GETREPLY = URL_API_HOST
			+ "notice" + URL_SPLITTER + "getReply";

	public final static String NOTICE_REPLY = URL_API_HOST
			+ "notice" + URL_SPLITTER + "reply";

	public final static String NOTICE_DEL = URL_API_HOST
			+ "notice" + URL_SPLITTER + "delete";

	public final static String NOTICE_COMMENT_DEL = URL_API_HOST
			+ "notice" + URL_SPLITTER + "deleteReply";

	//发布通知 回执 状态
	public final static String NOTICE_POST = URL_API_HOST
			+ "notice" + URL_SPLITTER + "post";
	
	public final static String NOTICE_POST_STAT = URL_API_HOST
			+ "notice" + URL_SPLITTER + "postStat";
	
	
	//重点通知
	public final static String GET_IMPORTANT_MSG = URL_API_HOST
			+ "message" + URL_SPLITTER + "getImportantMsg";
	
	//<班级中的阅读情况 根据班级id
	public final static String NOTICE_GET_STAT = URL_API_HOST
			+ "/notice" + URL_SPLITTER + "getStat";
	//某张通知中的阅读情况 根据通知id
	public final static String NOTICE_GET_STAT_DETAIL = URL_API_HOST
	+ "/notice" + URL_SPLITTER + "getStatDetail";
	
	
	// 考勤
	public final static String ADD_TEACHER_LOG = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "addTeacherLog";// 签到

	public final static String CANCEL_TEACHER_LOG = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "cancelTeacherLog";// 签退

	public final static String GET_CHILD_LOG_LIST = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "childLogList";// 获取宝宝签到签退列表

	public final static String GET_MONTH_ATTEND = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "childMonthInfo";	// 获取考勤统计
	
	public final static String REMIND = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "remind";// 温馨提示
	
	public final static String ATTENDANCE_CLASS_DAY_LOGINFO = URL_API_HOST + "attendance"
			+ URL_SPLITTER + "classDayLogInfo";	// 获取班级考勤
	
	public final static String ATTEND_DETAIL = URL_API_HOST + "attendance" + URL_SPLITTER + "classAttendanceStatistics";	// 出勤统计
	
	/**
	 * 获取商品列表
	 */
	public static final String GET_GOODSINFO=URL_API_HOST + "pay"
			+URL_SPLITTER + "getProductList";
	/**
	 * 支付支付宝
	 */
	public static final String GET_ORDERINFO=URL_API_HOST + "pay"
			+URL_SPLITTER + "createAlipayNo";
	
	
	
	/***
	 * 支付结果上报
	 */
	public static final String PAY_RESULT=URL_API_HOST + "pay"
			+URL_SPLITTER + "alipay";	
	
	/**
	 * Differs from PAY_RESULT only in the action: "wxpay" instead of "alipay".
	 */
	public static final String WX_PAY_RESULT=URL_API_HOST + "pay"
			+URL_SPLITTER + "wxpay";
	
	// 发布通知获取班级圈列表
	public static final String GET_CLASS_CIRCLE = URL_API_HOST + "Class"
			+ URL_SPLITTER + "classCircle";
	
	// 中国文化分享
	public static final String GET_SHARE_CULTURE = URL_API_HOST + "discover"
			+ URL_SPLITTER + "share";
	
	// 获取广告列表
	public static final String GET_ADVERT_LIST = URL_API_HOST + "Discover"
			+ URL_SPLITTER + "index";
	// 首页广告列表
	public static final String GET_ADVERT_BANNER = URL_API_HOST + "advert" + URL_SPLITTER + "bannerGet";
	// 首页中国文化列表
	public static final String GET_CHINA_CULTURE = URL_API_HOST + "Discover" + URL_SPLITTER + "getChinaCultureTraditional";
	// 首页弟子规列表
	public static final String GET_DIZIGUI = URL_API_HOST + "/Discover" + URL_SPLITTER + "getDizi";
	
	/**
	 * All five policy-notice endpoints use the mixed-case module "PolicyNotice" and mirror the
	 * notice module's get, getDetail, reply, getReply and deleteReply actions.
	 */
	public final static String GET_POLICY_NOTICE = URL_API_HOST + "PolicyNotice" + URL_SPLITTER + "get";// 政策通知
	
	public final static String POLICY_REPLY = URL_API_HOST + "PolicyNotice" + URL_SPLITTER + "reply";// 政策通知
	
	public final static String DELETE_POLICY_REPLY = URL_API_HOST + "PolicyNotice" + URL_SPLITTER + "deleteReply";// 政策通知删除评论
	
	public final static String GET_POLICY_NOTICE_DETAIL = URL_API_HOST + "PolicyNotice" + URL_SPLITTER + "getDetail";// 政策通知获取详情

	public final static String GET_POLICY_GETREPLY = URL_API_HOST + "PolicyNotice" + URL_SPLITTER + "getReply";// 政策通知获取评论
	
	public static final String GET_SHARE_URL = URL_API_HOST + "advert" + URL_SPLITTER + "share";
	
	// 获取班级推荐朋友列表
	public static final String GET_CLASS_CHILDREN = URL_API_HOST + "/growth" + URL_SPLITTER + "getByTeacher";
	
	public static final String GET_CHAT_GROUP_USERS = URL_API_HOST + "/" + "chat" + URL_SPLITTER + "getChatGroupUsers";// 获取群组成员列表
	
	public static final String GET_ALL_TEACHER = URL_API_HOST + "school" + URL_SPLITTER + "getTeacherBySchoolId";// 获取学校内的所有老师
	
	/**
	 * Reassignable like the other non-final fields, with "chat/getOrgStruct" as its initial value.
	 */
	public static String GET_CHAT_ORGSTRUCT = URL_API_HOST + "chat" + URL_SPLITTER + "getOrgStruct";//获取机构组织架构
	
	public static final String ClASS_CIRCLE_CHANGE_PHOTO = URL_API_HOST + "Class" + URL_SPLITTER + "changePhoto";
	
	//视频接口
	public static final String GET_ACCESS_TOKEN = URL_API_HOST + "Ysvideo/AccessTokenGet";
	public static final String GET_CLASS_VIDEO_LIST =  URL_API_HOST + "Ysvideo/ListGet";
	public static final String GET_DEVICE_AUTHORITY = URL_API_HOST + "/Ysvideo/DeviceAuthority";
}

/*
 * Gathers, as fixed strings, the attribute names under which the XML data carries user, comment,
 * course, cloud-lesson, class, topic, answer, resource and label fields. Many constants share one
 * value, so different record kinds read the same attribute under different constant names, and
 * changing one constant does not change its twins.
 */
package com.talbetec.tool;

public class AttributeName {
	// xml中属性名称
	public static final String DATA = "info";
	public static final String SUCCESS = "success";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String CHILDREN = "children";
	public static final String CHILDREN_CLASS = "childrenClass";
	/**
	 * EDU_CLASS_ID holds the same "classID" value, while CLASS_NAME reuses the plain "name"
	 * attribute rather than "className" as EDU_CLASS_NAME does.
	 */
	public static final String CLASS_ID = "classID";
	public static final String CLASS_NAME = "name";
	public static final String CLASS_VALUE = "value";
	public static final String CLASS_CHILD = "child";
	public static final String ROLE = "role";
	public static final String USERNAME = "username";
	public static final String FOCUS_STR = "focus_str";
	public static final String FOCUS = "focus";
	public static final String SEX = "sex";
	public static final String SIGNATURE = "signature";
	public static final String INTEREST = "interest";
	public static final String BIRTHDAY = "birthday";
	public static final String SCHOOLNAME = "schoolname";
	/**
	 * AVATAR, PORTRAIT and USER_AVATAR all map to "portrait", so the avatar comes from one
	 * attribute whichever constant is used.
	 */
	public static final String AVATAR = "portrait";
	public static final String PORTRAIT = "portrait";
	public static final String AGE = "age";
	public static final String PAGECOUNT = "pagecount";
	public static final String PAGEID = "pageid";
	public static final String ACT = "act";
	
	// 评论XML属性名称
	public static final String COMMENT_ID = "id";
	public static final String COMMENT_CONTENT = "content";
		// 课程XML属性名称
	public static final String COURSE = "course";
	public static final String COURSE_NAME = "courseName";
	/**
	 * A course's time entries sit under "items", and each entry's time under "time".
	 */
	public static final String COURSE_TIMES = "items";
	public static final String COURSE_TIME = "time";
	public static final String COURSE_DATA_ID = "id";
	/**
	 * The constant named for the day of the week reads the "col" attribute, and COURSE_LESSON_TIME
	 * reads "row".
	 */
	public static final String COURSE_DAY_OF_WEEK = "col";
	
	public static final String COURSE_ID = "courseID";
	public static final String COURSE_TEACHER_NAME = "name";
	public static final String COURSE_LESSON_TIME = "row";
	
	// 云课XML属性名称
	public static final String YUNKE_ID = "id";
	public static final String YUNKE_CONTENT = "content";
	public static final String YUNKE_TITLE = "title";
	
	public static final String FILE = "file";
	
	//教育班级
	public static final String EDU_CLASS_ID = "classID";
	public static final String EDU_CLASS_NAME = "className";
	public static final String DATA_NAME = "info";
	
	//话题
	public static final String TOPIC_ID = "id";
	public static final String TOPIC_TITLE = "title";
	public static final String TOPIC_CONTENT = "content";
	/**
	 * The author's id is under "author", while TOPIC_AUTHOR_NAME reads the author's name from the
	 * generic "name" attribute.
	 */
	public static final String TOPIC_AUTHOR_ID = "author";
	public static final String TOPIC_TIME = "inputTime";
	public static final String TOPIC_COUNT = "count";
	public static final String TOPIC_KEY = "key";
	public static final String TOPIC_LABELS = "label";
	/**
	 * TOPIC_FAVORITE and RESOURCE_ISFAVOR both read "isFavor"; TOPIC_KEY and RESOURCE_KEYWORD both
	 * read "key".
	 */
	public static final String TOPIC_FAVORITE = "isFavor";
	public static final String TOPIC_ANSWER_COUNT = "answerCount";
	
	//回复
	public static final String ANSWER_AGREE_COUNT = "agreeCount";
	
	//用户
	public static final String USER_AVATAR = "portrait";
	
	//资源
	public static final String RESOURCE_ID = "id";
	public static final String RESOURCE_NAME = "sourceName";
	public static final String RESOURCE_CATEGORY = "category";
	public static final String RESOURCE_UPLOADER = "uploader";
	public static final String RESOURCE_UPLOAD_TIME = "uploadTime";
	public static final String RESOURCE_KEYWORD = "key";
	public static final String RESOURCE_INTRODUCE = "introduce";
	public static final String RESOURCE_ISFAVOR = "isFavor";
	/**
	 * Recommended resources come from the "guess" attribute.
	 */
	public static final String RESOURCE_RECOMMENT = "guess";
	public static final String RESOURCE_PIC_PATH = "picPath";
	public static final String RESOURCE_VIDEO_PATH = "videoPath";

	// 标签
	public static final String LABEL_ID = "id";
	public static final String LABEL_NAME = "name";
	public static final String LABEL_CHILD = "childlabel";
	
	//话题列表item
	public static final String TOPIC_AUTHOR_NAME = "name";
	public static final String TOPIC_ANSWERS = "answers";
	
	public static final String SYSTEM = "sys";
	
	/**
	 * A list of files is under "list", while a single file uses the "file" attribute.
	 */
	public static final String FILE_LIST = "list";
}

/*
 * Holds one session's feed filter selection (class, child, student, approval status, journal and
 * prompt tags, skill filter, blog id and connected blog) and announces changes by posting
 * FeedFiltersDidChangeEvent or a subclass of it on the app event bus. Setters differ mainly in
 * which other filters they wipe: choosing a blog, an approval status or a class clears the
 * narrower filters and reapplies the Session defaults, while tag, child and student setters leave
 * the rest alone. Only the child, child class and class object are non-transient, so after
 * deserialization every other filter reads back null until set again. The methods that read
 * getClassObject() need a class set first by reset or restore.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController.FeedApprovalStatus;

public class FeedFilters implements Serializable {

	/**
	 * Stored as the blog id when the class has no blog id of its own; getBlogId reports it as
	 * null, while isBlogFeed still returns true.
	 */
	public final static String UNKNOWN_CLASS_BLOG_ID = "unknown.class_blog.id";
	public final static String RESULT_OVERRIDDEN_STUDENT_FILTER = "RESULT_OVERRIDDEN_STUDENT_FILTER";
	
	/**
	 * Teacher sessions start on APPROVED items only; every other session starts on ALL.
	 */
	public static FeedApprovalStatus getDefaultApprovalStatus(){
		if (Session.getInstance().isTeacherSession() ) {
			return FeedApprovalStatus.APPROVED;
		}
		
		return FeedApprovalStatus.ALL;
	}
	
	/**
	 * A single-student classroom, or a student session whose class has
	 * studentsCanSeeEachOthersWork false, is pinned to the session's own person; otherwise null,
	 * meaning no student filter.
	 */
	public static AbstractPerson getDefaultStudentFilter() {
		final Session aSession = Session.getInstance();
		
		if (aSession.isClassroomSingleStudentMode() ||	(aSession.isStudentSession() && aSession.getClassObject().studentsCanSeeEachOthersWork == false)) {
			return aSession.getPerson();
		}
		
		return null;
	}
	
	private ChildClass mChildClass;
	private Person mChild;
	private MCClass mClassObject;
	/**
	 * Transient fields come back null after deserialization; getApprovalStatus is the only getter
	 * that fills in a default.
	 */
	private transient AbstractPerson mStudentFilter;
	private transient FeedApprovalStatus mApprovalStatus;
	private transient Tag mJournalFeedTag;
	private transient Tag mPromptFeedTag;
	private transient SkillFilter mSkillFilter;
	private transient String mBlogId;
	private transient Blog mActiveConnectedBlog;
	private transient AbstractPerson mOverrideStudentFilter;
	
	/**
	 * Switching blog clears student, both tags and the skill filter and restores the default
	 * approval status before posting. It does not touch mActiveConnectedBlog, so callers set or
	 * clear that themselves first.
	 */
	private void setBlogId(String blogId) {
		Preconditions.checkNotNull(blogId);
		mBlogId = blogId;
		
		mStudentFilter = null;
		mJournalFeedTag = null;
		mPromptFeedTag = null;
		mSkillFilter = null;
		
		mApprovalStatus = getDefaultApprovalStatus();
		AppConfig.getInstance().getEventBus().post(new FeedFiltersBlogIdDidChangeEvent(this));
	}

	public Blog getActiveConnectedBlog() {
		return mActiveConnectedBlog;
	}
	
	/**
	 * Lazily defaults when the status is null, as after deserialization or
	 * setToPromptsCalendarView.
	 */
	public FeedApprovalStatus getApprovalStatus(){
		if (mApprovalStatus == null) {
			mApprovalStatus = getDefaultApprovalStatus();
		}
		return mApprovalStatus;
	}
	
	/**
	 * Example: after setClassBlogFeed on a class with an empty blogId, mBlogId holds
	 * UNKNOWN_CLASS_BLOG_ID, so this returns null.
	 */
	public String getBlogId() {
		if (mBlogId != null && mBlogId.equals(UNKNOWN_CLASS_BLOG_ID)) {
			return null;
		}
		return mBlogId;
	}
	
	public Person getChild() {
		return mChild;
	}
	
	public ChildClass getChildClass() {
		return mChildClass;
	}
	
	public MCClass getClassObject(){
		return mClassObject;
	}
	
	public Tag getJournalFeedTag() {
		return mJournalFeedTag;
	}
	
	public AbstractPerson getOverrideStudentFilter() {
		return mOverrideStudentFilter;
	}
	
	public Tag getPromptFeedTag() {
		return mPromptFeedTag;
	}
	
	public String getPromptFeedTagId() {
		return mPromptFeedTag == null ? null : mPromptFeedTag.id();
	}

	public SkillFilter getSkillFilter() {
		return mSkillFilter;
	}
	
	public AbstractPerson getStudentFilter(){
		return mStudentFilter;
	}
	
	/**
	 * Linear scan of the class roster by id; returns null when the roster is null or empty or no
	 * student matches.
	 */
	public Person getStudentInClassById(String mStudentId) {
		
		if ( mClassObject.students == null || mClassObject.students.isEmpty()) {
			return null;
		}
		
		for (Person aStudent : mClassObject.students.objects) {
			if (aStudent.id().equals(mStudentId)) {
				return aStudent;
			}
		}
		
		return null;
	}
	
	/**
	 * A journal tag always counts as a filter. A student filter counts unless the session cannot
	 * filter to any student and the filter is the session's own person. Example: a student session
	 * whose class hides others' work gets its own person from getDefaultStudentFilter, and this
	 * returns false.
	 */
	public boolean hasClassFeedFilters() {
		if ( getJournalFeedTag() != null) {
			return true;
		}
		
		final Session aSession = Session.getInstance();
		
		if ( aSession.canFilterToAnyStudent() == false) {
			
			if ( getStudentFilter() != null && getStudentFilter().equals(aSession.getPerson()) ) {
				return false;
			}
		}
		
		
		return getStudentFilter() != null ? true : false;
	}

	public boolean hasParentFilters() {
		return getChild() != null || getJournalFeedTag() != null || getChildClass() != null;
	}
	
	/**
	 * Checks the raw field, so the UNKNOWN_CLASS_BLOG_ID sentinel counts as a blog feed.
	 */
	public boolean isBlogFeed(){
		return mBlogId != null;
	}
	
	/**
	 * With a class that has no blog id, aClasBlogId is null and this is false even while the
	 * sentinel is stored.
	 */
	public boolean isClassBlogFeed() {
		final String aClasBlogId = getClassObject().blogId;
		return this.isBlogFeed() && aClasBlogId != null && aClasBlogId.equals(mBlogId);
	}
	
	public boolean isConnectedBlogFeed() {
		return this.mActiveConnectedBlog != null;
	}
	
	public boolean isUnapprovedFeed() {
		return getApprovalStatus() == FeedApprovalStatus.UNAPPROVED;
	}
	
	/**
	 * Clears only the id; it posts no event and leaves mActiveConnectedBlog as it was.
	 */
	public void removeBlogFeedId() {
		mBlogId = null;
	}
	
	/**
	 * Clears every filter except approval status and the override student filter; an event is
	 * posted only when notify is true.
	 */
	public void reset(Person aChild, boolean notify){
		mChild = aChild;
		mChildClass = null;
		mClassObject = null;
		mStudentFilter = null;
		mJournalFeedTag = null;
		mPromptFeedTag = null;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mSkillFilter = null;
		
		if ( notify) {
			AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));
		}
	}
	
	/**
	 * Unlike reset(Person, boolean), keeps the blog id and connected blog and never posts an
	 * event.
	 */
	public void restore(Person aChild){
		mChild = aChild;
		mChildClass = null;
		mClassObject = null;
		mStudentFilter = null;
		mJournalFeedTag = null;
		mPromptFeedTag = null;
		mSkillFilter = null;
	}
	
	/**
	 * Keeps tags, blog id, connected blog and approval status; posts no event.
	 */
	public void restore(MCClass classObject) {
		mChild = null;
		mChildClass = null;
		mClassObject = classObject;
		mStudentFilter = null;
		mSkillFilter = null;
	}
	
	public void restore(MCClass aClass, Person studentFilter){
		mChild = null;
		mChildClass = null;
		mClassObject = aClass;
		mStudentFilter = studentFilter;
		mSkillFilter = null;
	}
	
	/**
	 * The connected blog is stored before setBlogId because setBlogId does not touch
	 * mActiveConnectedBlog; the event it posts then sees both values.
	 */
	public void setActiveConnectedBlog(Blog blog) {
		Preconditions.checkNotNull(blog);
		mActiveConnectedBlog = blog;
		setBlogId(mActiveConnectedBlog.blogId);
	}
	
	public void setApprovalStatus(FeedApprovalStatus status) {
		this.setApprovalStatus(status, true);
	}
	
	/**
	 * Any new approval status also resets the student filter to the session default and drops the
	 * blog, connected blog, journal tag and skill filter. The prompt tag is kept.
	 */
	public void setApprovalStatus(FeedApprovalStatus status, boolean notify){
		mApprovalStatus = status;
		mStudentFilter = getDefaultStudentFilter();
		
		mBlogId = null;
		mActiveConnectedBlog = null;
		mJournalFeedTag = null;
		mSkillFilter = null;
		
		if (notify) {
			AppConfig.getInstance().getEventBus().post(new FeedFiltersApprovalStatusDidChangeEvent(this));
		}
		
	}
	
	/**
	 * Same clearing as setApprovalStatus except the student filter, and it always posts.
	 */
	public void setApprovalStatusKeepStudentFilter(FeedApprovalStatus status) {
		mApprovalStatus = status;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mJournalFeedTag = null;
		mSkillFilter = null;
		
		AppConfig.getInstance().getEventBus().post(new FeedFiltersApprovalStatusDidChangeEvent(this));
	}
	
	/**
	 * Only the journal tag is optionally cleared; class, student and blog filters stay.
	 */
	public void setChildClass(ChildClass aChildClass, boolean clearJournalTags, boolean notify){
		mChildClass = aChildClass;
		
		if ( clearJournalTags) {
			mJournalFeedTag = null;
		}
		
		if ( notify){
			AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));		
		}
	}
	
	public void setChildFilter(Person aChild, boolean clearTags, boolean autoSignal){
		mChild = aChild;
		
		if (clearTags ) {
			mJournalFeedTag = null;
		}
		
		if (autoSignal) {
			AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));
		}
	}
	
	/**
	 * The connected blog is dropped here because setBlogId leaves it in place. An empty class blog
	 * id falls back to the sentinel, since setBlogId rejects null.
	 */
	public void setClassBlogFeed() {
		
		mActiveConnectedBlog = null;
		
		final String aClassBlogId = getClassObject().blogId;
		
		if (StringUtils.isEmpty(aClassBlogId)) {
			setBlogId(UNKNOWN_CLASS_BLOG_ID);
		} else {
			setBlogId(aClassBlogId);
		}
	}
	
	public void setJournalFeedTag(Tag aTag) {
		mJournalFeedTag = aTag;
		AppConfig.getInstance().getEventBus().post(new FeedFiltersTagDidChangeEvent(this));
	}
	
	public void setOverrideStudentFilter(AbstractPerson student) {
		mOverrideStudentFilter = student;
	}
	
	public void setPromptFeedTag(Tag aTag) {
		mPromptFeedTag = aTag;
		AppConfig.getInstance().getEventBus().post(new FeedFiltersPromptTagDidChangeEvent(this));
	}
	
	/**
	 * Posts no event, unlike most other setters.
	 */
	public void setSkillFilter(SkillFilter filter) {
		this.mSkillFilter = filter;
	}
	
	/**
	 * Defaults to keeping the journal tag and posting FeedFiltersStudentDidChangeEvent.
	 */
	public void setStudentFilter(AbstractPerson aStudent){
		this.setStudentFilter(aStudent, false);
	}
	
	public void setStudentFilter(AbstractPerson aStudent, boolean clearTags){
		setStudentFilter(aStudent, clearTags, true);
	}

	public void setStudentFilter(AbstractPerson aStudent, boolean clearTags, boolean autoSignal){
		mStudentFilter = aStudent;
		
		if (clearTags ) {
			mJournalFeedTag = null;
		}
		
		if (autoSignal) {
			AppConfig.getInstance().getEventBus().post(new FeedFiltersStudentDidChangeEvent(this));
		}
	}
	
	/**
	 * Sets the filter to the given student after an item was posted
	 * and signals a did-add-item event.
	 */
	public void setStudentFilterFromDidPostItem(Person aStudent) {
		// Besides setting the student, clears the journal tag, blog, connected blog and skill
		// filter and restores the default approval status; the prompt tag and class are kept.
		mStudentFilter = aStudent;
		
		mJournalFeedTag = null;
		mBlogId = null;
		mSkillFilter = null;
		mActiveConnectedBlog = null;
		
		mApprovalStatus = getDefaultApprovalStatus();
		AppConfig.getInstance().getEventBus().post(new FeedFiltersDidAddItemEvent(this));
	}
	
	/**
	 * Forces APPROVED regardless of session type, and keeps the student filter and tags.
	 */
	public void setToJournalCalendarView(){
		mChild = null;
		mChildClass = null;
		mApprovalStatus = FeedApprovalStatus.APPROVED;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mSkillFilter = null;
		
		AppConfig.getInstance().getEventBus().post(new FeedFiltersDidChangeEvent(this));
	}
	
	/**
	 * Leaves the status null so the next getApprovalStatus call supplies the session default.
	 */
	public void setToPromptsCalendarView(){
		mChild = null;
		mChildClass = null;
		mApprovalStatus = null;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mSkillFilter = null;
		
		AppConfig.getInstance().getEventBus().post(new FeedFiltersDidChangeEvent(this));
	}
	
	public void reset(MCClass aClass){
		this.reset(aClass, true);
	}
	
	/**
	 * Full reset to a class: student filter and approval status come from the session defaults,
	 * and all tags, blog and skill filters are cleared.
	 */
	public void reset(MCClass aClass, boolean notify){
		mChild = null;
		mChildClass = null;
		mClassObject = aClass;
		
		mStudentFilter = getDefaultStudentFilter();
		mApprovalStatus = getDefaultApprovalStatus();
		mJournalFeedTag = null;
		mPromptFeedTag = null;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mSkillFilter = null;
		
		if ( notify ) {
			AppConfig.getInstance().getEventBus().post(new FeedFiltersClassDidChangeEvent(this));
		}
	}
	
	/**
	 * Same as reset(MCClass, boolean) but with a caller-chosen status and an event always posted.
	 */
	public void reset(MCClass aClass, FeedApprovalStatus status){
		mChild = null;
		mChildClass = null;
		mClassObject = aClass;
		
		mStudentFilter = getDefaultStudentFilter();
		mApprovalStatus = status;
		mJournalFeedTag = null;
		mPromptFeedTag = null;
		mBlogId = null;
		mActiveConnectedBlog = null;
		mSkillFilter = null;
		
		AppConfig.getInstance().getEventBus().post(new FeedFiltersClassDidChangeEvent(this));
	}
	
	public static class FeedFiltersApprovalStatusDidChangeEvent extends FeedFiltersDidChangeEvent {
		public FeedFiltersApprovalStatusDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
	}
	
	public static class FeedFiltersBlogIdDidChangeEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersBlogIdDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
	public static class FeedFiltersChildDidChangeEvent extends FeedFiltersDidChangeEvent {
		
		public FeedFiltersChildDidChangeEvent(FeedFilters feedFilters) {
			super(feedFilters);
		}
	}
	
	public static class FeedFiltersClassDidChangeEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersClassDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
	public static class FeedFiltersDidAddItemEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersDidAddItemEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
	/**
	 * Base event for every change notification; subclasses add nothing but their type, which lets
	 * subscribers pick the kind of change. Each carries a reference to the live filters object.
	 */
	public static class FeedFiltersDidChangeEvent {
		
		private FeedFilters mFilters;
		
		public FeedFiltersDidChangeEvent(FeedFilters filters) {
			this.mFilters = filters;
		}
		
		public FeedFilters getFilters() {
			return this.mFilters;
		}
	}
	
	public static class FeedFiltersPromptTagDidChangeEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersPromptTagDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
	public static class FeedFiltersStudentDidChangeEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersStudentDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
	public static class FeedFiltersTagDidChangeEvent extends FeedFiltersDidChangeEvent {

		public FeedFiltersTagDidChangeEvent(FeedFilters filters) {
			super(filters);
		}
		
	}
	
}

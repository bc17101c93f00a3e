/*
 * Keeps an on-device SQLite copy of posts, users, topics, media and notifications, and rebuilds
 * posts and notifications from it. Bulk writes (addPosts, addNotification) and bulk reads
 * (getPostsOfType, getNotifications) hand a database handle to an AsyncTask, DBData or DBQuery,
 * which does the work off the main thread and closes that handle at the end. The per-row helpers
 * run synchronously and take an optional database: a task passes its own handle so the helper
 * leaves it open, and a null makes the helper open and close its own. Read results reach the
 * caller only through the shared delegate, which must be set before a read task finishes. Handles
 * are reference-counted through share(), so overlapping users of one open database each close it
 * once.
 */
package com.telvetec.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.telvetec.model.Media;
import com.telvetec.model.Notification;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Every table and column name below is a constant, so onCreate, the writers and the readers all
 * refer to the same names.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	static final String dbName="Telvetec";//Telvetec database
	static final String userTable="User";//User table columns
	static final String colUserId="userId";
	static final String colUserNick="nick";
	static final String colUserName="name";
	static final String colUserDescription="description";
	static final String colUserPictureName="picture";
	static final String colUserEmail="email";
	static final String colUserBirthday="birthday";
	static final String colUserCountry="country";
	static final String colUserCity="city";
	static final String colUserNumFavoritedMe="numFavoritedMe";
	static final String colUserNumMyFavorites="numMyFavorites";
	static final String colUserFeeling="feeling";
	static final String colUserBadge="badge";
	static final String colUserNumFollows="numFollows";
	static final String colUserFollowsMe="followsMe";
	static final String colUserTimestamp="timestamp";
	static final String topicsTable="Topic";//Topic table columns
	static final String colTopicId="topicId";
	static final String colTopicTitle="title";
	static final String colTopicDescription="description";
	static final String colTopicPictureName="picture";
	static final String colTopicUri="uri";
	static final String colTopicFeeling="feeling";
	static final String colTopicNumFollows="follows";
	static final String colTopicFollowing="following";
	static final String colTopicTimestamp="timestamp";
	static final String colTopicSponsor="sponsor";
	static final String postTable="Post"; //Post table columns
	static final String colPostID="postId";
	static final String colPostText="text";
	static final String colPostAuthorNick="authorNick";
	static final String colPostType="type";
	static final String colPostAuthorPicture="authorPicture";
	static final String colPostLastActionType="lastActionType";
	static final String colPostMainMedia="mainMedia";
	static final String colPostTime="time";
	static final String colPostTimestamp="timestamp";
	static final String colPostNumberOfReplies="numberOfReplies";
	static final String colPostNumberOfVotes="numberOfVotes";
	static final String colPostUserIsFavorite="userIsFavorite";
	static final String colPostVoted="voted";
	static final String colPostFromWall="wall";
	static final String colPostTopic="topic";
	static final String colPostLastUser="user";
	
	static final String mentionsTable="Mention";//Mentions table columns
	static final String colMentionsId="mentionId";
	static final String colMentionsPost="postId";
	static final String colMentionsUser="userId";
	
	static final String tagsTable="Tag";//Hashtags table columns
	static final String colTagsId="tagId";
	static final String colTagsPost="postId";
	static final String colTagsTopic="topicId";
	
	static final String mediaTable="Media";//Media table columns
	/**
	 * The Media key column is literally named topicId. The media readers and writers reach it only
	 * through this constant, so they stay consistent.
	 */
	static final String colMediaId="topicId";
	static final String colMediaType="type";
	static final String colMediaUrl="url";
	static final String colMediaInternalUrl="internalUrl";
	static final String colMediaYoutubeId="youtubeId";
	static final String colMediaTimestamp="timestamp";
	
	static final String attachmentsTable="Attachment";//Attachements table columns
	static final String colAttachmentsId="attachmentsId";
	static final String colAttachmentPost="postId";
	static final String colAttachmentsMedia="mediaId";
	
	static final String notificationsTable="Notification";
	static final String colNotificationId="notificationId";
	static final String colNotificationUserId="userId";
	static final String colNotificationUserNick="userNick";
	static final String colNotificationUserImg="userImg";
	static final String colNotificationMessage="message";
	static final String colNotificationTopicId="topicId";
	static final String colNotificationDate="date";
	static final String colNotificationText="text";
	static final String colNotificationType="type";
	static final String colNotificationRead="read";
	static final String colNotificationTimestamp="timestamp";
	
	
	/**
	 * Values of the Post wall column. DBData writes WALL for wall posts and PROFILE for profile posts, and
	 * getPostsOfType filters on them.
	 */
	public static final int PROFILE=0;
	public static final int WALL=1;
	
	public DatabaseHelper(Context context) {
		// Version 1: onCreate runs only when no database file exists yet, and onUpgrade runs only
		// when this number changes.
		super(context, dbName, null, 1);
	}

	/** The database last handed out; each of its users closes it when done. */
	private SQLiteDatabase shared;

	/**
	 * Synchronized together with getReadableDatabase, so tasks on other threads update the shared
	 * field one at a time.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Every writable handle passes through share() so that its reference count matches the
		// number of callers that will close it.
		return share(super.getWritableDatabase());
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return share(super.getReadableDatabase());
	}

	/**
	 * A database still open from an earlier hand-out gets one more reference for this user, so a
	 * task or lookup closing it leaves it open for the others; it closes with its last user.
	 */
	private SQLiteDatabase share(SQLiteDatabase db) {
		// SQLiteOpenHelper returns its cached object while that object is open. For example, task
		// A gets db (first hand-out, count 1) and lookup B then gets the same db, so the count
		// rises to 2. A closes it (count 1) and B closes it (count 0, really closed). The next
		// call then opens a new object, which differs from shared, so no extra reference is added.
		if (db == shared) {
			db.acquireReference();
		}
		shared = db;
		return db;
	}
	
	/**
	 * Selects the branch that DBQuery.doInBackground or DBData.doInBackground runs.
	 */
	public static enum DBType {
		kDBGetPosts, kDBGetNotifications, kDBAddWallPosts, kDBAddProfilePosts, kDBAddNotification
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final String logTag="SQLITE";
		
		Log.d(logTag,"Creating data base...");
		
		String createUserTable ="CREATE TABLE "+userTable+" ("+
				colUserId+" TEXT PRIMARY KEY, "+
				colUserNick+" TEXT, "+
				colUserName+" TEXT, "+
				colUserPictureName+" TEXT, "+
				colUserFeeling+" INTEGER, "+
				colUserEmail+" TEXT, "+
				colUserDescription+" TEXT, "+
				colUserBadge+" INTEGER, "+
				colUserFollowsMe+" INTEGER, "+
				colUserNumFavoritedMe+" INTEGER, "+
				colUserNumMyFavorites+" INTEGER, "+
				colUserNumFollows+" INTEGER, "+
				colUserBirthday+" TEXT, "+
				colUserCity+" TEXT, "+
				colUserCountry+" TEXT, "+
				colUserTimestamp+" INTEGER );";
		
		Log.d(logTag,"Create user table: " + createUserTable);
		
		db.execSQL(createUserTable);
		
		String createTopicTable ="CREATE TABLE "+topicsTable+" ("+
				colTopicId+" TEXT PRIMARY KEY, "+
				colTopicTitle+" TEXT, "+
				colTopicDescription+" TEXT, "+
				colTopicPictureName+" TEXT, "+
				colTopicUri+" TEXT, "+
				colTopicFeeling+" INTEGER, "+
				colTopicNumFollows+" INTEGER, "+
				colTopicFollowing+" INTEGER, "+
				colTopicTimestamp+" INTEGER, "+
				colTopicSponsor+" INTEGER );";
		
		Log.d(logTag,"Create user table: " + createTopicTable);
		
		db.execSQL(createTopicTable);
		
		// The wall column holds WALL or PROFILE, written by DBData and filtered on by
		// getPostsOfType. The topic and user columns hold ids from the Topic and User tables.
		String createPostTable ="CREATE TABLE "+postTable+" ("+
				colPostID+" TEXT PRIMARY KEY, "+
				colPostText+" TEXT, "+
				colPostAuthorNick+" TEXT, "+
				colPostType+" INTEGER, "+
				colPostAuthorPicture+" TEXT, "+
				colPostLastActionType+" INTEGER, "+
				colPostMainMedia+" TEXT, "+
				colPostTime+" TEXT, "+
				colPostNumberOfReplies+" INTEGER, "+
				colPostNumberOfVotes+" INTEGER, "+
				colPostUserIsFavorite+" INTEGER, "+
				colPostVoted+" INTEGER, "+
				colPostTimestamp+" INTEGER, "+
				colPostFromWall+" INTEGER, "+
				colPostTopic+" TEXT,"+
				colPostLastUser+" TEXT, "+
				"FOREIGN KEY ("+colPostTopic+") REFERENCES "+topicsTable+" ("+colTopicId+"), "+
				"FOREIGN KEY ("+colPostLastUser+") REFERENCES "+userTable+" ("+colUserId+"))";

		
		Log.d(logTag,"Create post table: " + createPostTable);		
		
		db.execSQL(createPostTable);
		
		// mentionId is the post id concatenated with the user id (see addMention), so a repeated
		// mention of the same pair updates one row instead of adding a second.
		String createMentionsTable ="CREATE TABLE "+mentionsTable+" ("+
				colMentionsId+" TEXT PRIMARY KEY, "+
				colMentionsPost+" TEXT,"+
				colMentionsUser+" TEXT,"+
				"FOREIGN KEY ("+colMentionsPost+") REFERENCES "+postTable+" ("+colPostID+"), "+
				"FOREIGN KEY ("+colMentionsUser+") REFERENCES "+userTable+" ("+colUserId+"))";
		
		Log.d(logTag,"Create mentions table: " + createMentionsTable);
		
		db.execSQL(createMentionsTable);
		
		String createTagsTable ="CREATE TABLE "+tagsTable+" ("+
				colTagsId+" TEXT PRIMARY KEY, "+
				colTagsPost+" TEXT,"+
				colTagsTopic+" TEXT,"+
				"FOREIGN KEY ("+colTagsPost+") REFERENCES "+postTable+" ("+colPostID+"), "+
				"FOREIGN KEY ("+colTagsTopic+") REFERENCES "+topicsTable+" ("+colTopicId+"))";
		
		Log.d(logTag,"Create mentions table: " + createTagsTable);
		
		db.execSQL(createTagsTable);
		
		String createMediaTable ="CREATE TABLE "+mediaTable+" ("+
				colMediaId+" TEXT PRIMARY KEY, "+
				colMediaType+" TEXT, "+
				colMediaUrl+" TEXT, "+
				colMediaInternalUrl+" TEXT, "+
				colMediaYoutubeId+" TEXT, "+
				colMediaTimestamp+" INTEGER );";
		
		Log.d(logTag,"Create media table: " + createMediaTable);
		
		db.execSQL(createMediaTable);
		
		String createAttachementsTable ="CREATE TABLE "+attachmentsTable+" ("+
				colAttachmentsId+" TEXT PRIMARY KEY, "+
				colAttachmentPost+" TEXT,"+
				colAttachmentsMedia+" TEXT,"+
				"FOREIGN KEY ("+colAttachmentPost+") REFERENCES "+postTable+" ("+colPostID+"), "+
				"FOREIGN KEY ("+colAttachmentsMedia+") REFERENCES "+mediaTable+" ("+colMediaId+"))";
		
		Log.d(logTag,"Create attachements table: " + createAttachementsTable);
		
		db.execSQL(createAttachementsTable);
		
		String createNotificationsTable ="CREATE TABLE "+notificationsTable+" ("+
				colNotificationId+" TEXT PRIMARY KEY, "+
				colNotificationUserId+" TEXT, "+
				colNotificationUserNick+" TEXT, "+
				colNotificationUserImg+" TEXT, "+
				colNotificationMessage+" TEXT, "+
				colNotificationTopicId+" TEXT, "+
				colNotificationDate+" TEXT, "+
				colNotificationText+" TEXT, "+
				colNotificationRead+" INTEGER, "+
				colNotificationTimestamp+" INTEGER, "+
				colNotificationType+" INTEGER );";
		
		Log.d(logTag,"Create notification table: " + createNotificationsTable);
		
		db.execSQL(createNotificationsTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Returns at once. The rows, together with their topics, users, mentions, tags and media, are
	 * written later on a background thread.
	 */
	public void addPosts(List<Post> posts, boolean isFromWall){
		Log.d("SQLITE","Insert posts...");	
		
		// The task owns this handle and closes it when it finishes, so the caller must not close
		// it.
		SQLiteDatabase db = this.getWritableDatabase();
		
		DBType type;
		
		if(isFromWall){
			
			type=DBType.kDBAddWallPosts;
		}   
		else{
			
			type=DBType.kDBAddProfilePosts;
		}
			
		
		DBData dbData = new DBData(posts,type,db);
		
		dbData.execute(); 		
	}
	
	/**
	 * Upserts one user row. When dbUser is given, that handle stays open for the caller; otherwise
	 * a handle is opened here and closed at the end.
	 */
	public void addUser(User user, SQLiteDatabase dbUser){
		Log.d("SQLITE","Insert user...");	
		SQLiteDatabase db;
		
		if(dbUser!=null){//Use the caller's database if given
			db=dbUser;
		}
		else{
			db = this.getWritableDatabase();
		}
		
		String where= colUserId+"=?";
		String[] whereArgs = new String[]{String.valueOf(user.userId)};
		
		// Only these columns are written. An update leaves the others (email, city, counts and so
		// on) unchanged, and an insert leaves them null, so getUser reads them back as null
		// strings or 0.
		ContentValues cv = new ContentValues();
		
		cv.put(colUserId, user.userId);
		cv.put(colUserNick, user.nick);
		cv.put(colUserName, user.name);
		cv.put(colUserPictureName, user.pictureName);
		cv.put(colUserFeeling, user.feeling);
		cv.put(colUserBadge, user.badge);
		cv.put(colUserFollowsMe, user.followsMe);
		cv.put(colUserTimestamp, System.currentTimeMillis());
		
		// update returns the number of rows it changed. 0 means the id is not stored yet, so the
		// same values are inserted instead, giving one row per userId.
		if(db.update(userTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert user "+user.userId+"...");
			// The id column is passed as SQLite's null-column hack, which is needed only when the
			// values are empty; here they never are.
			db.insert(userTable, colUserId, cv);
		}
		else{
			Log.d("SQLITE","Updating user "+user.userId+" where "+where+"...");
		}	
		
		// Only a handle opened by this method is closed. A caller's handle is still in use, for
		// example by DBData's loop.
		if(dbUser==null){
			db.close();
		}		
	}
	
	/**
	 * Upserts one topic row with the same update-then-insert step and the same handle rule as
	 * addUser.
	 */
	public void addTopic(Topic topic, SQLiteDatabase dbTopic){
		Log.d("SQLITE","Insert topic...");	
		
		SQLiteDatabase db;
		
		if(dbTopic!=null){//Use the caller's database if given
			db=dbTopic;
		}
		else{
			db = this.getWritableDatabase();
		}
		
		String where= colTopicId+"=?";
		String[] whereArgs = new String[]{String.valueOf(topic.topicId)};
		
		ContentValues cv = new ContentValues();
		
		cv.put(colTopicId, topic.topicId);
		cv.put(colTopicTitle, topic.title);
		cv.put(colTopicDescription, topic.description);
		cv.put(colTopicPictureName, topic.pictureName);
		cv.put(colTopicUri, topic.uri);
		cv.put(colTopicFeeling, topic.feeling);
		cv.put(colTopicNumFollows, topic.nfollows);
		cv.put(colTopicFollowing, topic.following);
		cv.put(colTopicSponsor, topic.sponsor);
		cv.put(colTopicTimestamp, System.currentTimeMillis());
		
		if(db.update(topicsTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert topic "+topic.topicId+"...");
			db.insert(topicsTable, colTopicId, cv);
		}
		else{
			Log.d("SQLITE","Updating topic "+topic.topicId+" where "+where+"...");
		}	
		
		if(dbTopic==null){
			db.close();
		}
	}
	
	/**
	 * Queues the notification for an upsert on a background task, which closes the handle obtained
	 * here.
	 */
	public void addNotification(Notification notification){
		Log.d("SQLITE","Insert notification...");	
		
		SQLiteDatabase db = this.getWritableDatabase();
			
		DBType type=DBType.kDBAddNotification;
		
		DBData dbData = new DBData(notification,type,db);
		
		dbData.execute(); 
	}
	
	/**
	 * Records that a post mentions a user. It does not write the user row; DBData calls addUser
	 * just before this.
	 */
	public void addMention(Post post, User user, SQLiteDatabase db){//Mention
		Log.d("SQLITE","Insert mention...");	
		
		SQLiteDatabase dbMentions;
		
		if(db!=null){//Use the caller's database if given
			dbMentions=db;
		}
		else{
			dbMentions = this.getWritableDatabase();
		}	
		
		// The link key is a plain concatenation, for example post "p1" and user "u2" give "p12" +
		// ... more precisely "p1" + "u2" = "p1u2".
		String primaryKey=post.postId+user.userId;
		
		String where= colMentionsId+"=?";
		String[] whereArgs = new String[]{primaryKey};
		
		ContentValues cv = new ContentValues();
		
		cv.put(colMentionsId, primaryKey);
		cv.put(colMentionsPost, post.postId);
		cv.put(colMentionsUser, user.userId);
		
		// Upsert: a second call for the same post and user rewrites the existing row instead of
		// failing on the primary key.
		if(dbMentions.update(mentionsTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert mention "+user.userId+"...");
			dbMentions.insert(mentionsTable, colMentionsId, cv);
		}
		else{
			Log.d("SQLITE","Updating mention "+primaryKey+" where "+where+"...");
		}		
		
		if(db==null){
			dbMentions.close();
		}
	}
	
	/**
	 * Links a post to a tagged topic using the same update-then-insert step and handle rule as
	 * addMention.
	 */
	public void addTag(Post post, Topic topic, SQLiteDatabase db){//hashtag
		Log.d("SQLITE","Insert mention...");	
		
		SQLiteDatabase dbTags;
		
		if(db!=null){//Use the caller's database if given
			dbTags=db;
		}
		else{
			dbTags = this.getWritableDatabase();
		}		
		
		// For example, post "p1" and topic "t7" give the key "p1t7".
		String primaryKey=post.postId+topic.topicId;
		
		String where= colTagsId+"=?";
		String[] whereArgs = new String[]{primaryKey};
		
		ContentValues cv = new ContentValues();
		
		cv.put(colTagsId, primaryKey);
		cv.put(colTagsPost, post.postId);
		cv.put(colTagsTopic, topic.topicId);
		
		if(dbTags.update(tagsTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert tag "+topic.topicId+"...");
			dbTags.insert(tagsTable, colTagsId, cv);
		}
		else{
			Log.d("SQLITE","Updating tag "+primaryKey+" where "+where+"...");
		}		
		
		if(db==null){
			dbTags.close();
		}		
	}
	
	/**
	 * Upserts one media row keyed by mediaId. The timestamp records the moment of the write.
	 */
	public void addMedia(Media media, SQLiteDatabase db){
		Log.d("SQLITE","Insert media...");	
		
		SQLiteDatabase dbMedia;
		
		if(db!=null){//Use the caller's database if given
			dbMedia=db;
		}
		else{
			dbMedia = this.getWritableDatabase();
		}
		
		String where= colMediaId+"=?";
		String[] whereArgs = new String[]{String.valueOf(media.mediaId)};
		
		ContentValues cv = new ContentValues();
		
		cv.put(colMediaId, media.mediaId);
		cv.put(colMediaType, media.type);
		cv.put(colMediaUrl, media.url);
		cv.put(colMediaInternalUrl, media.internalUrl);
		cv.put(colMediaYoutubeId, media.youtubeId);
		cv.put(colMediaTimestamp, System.currentTimeMillis());
		
		if(dbMedia.update(mediaTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert media "+media.mediaId+"...");
			dbMedia.insert(mediaTable, colMediaId, cv);
		}
		else{
			Log.d("SQLITE","Updating media "+media.mediaId+" where "+where+"...");
		}		
		
		if(db==null){
			dbMedia.close();
		}		
	}
	
	/**
	 * Links a post to an attached media row. The key is the post id followed by the media id.
	 */
	public void addAttachement(Post post, Media media, SQLiteDatabase db){
		Log.d("SQLITE","Insert mention...");	
		
		SQLiteDatabase dbAttachments;
		
		if(db!=null){//Use the caller's database if given
			dbAttachments=db;
		}
		else{
			dbAttachments = this.getWritableDatabase();
		}		
		
		String primaryKey=post.postId+media.mediaId;
		
		String where= colAttachmentsId+"=?";
		String[] whereArgs = new String[]{primaryKey};
		
		ContentValues cv = new ContentValues();
		
		cv.put(colAttachmentsId, primaryKey);
		cv.put(colAttachmentPost, post.postId);
		cv.put(colAttachmentsMedia, media.mediaId);
		
		if(dbAttachments.update(attachmentsTable, cv, where, whereArgs)==0){
			Log.d("SQLITE","Insert attachement "+media.mediaId+"...");
			dbAttachments.insert(attachmentsTable, colAttachmentsId, cv);
		}
		else{
			Log.d("SQLITE","Updating attachement "+primaryKey+" where "+where+"...");
		}		
		
		if(db==null){
			dbAttachments.close();
		}
	}
	
	
	
	/**
	 * Pass WALL or PROFILE. Nothing is returned here; the List<Post> reaches
	 * delegate.dbRequestSucceded once the background query finishes.
	 */
	public void getPostsOfType(int wall){
		Log.d("SQLITE","Get Wall...");	
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		// The int is inlined into the SQL. With PROFILE the statement ends in "wall = 0".
		String query= "SELECT * FROM "+postTable+" WHERE "+colPostFromWall+" = "+wall;
		
		DBQuery dbQuery = new DBQuery(query,db,DBType.kDBGetPosts);
		
		dbQuery.execute();
	}
	
	/**
	 * When no row matches, the result is a freshly constructed User with no column copied into it,
	 * never null. Lookup of the id uses a bound argument.
	 */
	public User getUser(String userId, SQLiteDatabase db) {
		Log.d("SQLITE","Get User...");
		User user = new User();
		
		SQLiteDatabase dbUser;
		
		if(db!=null){
			dbUser=db;
		}
		else{
			dbUser=this.getReadableDatabase();
		}
		
		Cursor userCursor = dbUser.rawQuery(
				"SELECT * FROM "+userTable+" WHERE "+colUserId+" = ?",new String[]{String.valueOf(userId)});
		
		// At most one row can match because userId is the primary key.
		if(userCursor.getCount()>0){
			userCursor.moveToFirst();
			
			user.userId=userCursor.getString(userCursor.getColumnIndex(colUserId));
			
			user.nick=userCursor.getString(userCursor.getColumnIndex(colUserNick));
			
			user.name=userCursor.getString(userCursor.getColumnIndex(colUserName));
			
			user.description=userCursor.getString(userCursor.getColumnIndex(colUserDescription));
			
			user.pictureName=userCursor.getString(userCursor.getColumnIndex(colUserPictureName));
			
			user.email=userCursor.getString(userCursor.getColumnIndex(colUserEmail));
			
			user.birthday=userCursor.getString(userCursor.getColumnIndex(colUserBirthday));
			
			user.country=userCursor.getString(userCursor.getColumnIndex(colUserCountry));
			
			user.city=userCursor.getString(userCursor.getColumnIndex(colUserCity));
			
			user.numFavoritedMe=userCursor.getInt(userCursor.getColumnIndex(colUserNumFavoritedMe));
			
			user.numMyfavorites=userCursor.getInt(userCursor.getColumnIndex(colUserNumMyFavorites));
			
			user.feeling=userCursor.getInt(userCursor.getColumnIndex(colUserFeeling));
			
			user.badge=userCursor.getInt(userCursor.getColumnIndex(colUserBadge));
			
			// followsMe is stored as an integer; any non-zero value reads back as true.
			user.followsMe=userCursor.getInt(userCursor.getColumnIndex(colUserFollowsMe))==0?false:true;
			
			Log.d("SQLITE","Getting user: "+userCursor.getString(userCursor.getColumnIndex(colUserNick)));
		}		
		
		userCursor.close();
		
		// Closes the handle only if this method opened it. DBQuery passes its own handle, which it
		// closes itself after the whole loop.
		if(db==null){
			dbUser.close();
		}
		
		return user;
	}
	
	/**
	 * Returns a new, empty Topic when the id is not stored. A found row also gets its key rebuilt
	 * from the stored id and title.
	 */
	public Topic getTopic(String topicId, SQLiteDatabase db) {
		Log.d("SQLITE","Get Topic...");
		Topic topic = new Topic();
		
		SQLiteDatabase dbTopic;
		
		if(db!=null){
			dbTopic=db;
		}
		else{
			dbTopic=this.getReadableDatabase();
		}
		
		Cursor topicCursor = dbTopic.rawQuery(
				"SELECT * FROM "+topicsTable+" WHERE "+colTopicId+" = ?",new String[]{String.valueOf(topicId)});
		
		if(topicCursor.getCount()>0){
			topicCursor.moveToFirst();
			
			topic.topicId=topicCursor.getString(topicCursor.getColumnIndex(colTopicId));
			
			topic.title=topicCursor.getString(topicCursor.getColumnIndex(colTopicTitle));
			
			topic.description=topicCursor.getString(topicCursor.getColumnIndex(colTopicDescription));
			
			topic.pictureName=topicCursor.getString(topicCursor.getColumnIndex(colTopicPictureName));
			
			topic.uri=topicCursor.getString(topicCursor.getColumnIndex(colTopicUri));
			
			topic.feeling=topicCursor.getInt(topicCursor.getColumnIndex(colTopicFeeling));		
			
			topic.nfollows=topicCursor.getInt(topicCursor.getColumnIndex(colTopicNumFollows));	
			
			topic.following=topicCursor.getInt(topicCursor.getColumnIndex(colTopicFollowing));
			
			topic.sponsor=topicCursor.getInt(topicCursor.getColumnIndex(colTopicSponsor));			
			
			// The key is rebuilt from stored fields, for example id "t7" and title "News" give
			// "#[t7;News];".
			topic.key="#["+topic.topicId+";"+topic.title+"];";
			
			Log.d("SQLITE","Getting topic: "+topic.key);
		}		
		
		topicCursor.close();
		
		if(db==null){
			dbTopic.close();
		}
		
		return topic;
	}
	
	/**
	 * Returns a new, empty Media when the id is not stored. The stored timestamp is not read back.
	 */
	public Media getMedia(String mediaId, SQLiteDatabase db) {
		Log.d("SQLITE","Get Media...");
		Media media = new Media();
		
		SQLiteDatabase dbMedia;
		
		if(db!=null){
			dbMedia=db;
		}
		else{
			dbMedia=this.getReadableDatabase();
		}
		
		Cursor mediaCursor = dbMedia.rawQuery(
				"SELECT * FROM "+mediaTable+" WHERE "+colMediaId+" = ?",new String[]{String.valueOf(mediaId)});
		
		if(mediaCursor.getCount()>0){
			mediaCursor.moveToFirst();
			
			media.mediaId=mediaCursor.getString(mediaCursor.getColumnIndex(colMediaId));
			
			media.type=mediaCursor.getString(mediaCursor.getColumnIndex(colMediaType));
			
			media.url=mediaCursor.getString(mediaCursor.getColumnIndex(colMediaUrl));
			
			media.internalUrl=mediaCursor.getString(mediaCursor.getColumnIndex(colMediaInternalUrl));
			
			media.youtubeId=mediaCursor.getString(mediaCursor.getColumnIndex(colMediaYoutubeId));		
			
			
			Log.d("SQLITE","Getting media: "+media.mediaId);
		}		
		
		mediaCursor.close();
		
		if(db==null){
			dbMedia.close();
		}
		
		return media;
	}
	
	
	/**
	 * Reads every notification row with no ORDER BY clause. The List<Notification> arrives later
	 * through the delegate.
	 */
	public void getNotifications() {
		Log.d("SQLITE","Get Notifications...");	
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query= "SELECT * FROM "+notificationsTable;
		
		DBQuery dbquery = new DBQuery(query, db, DBType.kDBGetNotifications);
		
		dbquery.execute();
	}
	
	/**
	 * Returns the topic ids tagged on a post in cursor order, or an empty list when the post has
	 * none.
	 */
	public List<String> getTaggedTopicsIds(Post post, SQLiteDatabase db) {
		List<String> topicsIds = new ArrayList<String>();
		
		Log.d("SQLITE","Get Tag...");
		
		SQLiteDatabase dbTags;
		
		if(db==null){
			dbTags=this.getReadableDatabase();
		}
		else{
			dbTags=db;
		}
		
		Cursor tagCursor = dbTags.rawQuery(
				"SELECT "+colTagsTopic+" FROM "+tagsTable+" WHERE "+colTagsPost+" = ?",new String[]{String.valueOf(post.postId)});
		
		// On an empty cursor moveToFirst fails, and the count check below skips the do-while,
		// which would otherwise read a missing row.
		tagCursor.moveToFirst();
		
		if(tagCursor.getCount()>0){
			
			// The do-while reads the current row and then advances, stopping once the cursor moves
			// past the last row.
			do {
				
				String topicId = tagCursor.getString(tagCursor.getColumnIndex(colTagsTopic));
				
				Log.d("SQLITE","Getting Tag: "+topicId);
				topicsIds.add(topicId);
				
				tagCursor.moveToNext();
			} while (!tagCursor.isAfterLast());	
		}		
		
		tagCursor.close();
		
		if(db==null){
			dbTags.close();
		}
		
		return topicsIds;
	}
	
	/**
	 * Returns the ids of users mentioned by a post, read with the same empty-safe loop as
	 * getTaggedTopicsIds.
	 */
	public List<String> getMentionedUsersIds(Post post, SQLiteDatabase db) {
		List<String> usersIds = new ArrayList<String>();
		
		Log.d("SQLITE","Get Mention...");
		
		SQLiteDatabase dbMentions;
		
		if(db==null){
			dbMentions=this.getReadableDatabase();
		}
		else{
			dbMentions=db;
		}
		
		Cursor mentionCursor = dbMentions.rawQuery(
				"SELECT "+colMentionsUser+" FROM "+mentionsTable+" WHERE "+colMentionsPost+" = ?",new String[]{String.valueOf(post.postId)});
		
		mentionCursor.moveToFirst();
		
		if(mentionCursor.getCount()>0){
			
			do {
				
				String userId = mentionCursor.getString(mentionCursor.getColumnIndex(colMentionsUser));
				
				Log.d("SQLITE","Getting Mention: "+userId);
				usersIds.add(userId);
				
				mentionCursor.moveToNext();
			} while (!mentionCursor.isAfterLast());	
		}		
		
		mentionCursor.close();
		
		if(db==null){
			dbMentions.close();
		}
		
		return usersIds;
	}
	
	/**
	 * Returns the ids of media attached to a post, read with the same empty-safe loop as
	 * getTaggedTopicsIds.
	 */
	public List<String> getAttachedMediaIds(Post post, SQLiteDatabase db) {
		List<String> mediaIds = new ArrayList<String>();
		
		Log.d("SQLITE","Get Attachement...");
		
		SQLiteDatabase dbAttachments;
		
		if(db==null){
			dbAttachments=this.getReadableDatabase();
		}
		else{
			dbAttachments=db;
		}
		
		Cursor attachmentCursor = dbAttachments.rawQuery(
				"SELECT "+colAttachmentsMedia+" FROM "+attachmentsTable+" WHERE "+colAttachmentPost+" = ?",new String[]{String.valueOf(post.postId)});
		
		attachmentCursor.moveToFirst();
		
		if(attachmentCursor.getCount()>0){
			
			do {
				
				String mediaId = attachmentCursor.getString(attachmentCursor.getColumnIndex(colAttachmentsMedia));
				
				Log.d("SQLITE","Getting Attachement: "+mediaId);
				mediaIds.add(mediaId);
				
				attachmentCursor.moveToNext();
			} while (!attachmentCursor.isAfterLast());	
		}		
		
		attachmentCursor.close();
		
		if(db==null){
			dbAttachments.close();
		}
		
		return mediaIds;
	}
	
	/**
	 * Receives a List<Post> for kDBGetPosts and a List<Notification> for kDBGetNotifications.
	 */
	public interface DBDelegate {
		public void dbRequestSucceded(Object object);
	}
	
	/**
	 * One listener shared by every DBQuery this helper starts. It is called from onPostExecute, so
	 * it must be set before a read task completes.
	 */
	public DBDelegate delegate;
	
	
	/**
	 * Runs one SELECT off the main thread, turns the rows into model objects, closes its database,
	 * and then hands the list to the delegate.
	 */
	public class DBQuery extends AsyncTask<Void, Void, Object> {
		
	    /** The query */
		private String query;
		
		/** The database */
		SQLiteDatabase db;
		
		/** The type of query */
		DBType type;
					
		/*****************************CONSTRUCTORS***********************************/
		
		/* Constructor */
		public DBQuery(String query, SQLiteDatabase db, DBType type) {
			super();
			
			
			this.query = query;
			this.db = db;
			this.type = type;
		}
		
        @Override
		protected Object doInBackground(Void... params) {
        	
        	// The query text already has its values inlined, so there are no arguments to bind.
        	Cursor cursor = db.rawQuery(query,new String[]{});
			
			Object object = null;
        	
        	// Each post row is expanded into a full Post by further lookups on the same handle:
        	// last user, topic, main media, tagged topics, mentioned users and attached media.
        	if(type==DBType.kDBGetPosts){
        		
        		List<Post> posts = new ArrayList<Post>();
        		
        		if(cursor.getCount()>0){
        			cursor.moveToFirst();
        			
        			do {
        				
        				Post post = new Post();
        				
        				post.postId=cursor.getString(cursor.getColumnIndex(colPostID));
        				// Only the post id is stored; the walls match cards by cardId, which is the same id.
        				post.cardId=post.postId;
        				
        				post.comment=cursor.getString(cursor.getColumnIndex(colPostText));
        	        				
        				post.authorNickName=cursor.getString(cursor.getColumnIndex(colPostAuthorNick));
        	        				
        				post.type=cursor.getInt(cursor.getColumnIndex(colPostType));
        	        				
        				post.authorPicture=cursor.getString(cursor.getColumnIndex(colPostAuthorPicture));
        	        				
        				post.mainMediaId=cursor.getString(cursor.getColumnIndex(colPostMainMedia));
        	        				
        				post.time=cursor.getString(cursor.getColumnIndex(colPostTime));
        	        				
        				post.numberOfReplies=cursor.getInt(cursor.getColumnIndex(colPostNumberOfReplies));
        	        				
        				post.userIsFavorite=cursor.getInt(cursor.getColumnIndex(colPostUserIsFavorite));
        	        				
        				post.numberOfVotes=cursor.getInt(cursor.getColumnIndex(colPostNumberOfVotes));
        	        				
        				post.lastActionType=cursor.getInt(cursor.getColumnIndex(colPostLastActionType));
        	        				
        				post.voted=cursor.getInt(cursor.getColumnIndex(colPostVoted))==0?false:true;
        	        				
        				// Passing db makes getUser reuse this handle and leave it open. With null
        				// it would open and close a handle of its own in the middle of this loop.
        				post.lastUser=DatabaseHelper.this.getUser(cursor.getString(cursor.getColumnIndex(colPostLastUser)), db);
        	        				
        				post.topic=DatabaseHelper.this.getTopic(cursor.getString(cursor.getColumnIndex(colPostTopic)), db);
        				
        				// A post without media keeps mainMedia null, as the parser leaves it.
        				if(post.mainMediaId!=null){
        					post.mainMedia=DatabaseHelper.this.getMedia(post.mainMediaId, db);
        				}
        	        				
        				// Each tagged id becomes a full Topic. An id with no Topic row still
        				// yields an empty Topic object, so the array length always equals the
        				// number of links.
        				List<String> taggedTopicsIds = DatabaseHelper.this.getTaggedTopicsIds(post, db);	
        				
        				Object[] tagArray = new Object[taggedTopicsIds.size()];
        	        				
        				int i = 0;
        	        				
        				for(String topicId:taggedTopicsIds){
        	        					
        					Topic topic = DatabaseHelper.this.getTopic(topicId,db);
        	        					
        					tagArray[i] = topic;
        	        					
        					i++;
        				}
        	        				
        				post.mentionedBananities = tagArray ;
        	        				
        				// Mentioned users are rebuilt the same way, in Mention table order.
        				List<String> mentionedUsersIds = DatabaseHelper.this.getMentionedUsersIds(post, db);
        	        				
        				Object[] mentionArray = new Object[mentionedUsersIds.size()];
        	        				
        				i = 0;
        	        				
        				for(String userId:mentionedUsersIds){
        	        					
        					User user = DatabaseHelper.this.getUser(userId, db);
        	        					
        					mentionArray[i] = user;
        	        					
        					i++;
        				}
        	        				
        				post.mentionedUsers = mentionArray;
        	        				
        				// Attached media are rebuilt the same way. Each missing row becomes an
        				// empty Media.
        				List<String> attachedMediaId = DatabaseHelper.this.getAttachedMediaIds(post, db);
        	        				
        				Object[] mediaArray = new Object[attachedMediaId.size()];
        	        				
        				i = 0;
        	        				
        				for(String mediaId:attachedMediaId){
        	        					
        					Media media = DatabaseHelper.this.getMedia(mediaId, db);
        	        					
        					mediaArray[i] = media;
        	        					
        					i++;
        				}
        	        				
        				post.mediaArray = mediaArray;

        				
        				
        				Log.d("SQLITE","Getting Post: "+cursor.getString(cursor.getColumnIndex(colPostText)));
        				
        				posts.add(post);
        				
        				cursor.moveToNext();
        			} while (!cursor.isAfterLast());	
        		}		
        		
        		cursor.close();
        		
        		// Releases this task's reference to the handle that getPostsOfType obtained.
        		db.close();
        		
        		object = posts;
        		
        	}
        	else if(type == DBType.kDBGetNotifications){
        		List<Notification> notifications = new ArrayList<Notification>();
        		
        		// An empty table leaves an empty list, because the count check skips the loop.
        		cursor.moveToFirst();
        		
        		if(cursor.getCount()>0){
        			
        			do {
        				
        				Notification notification = new Notification();
        				
        				notification.notificationId = cursor.getString(cursor.getColumnIndex(colNotificationId));
        				
        				notification.userId = cursor.getString(cursor.getColumnIndex(colNotificationUserId));
        				
        				notification.userNick = cursor.getString(cursor.getColumnIndex(colNotificationUserNick));
        				
        				notification.userImg = cursor.getString(cursor.getColumnIndex(colNotificationUserImg));
        				
        				notification.message = cursor.getString(cursor.getColumnIndex(colNotificationMessage));        				

        				notification.topicId = cursor.getString(cursor.getColumnIndex(colNotificationTopicId));
        				
        				notification.date = cursor.getString(cursor.getColumnIndex(colNotificationDate));
        				
        				notification.text = cursor.getString(cursor.getColumnIndex(colNotificationText));
        				
        				notification.type = cursor.getInt(cursor.getColumnIndex(colNotificationType));
        				
        				notification.read = cursor.getInt(cursor.getColumnIndex(colNotificationRead)) != 0 ? true:false;
        				
        				// Each notification also gets a Topic looked up by its topicId. This is an
        				// empty Topic when no such row is stored.
        				notification.topic = DatabaseHelper.this.getTopic(cursor.getString(cursor.getColumnIndex(colNotificationTopicId)), db);        				

        				Log.d("SQLITE","Getting Notification: "+notification.notificationId);
        				
        				notifications.add(notification);
        				
        				cursor.moveToNext();
        			} while (!cursor.isAfterLast());	
        			
        		}		
        		
        		cursor.close();
        		
        		// Releases this task's reference to the handle that getNotifications obtained.
        		db.close();
        		
        		object = notifications;
        	}
        	
        	// Any other DBType leaves object null, and the delegate receives null.
        	return object;
        }

        @Override
		protected void onPostExecute(Object object) {
        	// AsyncTask runs this on the main thread, so the delegate can update views directly.
        	delegate.dbRequestSucceded(object);
        }
     }
	
	/**
	 * Deletes only Post rows matching each id and then closes the handle. Mention, Tag and
	 * Attachment rows for those posts, and the linked users, topics and media, stay in place.
	 */
	public void removePosts(List<Post> postsToDelete) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		for (Post post : postsToDelete){
			String where= colPostID+"=?";
			if(db.delete(postTable, where, new String[]{String.valueOf(post.postId)})>0){
				Log.d("SQLITE","Deleted post "+post.postId+"...");
			}
		}
		db.close();
	}
	
	/**
	 * Writes either a list of posts with all their related rows, or one notification, off the main
	 * thread, and then closes the handle it was given.
	 */
	public class DBData extends AsyncTask<Void, Void, Void> {
		
	    /** The data to store */
		Object object;
		
		/** The database */
		SQLiteDatabase db;
		
		/** The type of query */
		DBType type;
					
		/*****************************CONSTRUCTORS***********************************/
		
		/* Constructor */
		public DBData(Object object, DBType type, SQLiteDatabase db) {
			super();
			
			this.object = object;
			this.db = db;
			this.type = type;
		}
		
        @Override
		protected Void doInBackground(Void... params) {
        	
        	if(type==DBType.kDBAddWallPosts || type==DBType.kDBAddProfilePosts){
        		// The caller must pass a List<Post> for either post type, or this cast fails with
        		// a ClassCastException.
        		List<Post> posts =(List<Post>)object;
				
        		for(Post post : posts){
    				String where= colPostID+"=?";
    				String[] whereArgs = new String[]{String.valueOf(post.postId)};
    				
    				// Each post's values are built up while its related rows are written, and the
    				// Post row itself is upserted last.
    				ContentValues cv = new ContentValues();
    				
    				cv.put(colPostID, post.postId);
    				cv.put(colPostText, post.comment);
    				cv.put(colPostAuthorNick, post.authorNickName);
    				cv.put(colPostType, post.type);
    				cv.put(colPostAuthorPicture, post.authorPicture);
    				cv.put(colPostLastActionType, post.lastActionType);
    				cv.put(colPostMainMedia, post.mainMediaId);
    				cv.put(colPostTime, post.time);
    				cv.put(colPostNumberOfReplies, post.numberOfReplies);
    				cv.put(colPostNumberOfVotes, post.numberOfVotes);
    				cv.put(colPostUserIsFavorite, post.userIsFavorite);
    				cv.put(colPostVoted, post.voted);
    				
    				// The topic row is upserted and its id stored, so the DBQuery rebuild can find
    				// it. Without a topic the column stays null, and the reader then gets an empty
    				// Topic.
    				if(post.topic!=null){
    					cv.put(colPostTopic, post.topic.topicId);
    					DatabaseHelper.this.addTopic(post.topic,db);
    				}
    								
    				
    				if(post.lastUser!=null){
    					DatabaseHelper.this.addUser(post.lastUser,db);
    					cv.put(colPostLastUser, post.lastUser.userId);
    				}
    				
    				// Each mentioned user is stored as a User row and as a Mention link. Both
    				// calls reuse db, so neither closes it.
    				if(post.mentionedUsers!=null){
    					for(Object object : post.mentionedUsers){
    						User user =(User)object;
    						DatabaseHelper.this.addUser(user, db);
    						DatabaseHelper.this.addMention(post, user, db);
    					}
    				}
    					
    				// Each tagged topic gets a Topic row plus a Tag link. The elements must be
    				// Topic instances.
    				if(post.mentionedBananities!=null){
    					for(Object object : post.mentionedBananities){
    						Topic topic =(Topic)object;
    						DatabaseHelper.this.addTopic(topic, db);
    						DatabaseHelper.this.addTag(post, topic, db);
    					}
    				}
    				
    				// Each attached media gets a Media row plus an Attachment link. The main media
    				// id is stored only as a column value and is not upserted here.
    				if(post.mediaArray!=null){
    					for(Object object : post.mediaArray){
    						Media media =(Media)object;
    						DatabaseHelper.this.addMedia(media, db);
    						DatabaseHelper.this.addAttachement(post, media, db);
    					}
    				}
    				
    				// Records which feed the post came from, matching the value that
    				// getPostsOfType filters on.
    				if(type==DBType.kDBAddWallPosts){
    					cv.put(colPostFromWall,WALL);
    				}
    				else{
    					cv.put(colPostFromWall,PROFILE);
    				}		
    				
    				// Update-then-insert keeps one row per postId. A post already stored from the
    				// other feed has its wall value overwritten by this call's type.
    				if(db.update(postTable, cv, where, whereArgs)==0){
    					Log.d("SQLITE","Insert post "+post.postId+"...");
    					db.insert(postTable, colPostID, cv);
    				}
    				else{
    					Log.d("SQLITE","Updating post "+post.postId+" where "+where+"...");
    				}	
        		}
        		
        		// Closed only after every post and every nested helper call has finished with this
        		// handle.
        		db.close();
        		
        		return null;
        		  			
        	}
        	else if(type==DBType.kDBAddNotification){
        		Notification notification = (Notification)object;
        		
        		String where= colNotificationId+"=?";
        		String[] whereArgs = new String[]{String.valueOf(notification.notificationId)};
        		
        		ContentValues cv = new ContentValues();
        		
        		cv.put(colNotificationId, notification.notificationId);
        		cv.put(colNotificationUserId, notification.userId);
        		cv.put(colNotificationUserNick, notification.userNick);
        		cv.put(colNotificationUserImg, notification.userImg);
        		cv.put(colNotificationMessage, notification.message);
        		cv.put(colNotificationTopicId, notification.topicId);
        		cv.put(colNotificationDate, notification.date);
        		cv.put(colNotificationText, notification.text);
        		cv.put(colNotificationType, notification.type);
        		// The boolean is stored as 1 or 0 and read back in DBQuery as non-zero means true.
        		cv.put(colNotificationRead, notification.read);        		
        		cv.put(colNotificationTimestamp, System.currentTimeMillis());
        		
        		
        		// Same upsert: one row per notificationId, so a repeated notification refreshes
        		// the stored row.
        		if(db.update(notificationsTable, cv, where, whereArgs)==0){
        			Log.d("SQLITE","Insert notifications "+notification.notificationId+"...");
        			db.insert(notificationsTable, colNotificationId, cv);
        		}
        		else{
        			Log.d("SQLITE","Updating notification "+notification.notificationId+" where "+where+"...");
        		}		
        		
        		// Releases this task's reference to the handle obtained by addNotification.
        		db.close();
        	}
        	
        	return null;
        }

		protected void onPostExecute() {
         
        }
     } 
	
}

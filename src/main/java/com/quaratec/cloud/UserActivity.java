/*
 * Parse-backed record of a social event (comment, like, thumbs-up, tag, mention, follow, invite)
 * that links an acting user, a target person, optional media and an optional parent activity.
 * Static factories fill these fields, usually taking the acting user from the current Parse user.
 * The data field holds a JSON object with a caption, a list of liker object ids, or tag
 * coordinates. likeInBackground and unlikeInBackground keep that likes list and a matching
 * thumbs-up activity in step, and saveMentions turns @names in a caption into mention activities.
 */
package com.quaratec.cloud;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Activity")
public class UserActivity extends ParseObject {
	public static final boolean DEBUG_METHOD_CALLS = false;

	public static final boolean DEBUG_THIS = false;

	public static final String
		CLASS_NAME = UserActivity.class.getName();

	public static final String
		NULL_ACTIVITY_ID = "";

	/**
	 * Values stored under KEY_TYPE; note that a follow is stored as "track", so queries must use
	 * the constant rather than the word "follow".
	 */
	public static final String
		TYPE_COMMENT = "comment",
		TYPE_FOLLOW = "track",
		TYPE_INVITE = "invite",
		TYPE_LIKE = "like",
		TYPE_MENTION = "mention",
		TYPE_TAG = "tag",
		TYPE_THUMBS_UP = "thumbsup";
	/**
	 * Column names in the Parse "Activity" class; KEY_CREATED_AT and KEY_OBJECT_ID name Parse's
	 * built-in columns.
	 */
	public static final String
		KEY_ACTIVITY = "activity",

		KEY_DATA = "data",
		KEY_CREATED_AT = "createdAt",
		KEY_FLAG = "flag",
		KEY_LOCATION = "location",
		KEY_MEDIA = "media",
		KEY_OBJECT_ID = "objectId",
		KEY_PERSON = "person",
		KEY_TYPE = "type",
		KEY_USER = "user",
		KEY_USERNAME = "username";

	static final String TAG = "Activity";

	/**
	 * Parse needs a public no-argument constructor to build subclass instances when fetching rows.
	 */
	public UserActivity() {
		super();
	}

	public UserActivity(String type) {
		super();
		setType(type);
	}

	public void setUser(ParseUser value) {
		put(KEY_USER, value);
	}

	public void setPerson(ParseUser value) {
		put(KEY_PERSON, value);
	}

	public ParseUser getPerson() {
		return getParseUser(KEY_PERSON);
	}

	public void setData(JSONObject value) {
		put(KEY_DATA, value);
	}

	public void setActivity(UserActivity value) {
		put(KEY_ACTIVITY, value);
	}

	/**
	 * Serialises the box as text, e.g. (10, 20, 640, 480) becomes "{{10,20},{640,480}}" under
	 * "coords", replacing any caption or likes already in data.
	 */
	public void setData(int left, int top, int right, int bottom) throws JSONException {
		JSONObject json = new JSONObject();
		StringBuilder sb = new StringBuilder();
		sb.append("{{").append(left).append(",").append(top).append("},{").append(right).append(",").append(bottom).append("}}");
		String coords = sb.toString();
		json.put("coords", coords);
		setData(json);
	}

	public JSONObject getData() {
		return getJSONObject(KEY_DATA);
	}

	public void setMedia(ParseObject media) {
		put(KEY_MEDIA, media);
	}

	public String getType() {
		return getString(KEY_TYPE);
	}

	public void setType(String value) {
		put(KEY_TYPE, value);
	}

	public ParseUser getUser() {
		return getParseUser(KEY_USER);
	}

	public Media getMedia() {
		return (Media)getParseObject(KEY_MEDIA);
	}

	/**
	 * Strips the braces and splits on commas to get four numbers, then scales left and top by
	 * display/stored size, e.g. "{{200,100},{1000,1000}}" on a 500x500 display gives ratios 0.5,
	 * so left 100 and top 50; right and bottom are set to the display size itself.
	 */
	public Rect getDataAsRect(int displayWidth, int displayHeight) throws JSONException {
		Rect rect = null;
		JSONObject data = getJSONObject(KEY_DATA);
		String coords = data.getString("coords");
		coords = coords.replace("}", "");
		coords = coords.replace("{", "");
		String[] array = coords.split(",");
		final double left = Double.parseDouble(array[0].trim());
		final double top = Double.parseDouble(array[1].trim());
		final double width  = Double.parseDouble(array[2].trim());
		final double height = Double.parseDouble(array[3].trim());
		final double horizontalRatio = displayWidth / width;
		final double verticalRatio = displayHeight / height;
		rect = new Rect((int)(left * horizontalRatio), (int)(top * verticalRatio), displayWidth, displayHeight);
		return rect;
	}

	/**
	 * Returns null and logs when data has no "caption" key.
	 */
	public String getDataCaption() {
		String result = null;
		try {
			result = getJSONObject(KEY_DATA).getString("caption");
		}
		catch (JSONException e) {
			Dlog.e(CLASS_NAME + ".()", "getDataCaption: " + e.getMessage(), DEBUG_METHOD_CALLS);
		}
		return result;
	}

	/**
	 * Any failure, including a wrong element type in the cast, is logged and yields null, and so
	 * does a missing data map.
	 */
	public List<String> getDataLikes() {
		List<String> result = null;
		try {
			Map<String, Object> map = getMap(KEY_DATA);
			if (map != null) {
				result = (List<String>)map.get("likes");
			}
		}
		catch (Exception e) {
			Dlog.e(CLASS_NAME + ".()", "getDataLikes: " + e.getMessage(), DEBUG_METHOD_CALLS);
		}
		return result;
	}

	/**
	 * Does nothing when data is absent; otherwise the map is written back under KEY_DATA so the
	 * new list is part of the next save.
	 */
	public void putDataLikes(List<String> value) {
		try {
			Map<String, Object> map = getMap(KEY_DATA);
			if (map != null) {
				map.put("likes", value);
				put(KEY_DATA, map);
			}
		}
		catch (Exception e) {
			Dlog.e(CLASS_NAME + ".()", "putDataLikes: " + e.getMessage(), DEBUG_METHOD_CALLS);
		}
	}


	/**
	 * False when there is no likes list; otherwise checks for the current user's object id in it.
	 */
	public boolean likedByCurrentUser() {
		boolean liked = false;
		final List<String> list = getDataLikes();
		if (list != null) {
			liked = list.contains(ParseUser.getCurrentUser().getObjectId());
		}
		return liked;
	}

	/**
	 * Compares object ids, so two different ParseUser instances for one account count as equal;
	 * false if either user is missing.
	 */
	public boolean currentUserIsCreator() {
		boolean result = false;
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseUser thisUser = getUser();
		if (currentUser != null && thisUser != null) {
			result = currentUser.getObjectId().equals(thisUser.getObjectId());
		}
		return result;
	}

	/**
	 * The server function's return value is dropped; the callback sees only the error, if any.
	 */
	public void reportInBackground(final Media.ReportCallback callback) {
		CloudManager.invokeReport(this, new FunctionCallback<Object>() {
			@Override
			public void done(Object object, ParseException pe) {
				if (callback != null) callback.done(pe);
			}
		});
	}

	/**
	 * Adds the current user's id to this comment's likes, builds a thumbs-up pointing at this
	 * comment and saves both in one batch. The callback is called without a null check, so callers
	 * must pass one.
	 */
	public void likeInBackground(final SaveCallback callback) {
		Dlog.v(CLASS_NAME + ".()", "likeInBackground: " + this, DEBUG_METHOD_CALLS);
		List<UserActivity> list = new ArrayList<UserActivity>();
		final List<String> likes = getDataLikes();
		likes.add(ParseUser.getCurrentUser().getObjectId());
		putDataLikes(likes);
		list.add(newThumbsUpActivity(this));
		list.add(this);
		saveAllInBackground(list, new SaveCallback() {
			@Override
			public void done(ParseException pe) {
				Dlog.v(CLASS_NAME + ".()", "likeInBackground::SaveCallback.done: exception = " + (pe != null? pe.getMessage(): "null"), DEBUG_METHOD_CALLS);
				callback.done(pe);
			}
		});
	}

	/**
	 * Removes the current user's id from likes and saves this object; only after that save
	 * succeeds does it look up and delete the user's thumbs-up for this activity. The callback
	 * fires straight after the save result, before the lookup or delete finishes, and their errors
	 * are only logged.
	 */
	public void unlikeInBackground(final SaveCallback callback) {
		final List<String> list = getDataLikes();
		final ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
		query.whereEqualTo(KEY_TYPE, TYPE_THUMBS_UP);
		query.whereEqualTo(KEY_USER, ParseUser.getCurrentUser());
		query.whereEqualTo(KEY_ACTIVITY, this);
		// Deletes at most one thumbs-up per call.
		query.setLimit(1);
		list.remove(ParseUser.getCurrentUser().getObjectId());
		putDataLikes(list);
		saveInBackground(new SaveCallback(){
			@Override
			public void done(ParseException pe) {
				Dlog.v(CLASS_NAME + ".()", "unlikeInBackground::SaveCallback.done: exception = " + (pe != null? pe.getMessage(): "null"), DEBUG_METHOD_CALLS);
				if (pe == null) {
					query.findInBackground(new FindCallback<UserActivity>() {
						@Override
						public void done(List<UserActivity> results, ParseException pe) {
							if (pe == null) {
								Dlog.v(CLASS_NAME + ".()", "unlikeInBackground::SaveCallback.done::FindCallback.done: items = " + results.size(), DEBUG_METHOD_CALLS);
								if (results.size() > 0) {
									deleteAllInBackground(results, new DeleteCallback() {
										@Override
										public void done(ParseException pe) {
											Dlog.v(CLASS_NAME + ".()", "unlikeInBackground::SaveCallback.done::FindCallback.done::DeleteCallback.done: " + (pe != null? pe.getMessage(): "null"), DEBUG_METHOD_CALLS);
										}
									});
								}
							}
							else {
								Dlog.e(CLASS_NAME + ".()", "unlikeInBackground::FindCallback.done: " + pe.getMessage(), DEBUG_METHOD_CALLS);
							}
						}
					});
				}
				if (callback != null) callback.done(pe);
			}
		});
	}

	/**
	 * The person notified is the media's owner.
	 */
	public static UserActivity newLikeActivity(Media media) {
		UserActivity result = new UserActivity(TYPE_LIKE);
		result.setMedia(media);
		result.setUser(ParseUser.getCurrentUser());
		result.setPerson(media.getFromUser());
		return result;
	}

	/**
	 * Rescales the tap point from the shown image width to the high-res photo width, then stores
	 * it with the high-res size as the reference box that getDataAsRect later divides by.
	 */
	public static UserActivity newTagActivity(Media media, ParseUser person, Point coords, int imageWidth) throws JSONException {
		final UserActivity result = new UserActivity(TYPE_TAG);
		final double factor = (double) Media.PHOTO_SIZE_HIGHRES.x / imageWidth;
		// The compound assignment truncates to int and changes the caller's Point, e.g. with a
		// factor of 2, (100, 50) becomes (200, 100).
		coords.x *= factor;
		coords.y *= factor;
		result.setMedia(media);
		result.setPerson(person);
		result.setUser(ParseUser.getCurrentUser());
		result.setData(coords.x, coords.y, Media.PHOTO_SIZE_HIGHRES.x, Media.PHOTO_SIZE_HIGHRES.y);
		return result;
	}

	public static void saveMentions(final Media media, String caption, final UserActivity comment) {
		List<String> list = getTaggedUsers(caption);
		if (list.size() == 0) return;
		ParseQuery<ParseUser> query = ParseQuery.getQuery(ParseUser.class);
		query.whereContainedIn("username", list);
		query.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> users, ParseException e) {
				if (users != null) {
					List<UserActivity> list = new ArrayList<UserActivity>();
					for (ParseUser user : users) {
						UserActivity activity = new UserActivity(UserActivity.TYPE_MENTION);
						activity.setMedia(media);
						activity.setPerson(user);
						activity.setUser(ParseUser.getCurrentUser());
						if (comment != null) activity.setActivity(comment);
						list.add(activity);
					}
					if (list.size() > 0) saveAllInBackground(list);
				}
			}
		});
	}

	private static List<String> getTaggedUsers(String text) {
		List<String> result = new ArrayList<String>();
		if (!TextUtils.isEmpty(text)) {
			Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				int start = matcher.start() + 1;
				int end = matcher.end();
				if (start != end) {
					String person = text.substring(start, end);
					// Since && binds tighter than ||, "help" in any case is kept regardless of
					// length, and other names need 5 to 30 characters.
					if (person.equalsIgnoreCase("help") || person.length() >= 5 && person.length() <= 30) {
						result.add(person);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The empty "likes" list is needed because likeInBackground adds to it without a null check.
	 */
	public static UserActivity newCommentActivity(Media media, String value) throws JSONException {
		UserActivity result = new UserActivity(TYPE_COMMENT);
		result.setMedia(media);
		result.setUser(ParseUser.getCurrentUser());
		result.setData(new JSONObject().put("caption", value).put("likes", new ArrayList<String>()));
		result.setPerson(media.getFromUser());
		return result;
	}

	/**
	 * Notifies the comment's author and copies the comment's media so the thumbs-up shows up
	 * alongside it.
	 */
	public static UserActivity newThumbsUpActivity(UserActivity comment) {
		UserActivity result = new UserActivity(TYPE_THUMBS_UP);
		result.setMedia(comment.getMedia());
		result.setUser(ParseUser.getCurrentUser());
		result.setActivity(comment);
		result.setPerson(comment.getUser());
		return result;
	}

	public static UserActivity newTrackActivity(User user, User person) {
		UserActivity result = new UserActivity(TYPE_FOLLOW);
		result.setUser(user);
		result.setPerson(person);
		return result;
	}


	//===================================================================================================	OVERRIDES

	@Override
	public String toString() {
		String result = "Activity (" + getObjectId() + ", " + getString(KEY_TYPE) + ")";
		return result;
	}
}

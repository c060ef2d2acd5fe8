/*
 * Pages through users whose search keywords match a typed phrase, keeping results in memory for
 * access by position. query(int) allows one request at a time, uses the current list size as the
 * skip offset and reports each outcome to the Listener. The private query runs a case-insensitive
 * regex search; if that request fails it retries with exact username or canonical-name matches.
 * Both paths exclude users the current user is blocked by and sort results by closeness to the
 * phrase.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.quaratec.utility.Dlog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserSearchProvider {
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	public static final String
			CLASS_NAME = UserSearchProvider.class.getName();
	public static final String
			USER_NAME_KEY = "name";

	/**
	 * total is the number of users in this page, or -1 when the request failed.
	 */
	public interface Listener {
		void onResults(int skip, int limit, int total, Exception exception);
	}

	/**
	 * True while a request is pending; further query calls are ignored until it clears.
	 */
	private boolean mIsBusy = false;
	private List<User> mUserList = new ArrayList<>();
	/**
	 * Set after the first successful response, even a full page, so later query calls do nothing
	 * for this provider.
	 */
	private boolean mEOS = false;
	private String mKeyword;
	private Listener mListener;

	public UserSearchProvider(String keyword) {
		mKeyword = keyword;
	}

	public void query(final int limit) {
		Dlog.v(CLASS_NAME + ".query()", "query: count = " + limit + ", eos = " + mEOS + ", isBusy = " + mIsBusy, DEBUG_METHOD_CALLS);
		if (!mIsBusy && !mEOS) {
			mIsBusy = true;
			// Results so far set the offset, e.g. 20 held users means the next page starts at 20.
			final int skip = mUserList.size();
			query(skip, limit, new FindCallback<User>() {
				@Override
				public void done(List<User> results, ParseException pe) {
					// Stays -1 on any error or null list, and the list is left unchanged.
					int count = -1;
					if (pe == null && results != null) {
						count = results.size();
						mEOS = true;
						if (results.size() > 0) {
							mUserList.addAll(results);
						}
					}
					// Cleared before notifying so the listener may call query again from
					// onResults.
					mIsBusy = false;
					if (mListener != null) {
						mListener.onResults(skip, limit, count, pe);
					}
				}
			});
		}
	}

	private void query(final int skip, final int limit, final FindCallback<User> callback) {
		Dlog.v(CLASS_NAME + ".query()", "query: skip = " + skip + ", limit = " + limit, DEBUG_METHOD_CALLS);
		final String searchText;
		// A leading '@' is dropped so "@ann" searches for "ann".
		if (mKeyword.startsWith("@")) {
			searchText = mKeyword.substring(1);
		} else {
			searchText = mKeyword;
		}
		String temp = "";
		// Each word becomes a lookahead, so "ann lee" gives "^(?=.*ann.*)(?=.*lee.*).+", which
		// matches keywords containing both words in any order.
		final String[] keywords = searchText.split("\\s+");
		for (String keyword : keywords) {
			temp += String.format("(?=.*%s.*)", keyword);
		}
		String regex = String.format("^%s.+", temp);
		ParseQuery<User> searchQuery = ParseQuery.getQuery(User.class);
		// The "i" option makes the match case-insensitive.
		searchQuery.whereMatches("keywords", regex, "i");
		searchQuery.setSkip(skip);
		searchQuery.setLimit(limit);

		// exclude blocking users
		final List<String> blockingUserIds = ((User) User.getCurrentUser()).getBlockingUserIds();
		if (blockingUserIds != null) {
			searchQuery.whereNotContainedIn("objectId", blockingUserIds);
		}

		searchQuery.findInBackground(new FindCallback<User>() {
			@Override
			public void done(List<User> results, ParseException parseException) {
				if (parseException != null) {
					// fall back to exact username / name matches if the regex query failed
					ParseQuery<User> usernameQuery = ParseQuery.getQuery(User.class);
					usernameQuery.whereEqualTo("registered", true);
					usernameQuery.whereEqualTo("username", searchText.toLowerCase());

					ParseQuery<User> nameQuery = ParseQuery.getQuery(User.class);
					nameQuery.whereEqualTo("registered", true);
					nameQuery.whereEqualTo("canonicalName", searchText);

					// Either exact username (lowercased) or exact canonical name matches; the
					// combined query also requires a registered user with an email and reuses the
					// same paging and block list.
					List<ParseQuery<User>> queries = Arrays.asList(usernameQuery, nameQuery);
					ParseQuery<User> fallbackQuery = ParseQuery.or(queries);
					fallbackQuery.whereEqualTo("registered", true);
					fallbackQuery.whereExists("email");
					fallbackQuery.setSkip(skip);
					fallbackQuery.setLimit(limit);
					if (blockingUserIds != null) {
						fallbackQuery.whereNotContainedIn("objectId", blockingUserIds);
					}

					fallbackQuery.findInBackground(new FindCallback<User>() {
						@Override
						public void done(List<User> fallbackResults, ParseException exception) {
							if (fallbackResults != null) {
								Collections.sort(fallbackResults, new UserComparator(searchText.toLowerCase()));
							}
							// The fallback's own error reaches query(int) with its null list.
							callback.done(fallbackResults, exception);
						}
					});
				} else {
					if (results != null) {
						Collections.sort(results, new UserComparator(searchText.toLowerCase()));
					}
					callback.done(results, null);
				}
			}
		});
	}

	/**
	 * Throws for positions at or beyond size().
	 */
	public User get(int position) {
		return mUserList.get(position);
	}

	public int size() {
		return mUserList.size();
	}

	public boolean eos() {
		return mEOS;
	}

	public boolean busy() {
		return mIsBusy;
	}

	public String getKeyword() {
		return mKeyword;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	//================================================================================ NESTED TYPES
	//
	//	 _   _           _           _______
	//	| \ | |         | |         |__   __|
	//	|  \| | ___  ___| |_ ___  __| |  | |_   _ _ __   ___  ___
	//	| . ` |/ _ \/ __| __/ _ \/ _` |  | | | | | '_ \ / _ \/ __|
	//	| |\  |  __/\__ \ ||  __/ (_| |  | | |_| | |_) |  __/\__ \
	//	|_| \_|\___||___/\__\___|\__,_|  |_|\__, | .__/ \___||___/
	//	                                     __/ | |
	//	                                    |___/|_|
	//

	private class UserComparator implements Comparator<User> {
		/**
		 * Orders by how well a user matches the phrase; it must already be lowercase since it is
		 * compared with lowercased names.
		 */
		private final String mLowerCaseSearchText;

		public UserComparator(String lowerCaseSearchText) {
			mLowerCaseSearchText = lowerCaseSearchText;
		}

		@Override
		public int compare(User lhs, User rhs) {
			// Starting at -1 means that when only rhs lacks a username, lhs sorts first.
			int result = -1;
			final String name1 = lhs.getString(USER_NAME_KEY);
			final String name2 = rhs.getString(USER_NAME_KEY);
			final String usernameX = lhs.getUsername();
			final String usernameY = rhs.getUsername();

			final String lowerName1 = name1 != null ? name1.toLowerCase() : null;
			final String lowerName2 = name2 != null ? name2.toLowerCase() : null;
			final String lowerUsernameX = usernameX != null ? usernameX.toLowerCase() : null;
			final String lowerUsernameY = usernameY != null ? usernameY.toLowerCase() : null;

			final boolean exact1 = TextUtils.equals(lowerUsernameX, mLowerCaseSearchText) || TextUtils.equals(lowerName1, mLowerCaseSearchText);
			final boolean exact2 = TextUtils.equals(lowerUsernameY, mLowerCaseSearchText) || TextUtils.equals(lowerName2, mLowerCaseSearchText);

			// Exact username or name matches come first, then usernames starting with the phrase,
			// then the rest by username, e.g. for "ann": "ann", "anna", "bob".
			if (exact1 && !exact2) {
				result = -1;
			} else if (exact2 && !exact1) {
				result = 1;
			} else if (lowerUsernameX != null && lowerUsernameY != null && lowerUsernameX.startsWith(mLowerCaseSearchText) && !lowerUsernameY.startsWith(mLowerCaseSearchText)) {
				result = -1;
			} else if (lowerUsernameX != null && lowerUsernameY != null && !lowerUsernameX.startsWith(mLowerCaseSearchText) && lowerUsernameY.startsWith(mLowerCaseSearchText)) {
				result = 1;
			} else if (lowerUsernameX != null && lowerUsernameY != null) {
				// Plain alphabetical order once neither rule above separates the two users.
				result = lowerUsernameX.compareTo(lowerUsernameY);
			} else {
				// one of the usernames is null, so it's technically not a match...
				if (lowerUsernameX == null) {
					// A missing username sorts after one that exists; two missing ones tie.
					result = lowerUsernameY != null ? 1 : 0;
				}
			}

			return result;
		}
	}
}

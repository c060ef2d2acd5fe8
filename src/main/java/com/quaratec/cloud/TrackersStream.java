/*
 * Loads a stream of "track" activities that either name the given user as the tracked person or as
 * the tracker. For each loaded entry it also records how the currently signed-in user relates to
 * the other party. getQuery defines the feed. sync and more wrap the superclass loading, then run
 * a second query for the current user's invite and track activities naming those people, and fill
 * mTrackerStatus by stream position. Callers receive the superclass's count and actual only after
 * that second query returns.
 */
package com.quaratec.cloud;

import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackersStream extends Stream<UserActivity>
{
	/**
	 * When true, entries are activities where mUser is the tracked person, and the other party
	 * comes from getUser. When false, mUser is the tracker and the other party comes from
	 * getPerson.
	 */
	private final boolean mTracker;
	private final User mUser;
	/**
	 * Relation codes indexed like the stream's entries. sync replaces this list and more appends
	 * to it.
	 */
	private List<Integer> mTrackerStatus = new ArrayList<Integer>();

	public TrackersStream(User user, boolean trackers)
	{
		mUser = user;
		mTracker = trackers;
	}

	@Override
	protected ParseQuery<UserActivity> getQuery()
	{
		ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
		// Newest activities come first.
		query.orderByDescending("createdAt");

		query.whereEqualTo("type", "track");

		if (mTracker)
		{
			query.whereEqualTo("person", mUser);
			// Including the tracker lets getUser return a loaded user whose username the status
			// lookup can compare.
			query.include("user");
		}
		else
		{
			query.whereEqualTo("user", mUser);
			query.include("person");
		}
		return query;
	}

	@Override
	public void sync(final int count, final boolean ascending, final Stream.Callback callback)
	{
		super.sync(count, ascending, new Stream.Callback()
		{

			@Override
			public void done(final int count, final int actual, final Exception exception)
			{
				if (exception == null)
				{
					// The other party of every loaded entry becomes the person filter of the
					// status query.
					final List<ParseUser> users = new ArrayList<ParseUser>(count);
					for (int i = 0; i < size(); i++)
					{
						users.add(mTracker ? get(i).getUser() : get(i).getPerson());
					}
					ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
					query.whereContainedIn("type",
							Arrays.asList(new String[] { "invite", "track" }));
					query.whereEqualTo("user", ParseUser.getCurrentUser());
					query.include("person");
					query.whereContainedIn("person", users);
					// The status query returns at most 200 activities.
					query.setLimit(200);
					query.findInBackground(new FindCallback<UserActivity>()
					{
						@Override
						public void done(final List<UserActivity> activities, final ParseException e)
						{
							// -2: no relation, 0: tracking, -1: invited
							List<Integer> trackerStatus = new ArrayList<Integer>(
									actual < 0 ? 0 : actual);
							// Every position starts at -2, so an entry with no matching activity
							// reads as no relation.
							for (int i = 0; i < actual; i++)
							{
								trackerStatus.add(-2);
							}

							for (int j = 0; activities != null && j < activities.size(); j++)
							{
								UserActivity userActivity = activities.get(j);

								ParseUser activityUser = userActivity.getPerson();
								if (activityUser != null)
								{
									String username = activityUser.getUsername();

									// Activities are matched to entries by username, and break
									// keeps only the first matching position. For example, a
									// "track" activity whose person matches entry 2 sets position
									// 2 to 0.
									for (int i = 0; i < size(); i++)
									{
										ParseUser tracker = mTracker ? get(i).getUser() : get(i)
												.getPerson();
										if (tracker != null
												&& TextUtils.equals(username,
														tracker.getUsername()))
										{
											if (TextUtils.equals(userActivity.getType(),
													"track"))
											{
												trackerStatus.set(i, 0);
											}
											else if (TextUtils.equals(userActivity.getType(),
													"invite"))
											{
												trackerStatus.set(i, -1);
											}
											break;
										}
									}
								}
							}

							// The list is swapped in only once the status query has finished.
							mTrackerStatus = trackerStatus;
							// The status query's own error reaches the caller.
							callback.done(count, actual, e);
						}
					});
				}
				else callback.done(count, actual, exception);
			}
		});
	}

	@Override
	public void more(final int count, final Stream.Callback callback)
	{
		// The size before loading marks where new entries begin, so only those entries are looked
		// up and updated.
		final int previousTotal = size();
		super.more(count, new Stream.Callback()
		{

			@Override
			public void done(final int count, final int actual, final Exception exception)
			{
				final List<ParseUser> users = new ArrayList<ParseUser>(count);
				for (int i = previousTotal; i < size(); i++)
				{
					users.add(mTracker ? get(i).getUser() : get(i).getPerson());
				}
				ParseQuery<UserActivity> query = ParseQuery.getQuery(UserActivity.class);
				query.whereContainedIn("type",
						Arrays.asList(new String[] { "invite", "track" }));
				query.whereEqualTo("user", ParseUser.getCurrentUser());
				query.include("person");
				query.whereContainedIn("person", users);
				query.setLimit(200);
				query.findInBackground(new FindCallback<UserActivity>()
				{
					@Override
					public void done(final List<UserActivity> activities, final ParseException e)
					{
						// An actual of -1 forwards the superclass exception and leaves the status
						// list untouched.
						if (actual == -1)
						{
							callback.done(count, actual, exception);
						}
						else
						{
							List<Integer> requestStates = new ArrayList<Integer>(actual);
							for (int i = 0; i < actual; i++)
							{
								requestStates.add(-2);
							}
							// Placeholders are appended for the new positions, and the matches
							// below overwrite them from previousTotal on.
							mTrackerStatus.addAll(requestStates);

							for (int j = 0; activities != null && j < activities.size(); j++)
							{
								UserActivity userActivity = activities.get(j);

								ParseUser activityUser = userActivity.getPerson();
								if (activityUser != null)
								{
									String username = activityUser.getUsername();
									for (int i = previousTotal; i < size(); i++)
									{
										ParseUser tracker = mTracker ? get(i).getUser() : get(i)
												.getPerson();
										if (tracker != null
												&& TextUtils.equals(username,
														tracker.getUsername()))
										{
											if (TextUtils.equals(userActivity.getType(),
													"track"))
											{
												mTrackerStatus.set(i, 0);
											}
											else if (TextUtils.equals(userActivity.getType(),
													"invite"))
											{
												mTrackerStatus.set(i, -1);
											}
											break;
										}
									}
								}
							}
							// The superclass error takes precedence over the status query's error.
							callback.done(count, actual, exception != null ? exception : e);
						}
					}
				});
			}
		});
	}

	/**
	 * A position past the end, such as 5 when three statuses are stored, yields -3 instead of
	 * throwing.
	 */
	public int getTrackerStatus(int location)
	{
		if (location >= mTrackerStatus.size())
		{
			return -3;
		}
		else
		{
			return mTrackerStatus.get(location);
		}
	}

	public void setTrackerStatus(int location, int status)
	{
		// The position must already exist in the list, otherwise List.set throws
		// IndexOutOfBoundsException.
		mTrackerStatus.set(location, status);
	}
}

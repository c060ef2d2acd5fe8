// Stand-in for the hosted service's cloud code: the functions the app calls and the triggers that fill the columns it only reads.
'use strict';

const MK = { useMasterKey: true };
const DAY = 24 * 60 * 60 * 1000;
// User.MAX_NUMBER_FLAGS_BEFORE_BAN: this many reporters hide an object for everyone ("*" in flag).
const MAX_FLAGS_BEFORE_HIDDEN = 3;

const userPtr = (id) => Parse.User.createWithoutData(id);
const bad = (message) => new Parse.Error(Parse.Error.VALIDATION_ERROR, message);

function requireUser(req) {
  if (!req.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  return req.user;
}

function limitOf(value, fallback) {
  const n = parseInt(value, 10);
  return Math.min(n > 0 ? n : fallback, 1000);
}

async function countOf(className, equal) {
  const q = new Parse.Query(className);
  for (const [key, value] of Object.entries(equal)) q.equalTo(key, value);
  return q.count(MK);
}

// ---------------------------------------------------------------- PostgreSQL array columns
// The app queries some array columns the MongoDB way: whereEqualTo(array, v) means "contains v"
// (fails on PostgreSQL) and whereNotEqualTo(array, v) / notContainedIn mean "does not contain",
// which on PostgreSQL also drops the rows where the column is unset. Rewritten here: v -> $all [v];
// $ne v / $nin [..] -> unset OR $nin [..].
const ARRAY_COLUMNS = {
  Media: ['hashtags', 'flag'],
  Activity: ['flag'],
  Thread: ['flag'],
  Response: ['flag', 'thumbsUps', 'thumbsDowns'],
};

function mongoArraySemantics(where, columns) {
  for (const op of ['$or', '$and', '$nor']) {
    if (Array.isArray(where[op])) where[op].forEach((w) => mongoArraySemantics(w, columns));
  }
  const extra = [];
  for (const column of columns) {
    const c = where[column];
    if (c === undefined || c === null) continue;
    if (typeof c !== 'object') {
      where[column] = { $all: [c] };
      continue;
    }
    let nin = null;
    if (c.$ne !== undefined && c.$ne !== null && typeof c.$ne !== 'object') {
      nin = [c.$ne];
      delete c.$ne;
    }
    if (Array.isArray(c.$nin)) {
      nin = (nin || []).concat(c.$nin);
      delete c.$nin;
    }
    if (nin) {
      if (Object.keys(c).length === 0) delete where[column];
      extra.push({ $or: [{ [column]: { $exists: false } }, { [column]: { $nin: nin } }] });
    }
  }
  if (extra.length) where.$and = (where.$and || []).concat(extra);
}

for (const [className, columns] of Object.entries(ARRAY_COLUMNS)) {
  Parse.Cloud.beforeFind(className, (req) => {
    const json = req.query.toJSON();
    if (!json.where) return;
    mongoArraySemantics(json.where, columns);
    return Parse.Query.fromJSON(className, json);
  });
}

// ---------------------------------------------------------------- triggers: _User
// keywords: the lower-case words of username and name (UserSearchProvider matches every typed
// word with a case-insensitive regex); canonicalName: the name in lower case, single-spaced.
Parse.Cloud.beforeSave(Parse.User, (req) => {
  const u = req.object;
  if (!req.original || u.dirty('username') || u.dirty('name') || u.get('keywords') === undefined) {
    const words = `${u.get('username') || ''} ${u.get('name') || ''}`.toLowerCase().split(/\s+/).filter(Boolean);
    u.set('keywords', [...new Set(words)].join(' '));
    u.set('canonicalName', String(u.get('name') || '').trim().toLowerCase().replace(/\s+/g, ' '));
  }
  if (!req.original) {
    if (typeof u.get('private') !== 'boolean') u.set('private', false);
    for (const key of ['totalFollowers', 'totalFollowing', 'totalMedia']) {
      if (typeof u.get(key) !== 'number') u.set(key, 0);
    }
  }
});

// ---------------------------------------------------------------- triggers: Media
function hashtagsOf(caption) {
  return [...new Set(String(caption || '').match(/#[\p{L}\p{N}_]+/gu) || [])];
}

// hashtags: the "#word"s of the caption, as written (the app searches captions case-sensitively).
Parse.Cloud.beforeSave('Media', (req) => {
  const m = req.object;
  if (!req.original || m.dirty('caption')) m.set('hashtags', hashtagsOf(m.get('caption')));
  if (!req.original) {
    for (const key of ['totalLikes', 'totalComments']) {
      if (typeof m.get(key) !== 'number') m.set(key, 0);
    }
  }
});

async function refreshTotalMedia(userId) {
  const user = userPtr(userId);
  user.set('totalMedia', await countOf('Media', { fromUser: user }));
  await user.save(null, MK);
}

Parse.Cloud.afterSave('Media', async (req) => {
  const from = req.object.get('fromUser');
  if (!req.original && from) await refreshTotalMedia(from.id);
});

// A deleted Media takes its likes, comments, tags and mentions with it.
Parse.Cloud.afterDelete('Media', async (req) => {
  const activities = await new Parse.Query('Activity').equalTo('media', req.object).limit(10000).find(MK);
  if (activities.length) await Parse.Object.destroyAll(activities, MK);
  const from = req.object.get('fromUser');
  if (from) await refreshTotalMedia(from.id);
});

// ---------------------------------------------------------------- triggers: Activity
// Media.totalLikes / totalComments count the "like" / "comment" rows; _User.totalFollowers /
// totalFollowing count the "track" rows, and the follower's "tracking" relation holds the users
// it tracks ("invite" is a pending request and counts nowhere).
async function refreshMediaCounts(mediaId) {
  const media = await new Parse.Query('Media').get(mediaId, MK).catch(() => null);
  if (!media) return;
  media.set('totalLikes', await countOf('Activity', { type: 'like', media }));
  media.set('totalComments', await countOf('Activity', { type: 'comment', media }));
  await media.save(null, MK);
}

async function refreshFollow(userId, personId) {
  const user = userPtr(userId);
  const person = userPtr(personId);
  const tracks = await countOf('Activity', { type: 'track', user, person });
  if (tracks > 0) user.relation('tracking').add(person);
  else user.relation('tracking').remove(person);
  user.set('totalFollowing', await countOf('Activity', { type: 'track', user }));
  await user.save(null, MK);
  const followed = userPtr(personId);
  followed.set('totalFollowers', await countOf('Activity', { type: 'track', person: followed }));
  await followed.save(null, MK);
}

async function activityChanged(activity, original) {
  const types = [activity.get('type'), original && original.get('type')];
  const media = activity.get('media');
  if (media && (types.includes('like') || types.includes('comment'))) await refreshMediaCounts(media.id);
  const user = activity.get('user');
  const person = activity.get('person');
  if (user && person && (types.includes('track') || types.includes('invite'))) await refreshFollow(user.id, person.id);
}

// A new "track" of a private user is a request: it is saved as "invite" (User.track saves "track").
Parse.Cloud.beforeSave('Activity', async (req) => {
  const a = req.object;
  const person = a.get('person');
  if (req.original || a.get('type') !== 'track' || !person) return;
  const target = await new Parse.Query(Parse.User).get(person.id, MK).catch(() => null);
  if (target && target.get('private') === true) a.set('type', 'invite');
});

Parse.Cloud.afterSave('Activity', (req) => activityChanged(req.object, req.original));
Parse.Cloud.afterDelete('Activity', (req) => activityChanged(req.object, null));

// ---------------------------------------------------------------- triggers: forum
// Thread.totalVotes counts its "threadVote" Response rows; Thread.totalPosts its other Response
// rows that are not deleted, less the likes that "rate" keeps (type "rating").
Parse.Cloud.beforeSave('Thread', (req) => {
  if (req.original) return;
  for (const key of ['totalVotes', 'totalPosts']) {
    if (typeof req.object.get(key) !== 'number') req.object.set(key, 0);
  }
});

async function refreshThreadCounts(threadId) {
  const thread = await new Parse.Query('Thread').get(threadId, MK).catch(() => null);
  if (!thread) return;
  thread.set('totalVotes', await countOf('Response', { type: 'threadVote', thread }));
  const posts = new Parse.Query('Response').equalTo('thread', thread)
    .notContainedIn('type', ['threadVote', 'rating']).notEqualTo('state', 'deleted');
  thread.set('totalPosts', await posts.count(MK));
  await thread.save(null, MK);
}

const responseChanged = async (req) => {
  const thread = req.object.get('thread');
  if (thread) await refreshThreadCounts(thread.id);
};
Parse.Cloud.afterSave('Response', responseChanged);
Parse.Cloud.afterDelete('Response', responseChanged);

// ---------------------------------------------------------------- visibility
// As MediaGridView: a user sees their own media, public users' media and media of the users they
// track. Also hidden: users who block the caller or whom the caller blocks, users the caller
// reported (or reported by MAX_FLAGS_BEFORE_HIDDEN users), and objects whose "flag" holds the
// caller's id or "*".
async function trackedIds(user) {
  const rows = await new Parse.Query('Activity').equalTo('type', 'track').equalTo('user', user)
    .limit(10000).find(MK);
  return rows.map((a) => a.get('person')).filter(Boolean).map((p) => p.id);
}

async function hiddenAuthorIds(user) {
  const ids = (q) => q.select('objectId').limit(10000).find(MK).then((l) => l.map((u) => u.id));
  const privateIds = await ids(new Parse.Query(Parse.User).equalTo('private', true));
  const flags = user ? [user.id, '*'] : ['*'];
  const reported = await ids(new Parse.Query(Parse.User).containedIn('flag', flags));
  if (!user) return [...new Set([...privateIds, ...reported])];
  const tracked = new Set(await trackedIds(user));
  const me = await new Parse.Query(Parse.User).get(user.id, MK);
  const blocking = await ids(new Parse.Query(Parse.User).containsAll('blockers', [user.id]));
  const hidden = privateIds.filter((id) => id !== user.id && !tracked.has(id))
    .concat(reported, me.get('blockers') || [], blocking);
  return [...new Set(hidden)].filter((id) => id !== user.id);
}

const notFlagged = (q, user) => q.notContainedIn('flag', user ? [user.id, '*'] : ['*']);

function visibleMedia(user, hidden) {
  const q = new Parse.Query('Media').notContainedIn('fromUser', hidden.map(userPtr));
  return notFlagged(q, user).include('fromUser').descending('createdAt');
}

// ---------------------------------------------------------------- functions
// home {includeThreads, before?: Date, after?: Date, limit?: 25, onlySuggestedUsers?: true}
// -> [Media (fromUser included), plus Thread when includeThreads], newest first. Authors: the
// caller and the users the caller tracks, or the config's suggestedUserIds when
// onlySuggestedUsers. "after" gives the items just after that date, "before" those just before.
Parse.Cloud.define('home', async (req) => {
  const user = requireUser(req);
  const p = req.params;
  const limit = limitOf(p.limit, 25);
  let authors;
  if (p.onlySuggestedUsers) {
    authors = (await Parse.Config.get(MK)).get('suggestedUserIds') || [];
  } else {
    authors = [user.id, ...(await trackedIds(user))];
  }
  const hidden = new Set(await hiddenAuthorIds(user));
  authors = authors.filter((id) => !hidden.has(id));

  const page = (q) => {
    if (p.before) q.lessThan('createdAt', new Date(p.before));
    if (p.after) q.greaterThan('createdAt', new Date(p.after));
    if (p.after) q.ascending('createdAt');
    else q.descending('createdAt');
    return notFlagged(q, user).limit(limit).find(MK);
  };
  let items = await page(new Parse.Query('Media').containedIn('fromUser', authors.map(userPtr)).include('fromUser'));
  if (p.includeThreads) {
    items = items.concat(await page(new Parse.Query('Thread').notEqualTo('state', 'deleted')));
  }
  items.sort((a, b) => b.createdAt - a.createdAt);
  return p.after ? items.slice(-limit) : items.slice(0, limit);
});

// latest {skip?: 0, limit?: 30} -> [Media visible to the caller], newest first.
Parse.Cloud.define('latest', async (req) => {
  const q = visibleMedia(req.user, await hiddenAuthorIds(req.user));
  const skip = parseInt(req.params.skip, 10);
  return q.skip(skip > 0 ? skip : 0).limit(limitOf(req.params.limit, 30)).find(MK);
});

// hashtags {hashtag: "#fish" or "fish", limit?: 30, match} -> [Media whose caption has that
// hashtag], newest first. "match" is sent as "first" by the app and is not used.
Parse.Cloud.define('hashtags', async (req) => {
  let tag = String(req.params.hashtag || '').trim();
  if (!tag) throw bad('hashtag required');
  if (!tag.startsWith('#')) tag = `#${tag}`;
  const q = visibleMedia(req.user, await hiddenAuthorIds(req.user));
  return q.containsAll('hashtags', [tag]).limit(limitOf(req.params.limit, 30)).find(MK);
});

// scout {} -> { trending: [Media of the last 30 days, most liked, then most commented, first],
//               terms: [the 10 hashtags most used in the last 30 days, most used first],
//               latest: [the newest Media] }  (30 Media each, all visible to the caller)
Parse.Cloud.define('scout', async (req) => {
  const hidden = await hiddenAuthorIds(req.user);
  const since = new Date(Date.now() - 30 * DAY);
  const trending = await visibleMedia(req.user, hidden).greaterThanOrEqualTo('createdAt', since)
    .descending('totalLikes').addDescending('totalComments').addDescending('createdAt').limit(30).find(MK);
  const tagged = await visibleMedia(req.user, hidden).greaterThanOrEqualTo('createdAt', since)
    .exists('hashtags').select('hashtags').limit(1000).find(MK);
  const counts = new Map(); // insertion order = newest first, which breaks ties
  for (const m of tagged) for (const t of m.get('hashtags') || []) counts.set(t, (counts.get(t) || 0) + 1);
  const terms = [...counts.keys()].sort((a, b) => counts.get(b) - counts.get(a)).slice(0, 10);
  const latest = await visibleMedia(req.user, hidden).limit(30).find(MK);
  return { trending, terms, latest };
});

// report {type: "Media"|"Activity"|"Thread"|"Response"|"User", id, reportType?} -> true.
// Adds the caller's id to the object's "flag" (hidden for the caller from then on), and "*"
// (hidden for everyone) once MAX_FLAGS_BEFORE_HIDDEN users reported it.
const REPORTABLE = { Media: 'Media', Activity: 'Activity', Thread: 'Thread', Response: 'Response', User: '_User', _User: '_User' };
Parse.Cloud.define('report', async (req) => {
  const user = requireUser(req);
  const className = REPORTABLE[req.params.type];
  if (!className || !req.params.id) throw bad('report needs a known type and an id');
  const target = await new Parse.Query(className).get(String(req.params.id), MK);
  const flags = new Set(target.get('flag') || []);
  flags.add(user.id);
  if ([...flags].filter((f) => f !== '*').length >= MAX_FLAGS_BEFORE_HIDDEN) flags.add('*');
  target.set('flag', [...flags]);
  await target.save(null, MK);
  return true;
});

// block / unblock {id: other user's objectId} -> true. The other user's "blockers" holds the ids
// of the users who block them (UserSearchProvider leaves those out of the other user's searches).
async function setBlocked(req, blocked) {
  const user = requireUser(req);
  const id = String(req.params.id || '');
  if (!id || id === user.id) throw bad('id of another user required');
  const other = await new Parse.Query(Parse.User).get(id, MK);
  if (blocked) other.addUnique('blockers', user.id);
  else other.remove('blockers', user.id);
  await other.save(null, MK);
  return true;
}
Parse.Cloud.define('block', (req) => setBlocked(req, true));
Parse.Cloud.define('unblock', (req) => setBlocked(req, false));

// queryUsername {email} -> the username (String) of the user with that email (any case);
// error 101 when there is none.
Parse.Cloud.define('queryUsername', async (req) => {
  const email = String(req.params.email || '').trim();
  const found = email && await new Parse.Query(Parse.User)
    .matches('email', `^${email.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')}$`, 'i').first(MK);
  if (!found) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no user with that email');
  return found.get('username');
});

// setupInitialFollowAndFollowing {id?} -> {totalFollowers, totalFollowing} of the caller.
// Tracks the auto-track user (params.id, else config "autoTrackUserId", else env
// PARSE_AUTO_TRACK_USER_ID; none when empty), then recounts the caller's follow counters.
Parse.Cloud.define('setupInitialFollowAndFollowing', async (req) => {
  const user = requireUser(req);
  const config = await Parse.Config.get(MK);
  const autoId = String(req.params.id || config.get('autoTrackUserId') || process.env.PARSE_AUTO_TRACK_USER_ID || '');
  const person = autoId && autoId !== user.id
    ? await new Parse.Query(Parse.User).equalTo('objectId', autoId).first(MK) : null;
  if (person) {
    const existing = await new Parse.Query('Activity').equalTo('user', user).equalTo('person', person)
      .containedIn('type', ['track', 'invite']).first(MK);
    if (!existing) {
      const follow = new Parse.Object('Activity');
      follow.set({ type: person.get('private') ? 'invite' : 'track', user: userPtr(user.id), person });
      await follow.save(null, MK);
    }
  }
  const me = userPtr(user.id);
  me.set('totalFollowers', await countOf('Activity', { type: 'track', person: me }));
  me.set('totalFollowing', await countOf('Activity', { type: 'track', user: me }));
  await me.save(null, MK);
  return { totalFollowers: me.get('totalFollowers'), totalFollowing: me.get('totalFollowing') };
});

// favoriteThread {type: "create"|"delete", thread: threadId, threadCreator: userId}
// -> {totalVotes}. The vote is a Response row {type "threadVote", state "upVote", creator,
// thread, threadCreator}, as ForumThread.findSelfVote looks it up.
Parse.Cloud.define('favoriteThread', async (req) => {
  const user = requireUser(req);
  const { type } = req.params;
  if (type !== 'create' && type !== 'delete') throw bad('type must be "create" or "delete"');
  const thread = await new Parse.Query('Thread').get(String(req.params.thread || ''), MK);
  const mine = await new Parse.Query('Response').equalTo('type', 'threadVote').equalTo('thread', thread)
    .equalTo('creator', user).find(MK);
  if (type === 'create' && mine.length === 0) {
    const creatorId = req.params.threadCreator || (thread.get('creator') && thread.get('creator').id);
    const vote = new Parse.Object('Response');
    vote.set({ type: 'threadVote', state: 'upVote', creator: userPtr(user.id), thread });
    if (creatorId) vote.set('threadCreator', userPtr(creatorId));
    await vote.save(null, MK);
  } else if (type === 'delete' && mine.length > 0) {
    await Parse.Object.destroyAll(mine, MK);
  }
  await thread.fetch(MK);
  return { totalVotes: thread.get('totalVotes') };
});

async function responseOf(req) {
  if (req.params.type !== undefined && req.params.type !== 'Response') throw bad('type must be "Response"');
  return new Parse.Query('Response').get(String(req.params.id || ''), MK);
}

// rate {id, type: "Response", rating: "like"|"dislike"|"none"} -> the Response. The caller's id
// goes into thumbsUps or thumbsDowns (or neither); totalThumbsUps is the size of thumbsUps. A like
// of another user's response is also kept, for that user's Forum notifications, as a Response row
// {type "rating", state "like", creator, parentResponse, parentResponseCreator, thread}; any
// other rating removes it.
Parse.Cloud.define('rate', async (req) => {
  const user = requireUser(req);
  const { rating } = req.params;
  if (!['like', 'dislike', 'none'].includes(rating)) throw bad('rating must be like, dislike or none');
  const response = await responseOf(req);
  const ups = new Set(response.get('thumbsUps') || []);
  const downs = new Set(response.get('thumbsDowns') || []);
  ups.delete(user.id);
  downs.delete(user.id);
  if (rating === 'like') ups.add(user.id);
  if (rating === 'dislike') downs.add(user.id);
  response.set({ thumbsUps: [...ups], thumbsDowns: [...downs], totalThumbsUps: ups.size });
  await response.save(null, MK);
  const author = response.get('creator');
  const likes = await new Parse.Query('Response').equalTo('type', 'rating').equalTo('parentResponse', response)
    .equalTo('creator', user).find(MK);
  if (rating === 'like' && likes.length === 0 && author && author.id !== user.id) {
    const like = new Parse.Object('Response');
    like.set({ type: 'rating', state: 'like', creator: userPtr(user.id), parentResponse: response,
      parentResponseCreator: author, thread: response.get('thread') });
    await like.save(null, MK);
  } else if (rating !== 'like' && likes.length > 0) {
    await Parse.Object.destroyAll(likes, MK);
  }
  return response;
});

// delete {id, type: "Response"} -> the Response, its state set to "deleted". Only its creator may.
Parse.Cloud.define('delete', async (req) => {
  const user = requireUser(req);
  const response = await responseOf(req);
  const creator = response.get('creator');
  if (!creator || creator.id !== user.id) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'only the creator may delete a response');
  }
  response.set('state', 'deleted');
  await response.save(null, MK);
  return response;
});

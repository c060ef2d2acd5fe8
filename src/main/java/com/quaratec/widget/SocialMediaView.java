/*
 * Displays one Media item as a video or an image and lays user-tag labels over the image, on top
 * of AllMediaView. setMedia picks which URLs to load, setTagsVisible and showTags turn the media's
 * tag activities into Tag child views of the image container, and in tag-editing mode onTouch
 * drives hit-testing, dragging and reporting taps on empty spots to a TaggingListener. Tags
 * deleted through untag are queued for removal, and sync queues a new activity for each tag picked
 * during editing before handing both queues to the Media. getTags re-reads the container's
 * children on every call, so those children are the record of which tags are shown. With editing
 * off, tap gestures on the image or video are forwarded to listeners registered on this view.
 */
package com.quaratec.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaratec.BuildConfig;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.CloudManager;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.UserActivity;
import com.quaratec.utility.Configuration;
import com.quaratec.utility.Dlog;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements OnTouchListener so it can install itself on the image view while tag editing is on;
 * see setTagEditing and onTouch.
 */
public class SocialMediaView extends AllMediaView implements View.OnTouchListener {
	public static final boolean DEBUG_CLASS = false;
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final String CLASS_NAME = SocialMediaView.class
			.getSimpleName();

	private boolean mFirstTouch = true;

	/**
	 * Set by setMedia; showTags reads its tags and sync uses it as the owner of new tag
	 * activities.
	 */
	private Media mMedia;

	private ForumThread mForumThread;

	public SocialMediaView(final Context pContext) {
		super(pContext);
	}

	public SocialMediaView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public SocialMediaView(final Context pContext, final AttributeSet pAttrs,
			final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}
	
	/**
	 * Tags are hidden first, if they were visible, so the previous media's tags don't linger;
	 * callers show them again with setTagsVisible(true). For video the played URL is always the
	 * main file and the second argument is a preview image. hiresPreferred tries hi-res, medium,
	 * thumbnail; otherwise medium, hi-res, thumbnail; with none of them the video is set without a
	 * preview. A video without a main file loads nothing.
	 */
	public void setMedia(Media inMedia, boolean hiresPreferred) {
		setTagsVisible(false);
		mMedia = inMedia;

		if (mMedia.getType().equals("video")) {
			if (mMedia.getFile() != null) {
				if (hiresPreferred) {

					if (mMedia.getHiRes() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getHiRes().getUrl());
					}
					else if (mMedia.getMedium() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getMedium().getUrl());
					}
					else if (mMedia.getThumbnail() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getThumbnail().getUrl());	
					}
					else
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()));
					}
				} else {
					if (mMedia.getMedium() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getMedium().getUrl());
					}
					else if (mMedia.getHiRes() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getHiRes().getUrl());
					}
					else if (mMedia.getThumbnail() != null)
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()), mMedia.getThumbnail().getUrl());	
					}
					else
					{
						setVideoUri(Uri.parse(mMedia.getFile().getUrl()));
					}
				}
			}
		} else {
			// For images, hiresPreferred puts hi-res ahead of the main file, otherwise the main
			// file comes first; medium then thumbnail are the fallbacks, so a photo with only
			// medium and thumbnail loads medium in both modes.
			if (hiresPreferred) {
				if (mMedia.getHiRes() != null) {
					setImagePath(mMedia.getHiRes().getUrl());
				} else if (mMedia.getFile() != null) {
					setImagePath(mMedia.getFile().getUrl());
				} else if (mMedia.getMedium() != null) {
					setImagePath(mMedia.getMedium().getUrl());
				} else if (mMedia.getThumbnail() != null) {
					setImagePath(mMedia.getThumbnail().getUrl());
				}
			} else {
				if (mMedia.getFile() != null) {
					setImagePath(mMedia.getFile().getUrl());
				} else if (mMedia.getHiRes() != null) {
					setImagePath(mMedia.getHiRes().getUrl());
				} else if (mMedia.getMedium() != null) {
					setImagePath(mMedia.getMedium().getUrl());
				} else if (mMedia.getThumbnail() != null) {
					setImagePath(mMedia.getThumbnail().getUrl());
				}
			}

		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Dlog.v(CLASS_NAME + ".onSizeChanged()",
				"onSizeChanged: new = " + w + "x" + h + ", old = " + oldw + "x"
						+ oldh, DEBUG_CLASS);
		super.onSizeChanged(w, h, oldw, oldh);

		// Tag margins are view pixels, so they are reapplied on a real size change, from each
		// tag's stored position without rescaling it. The container relayout is posted so it runs
		// after the current layout pass rather than inside it.
		if ((w != oldw || h != oldh) && getImageView() != null
				&& getImageView().getDrawable() != null) {
			updateTagPositions();

			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (getImageContainer() != null) {
						getImageContainer().requestLayout();
					}
				}
			});
		}
	}
	
	/**
	 * reset clears tags and video first, then the image container is shown again and editing is
	 * switched off, which installs the default gesture listeners.
	 */
	public void setImageForPreview(Bitmap pBitmap) {
		reset();
		
		getImageContainer().setVisibility(View.VISIBLE);

		getImageView().setImageDrawableScaleXY(new BitmapDrawable(getContext().getResources(), pBitmap), true);
		
		setTagEditing(false);
	}
	
	/**
	 * Removes tags through untagAll, which queues no deletes, then clears background and padding,
	 * hides the image, stops any video and rearms mFirstTap so the next single tap on a muted
	 * video unmutes it.
	 */
	public void reset() {
		Dlog.v(CLASS_NAME + ".reset()", "reset", DEBUG_METHOD_CALLS);
		
		untagAll();
		
		setBackgroundResource(0);
		setPadding(0, 0, 0, 0);
		
		getImageContainer().setVisibility(View.GONE);
		getVideoLoadingProgressBar().setVisibility(View.GONE);
		
		if (getVideoView() != null)
      getVideoView().stopPlayback();
		
		if (getVideoContainer() != null)
		{
      getVideoContainer().setBackgroundResource(0);
		}

		mFirstTap = true;
		
		resetViews();
	}

	private void updateTagPositions() {
		Dlog.v(CLASS_NAME + ".updateTagPositions()", "updateTagPositions",
				DEBUG_CLASS);

		List<Tag> tags = getTags();

		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);

			tag.setLayoutParams(getTagLayoutParams(tag));
		}
	}

	public void enableDragging(boolean enable) {
		getImageView().setDragEnabled(enable);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		getImageView().setScaleType(scaleType);
	}

	public Media getMedia() {
		return mMedia;
	}

	/**
	 * Records whether showTags last ran; setTagsVisible acts only on a change, so calling it twice
	 * with true doesn't rebuild the tags.
	 */
	private boolean mTagsVisibile = false;

	public void setTagsVisible(boolean visible) {
		Dlog.v(CLASS_NAME + ".setTagsVisible()", "setTagsVisible: current = "
				+ mTagsVisibile + ", set = " + visible, DEBUG_CLASS);

		if (mTagsVisibile != visible) {
			if (visible) {
				showTags();

				mTagsVisibile = true;
			} else {
				untagAll();

				mTagsVisibile = false;
			}
		}
	}

	public boolean getTagsVisible() {
		return mTagsVisibile;
	}

	/**
	 * newTag(UserActivity) returns null before the view is laid out (width 0) or when the activity
	 * has no person; tag ignores null, so such entries are skipped. A JSONException on one entry
	 * is logged and the remaining entries still load.
	 */
	private void showTags() {
		if (mMedia != null) {
			List<UserActivity> tags = mMedia.getTags();

			Dlog.v(CLASS_NAME
					+ ".showTags()",
					"showTags: tags = "
							+ ((tags != null) ? tags.size() : "null"),
					DEBUG_CLASS);

			// Clearing first keeps a repeated call from adding each tag twice.
			untagAll();

			if (tags != null) {
				for (int i = 0; i < tags.size(); i++) {
					try {
						UserActivity userActivity = tags.get(i);

						tag(newTag(userActivity));
					} catch (JSONException e) {
						Dlog.e(CLASS_NAME + ".showTags()", "Exception: "
								+ e.getMessage(), DEBUG_CLASS);
					}
				}
			}
		}
	}

	/**
	 * Only tags whose view tag is a ParseUser, which newTag(ParseUser, Point) sets for users
	 * picked during editing, get a new activity; tags loaded from the server carry their
	 * UserActivity and are not queued here. The current view width is passed alongside each
	 * position.
	 */
	public void sync() throws JSONException {
		Dlog.v(CLASS_NAME + ".sync()", "sync", DEBUG_CLASS);

		List<Tag> tags = getTags();

		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);

			if (tag.getTag() instanceof ParseUser) {
				ParseUser person = (ParseUser) tag.getTag();

				UserActivity tagActivity = UserActivity
						.newTagActivity(mMedia, person, tag.getPosition(),
								getWidth());

				addToSave(tagActivity);
			}
		}

		// save new tags and delete removed ones on the server
		if (mSaveList != null || mDeleteList != null) {
			// Either list may still be null here if nothing was ever queued on it.
			mMedia.saveDeleteTags(mSaveList, mDeleteList);
		} else {
			Dlog.v(CLASS_NAME + ".sync()", "sync: no changes", DEBUG_CLASS);
		}
	}

	/**
	 * Created lazily by addToSave; it stays null until something is queued, which sync uses to
	 * detect that there are no changes.
	 */
	private List<UserActivity> mSaveList;

	private void addToDelete(UserActivity userActivity) {
		if (mDeleteList == null) {
			mDeleteList = new ArrayList<UserActivity>();
		}

		mDeleteList.add(userActivity);
	}

	private void addToSave(UserActivity userActivity) {
		if (mSaveList == null) {
			mSaveList = new ArrayList<UserActivity>();
		}

		mSaveList.add(userActivity);
	}

	/**
	 * Filled by untag with the UserActivity of server-loaded tags the user removes; null until the
	 * first one.
	 */
	private List<UserActivity> mDeleteList;

	/**
	 * fetchIfNeeded may load the user from the server on this thread to get the picture; on
	 * ParseException the photo stays null and the tag shows the default profile image. The image
	 * size passed is Media.PHOTO_SIZE_FILE.
	 */
	public Tag newTag(ParseUser user, Point tagPosition) throws JSONException {
		ParseFile photo = null;

		try {
			photo = user.fetchIfNeeded().getParseFile("picture");
		} catch (ParseException e) {
			if (BuildConfig.DEBUG_MODE) {
				Dlog.e(CLASS_NAME + ".newTag()",
						"Exception: " + e.getMessage(), DEBUG_CLASS);
			}
		}

		Tag tag = newTag(user.getUsername(), (photo == null) ? null
				: photo.getUrl(), tagPosition, Media.PHOTO_SIZE_FILE);

		tag.setTag(user);

		setupTagToProfileClickListener(tag, user);
		return tag;
	}

	/**
	 * The rect comes from getDataAsRect for the current width and height: left/top become the tag
	 * position and right/bottom are passed as the image-size point. Keeping the activity as the
	 * view tag lets untag queue it for deletion.
	 */
	public Tag newTag(UserActivity tagActivity) throws JSONException {
		Tag tag = null;

		if (tagActivity != null && getWidth() != 0) {
			Rect norm = tagActivity
					.getDataAsRect(getWidth(), getHeight());

			ParseUser person = tagActivity.getPerson();

			if (person != null) {
				ParseFile photo = person.getParseFile("picture");

				tag = newTag(person.getUsername(), (photo == null) ? null
						: photo.getUrl(), new Point(norm.left, norm.top),
						new Point(norm.right, norm.bottom));

				tag.setTag(tagActivity);

				setupTagToProfileClickListener(tag, person);
			}
		}

		return tag;
	}

	/**
	 * Tapping the tag body opens the user's profile; the delete icon has its own listener in
	 * Tag.initialize.
	 */
	private void setupTagToProfileClickListener(Tag pTag, final ParseUser person) {
		pTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = v.getContext();

				CoPhotoApplication.startViewProfileActivity(context, person, false);
			}
		});
	}

	/**
	 * In editing mode the image stops panning and every touch goes to onTouch. Leaving it, a
	 * present video view gets the default gesture listeners and the image view is left unchanged;
	 * otherwise the image view regains dragging and the default listeners.
	 */
	public void setTagEditing(boolean tagEditing) {
		mTagEditingEnabled = tagEditing;

		if (mTagEditingEnabled) {
			getImageView().setDragEnabled(false);
			getImageView().setOnTouchListener(this);
			getImageView().setOnClickListener(null);
			getImageView().setDoubleTapListener(null);
		} else {
			if (getVideoView() != null) {
        getVideoView().setDoubleTapListener(getDefaultDoubleClickListener());
				getVideoView().setSingleTapListener(getDefaultSingleTapListener());
				getVideoView().setOnTwoFingerTripleTapListener(
						getDefaultTwoFingerTripleTapListener());
			} else {
				getImageView().setDragEnabled(true);
				getImageView().setOnTouchListener(null);
				getImageView().setOnClickListener(getDefaultClickListener());
        getImageView().setDoubleTapListener(getDefaultDoubleClickListener());
				getImageView().setOnTwoFingerTripleTapListener(
						getDefaultTwoFingerTripleTapListener());
			}
		}
	}

	/**
	 * Set on DOWN and cleared on UP; MOVE events drag a tag only while it is set.
	 */
	private boolean mIsTouchDown = false;
	/**
	 * Tag found under the last DOWN; null when the DOWN hit empty space.
	 */
	private Tag mSelectedTag = null;
	/**
	 * True when a DOWN deselected a tag, so the following UP doesn't also report a new spot.
	 */
	private boolean mSelectionCleared = false;
	private long mFirstDownTime = 0;

	private boolean mSeparateTouches = false;
	
	private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
	private byte mTwoFingerTapCount = 0;
	
	/**
	 * Rearmed by reset; the first single tap on a muted video unmutes it instead of toggling
	 * playback.
	 */
	public boolean mFirstTap = true;
	
	private void reset(long pFirstDownTime)
	{
		mFirstDownTime = pFirstDownTime;
  	mSeparateTouches = false;
  	mTwoFingerTapCount = 0;
	}
	
	/**
	 * Reads the listener field when the event fires, so a listener registered after
	 * setTagEditing(false) still receives events; returns false when none is set.
	 */
	private TwoFingerTripleTapListener getDefaultTwoFingerTripleTapListener() {
		return new TwoFingerTripleTapListener() {
			@Override
			public boolean onTwoFingerTripleTap(MotionEvent event) {
				return mOnTwoFingerTripleTapListener != null ? mOnTwoFingerTripleTapListener
						.onTwoFingerTripleTap(event) : false;
			}
		};
	}

	private OnDoubleTapListener getDefaultDoubleClickListener() {
		return new OnDoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				return mOnDoubleTapListener != null ? mOnDoubleTapListener
						.onDoubleTap(event) : false;
			}
		};
	}
	
	/**
	 * When tapToControlVideo was called and a video is showing, the first tap on a muted video
	 * unmutes it and later taps toggle pause and play. The registered single-tap listener is
	 * called afterwards in both cases.
	 */
	private OnSingleTapListener getDefaultSingleTapListener() {
		return new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent event) {
				if (mTapToControlVideo && isVideo()) {
					if (mFirstTap && getVideoView().isMuted()) {
						mFirstTap = false;
						getVideoView().unmute();
					} else if (isVideoPlaying()) {
						pause();
					} else {
						play();
					}
				}
				
				return mOnSingleTapListener != null ? mOnSingleTapListener.onSingleTap(event) : false;
			}
		};
	}

	private OnClickListener getDefaultClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(v);
				}
			}
		};
	}

	private TaggingListener mTaggingListener = null;
	private OnDoubleTapListener mOnDoubleTapListener = null;
	private OnSingleTapListener mOnSingleTapListener = null;
	private TwoFingerTripleTapListener mOnTwoFingerTripleTapListener = null;
	private OnClickListener mOnClickListener = null;

	/**
	 * Starts true, so tags created before setTagEditing(false) show their delete icon.
	 */
	private boolean mTagEditingEnabled = true;

	public void setListener(TaggingListener listener) {
		mTaggingListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	public void setOnDoubleTapListener(OnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;
	}

	public void setOnTwoFingerTripleTapListener(
			TwoFingerTripleTapListener listener) {
		mOnTwoFingerTripleTapListener = listener;
	}

	/**
	 * The listener is stored instead of being handed to View, so it is reached through the default
	 * click listener on the image view or through the UP branch of onTouch.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public Tag newTag(String label, String profileImageUrl, Point position,
			Point imageSize) {
		return new Tag(getContext(), label, profileImageUrl, position, imageSize);
	}

	/**
	 * Null tags are ignored, which lets showTags pass newTag results straight in.
	 */
	public void tag(Tag tag) {
		if (tag != null) {
			getImageContainer().addView(tag,
					getTagLayoutParams(tag));
		}
	}

	/**
	 * Only tags carrying a UserActivity, that is loaded from the server, are queued for deletion;
	 * a tag added during editing just disappears.
	 */
	public void untag(Tag tag) {
		if (tag.getTag() instanceof UserActivity) {
			addToDelete((UserActivity) tag.getTag());
		}

		getImageContainer().removeView(tag);
	}

	/**
	 * Queues no deletes, so hiding tags never removes them on the server. The loop runs over a
	 * snapshot list, so removing children doesn't skip entries.
	 */
	public void untagAll() {
		List<Tag> tags = getTags();

		for (int i = 0; i < tags.size(); i++) {
			getImageContainer().removeView(tags.get(i));
		}
	}

	public List<Tag> getTags() {
		List<Tag> tags = new ArrayList<Tag>();
		
		for (int i = 0; i < getImageContainer().getChildCount(); i++) {
			if (getImageContainer().getChildAt(i) instanceof Tag) {
				tags.add((Tag) getImageContainer().getChildAt(i));
			}
		}

		return tags;
	}

	/**
	 * The tag's top-left position becomes left and top margins in the image container; position
	 * (40, 120) gives leftMargin 40 and topMargin 120.
	 */
	RelativeLayout.LayoutParams getTagLayoutParams(Tag tag) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.leftMargin = tag.getPosition().x;
		params.topMargin = tag.getPosition().y;

		return params;
	}

	/**
	 * onSpot receives a point clamped by normalize, relative to the image view, from an UP on
	 * empty space while editing; onUntag follows a tap on a tag's delete icon, after the tag was
	 * removed.
	 */
	public interface TaggingListener {
		void onSpot(Point tapLocation);

		void onUntag(Tag tag);
	}

	public interface OnDoubleTapListener {
		/**
		 * A callback that notifies clients when the View has been double
		 * clicked.
		 * 
		 * @return whether the event was handled or not
		 */
		boolean onDoubleTap(MotionEvent event);
	}

	public interface OnSingleTapListener {
		boolean onSingleTap(MotionEvent event);
	}

	public interface TwoFingerTripleTapListener {
		boolean onTwoFingerTripleTap(MotionEvent event);
	}

	/**
	 * Inner, non-static, so it can read mTagEditingEnabled and call onDeleteClicked on the owning
	 * view. mPosition is the top-left in view pixels; mImageSize is only stored and returned.
	 */
	public class Tag extends LinearLayout {
		private TextView mLabelTextView;
		private ImageView mDeleteImageView;

		private ImageView mUserPhoto;
		private Point mPosition;
		private Point mImageSize;

		Tag(final Context context, String label, String url, Point pos,
				Point imageDimensions) {
			super(context);

			mPosition = pos;
			mImageSize = imageDimensions;

			initialize(context, label, url);
		}

		/**
		 * The layout is inflated into this view itself. The delete icon is hidden if editing is
		 * off at creation, and its click handler rechecks the flag at tap time, so a tag can't be
		 * deleted after editing ends.
		 */
		private void initialize(final Context context, String label, String url) {
			LayoutInflater inflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.view_social_image_tag, this,
					true);

			setOrientation(VERTICAL);

			mDeleteImageView = ((ImageView) v.findViewById(R.id.delete_tag));
			mUserPhoto = (ImageView) v
					.findViewById(R.id.view_tag_profile_image);

			mLabelTextView = (TextView) v.findViewById(R.id.text_tag);
			mLabelTextView.setText(label);

			if (!mTagEditingEnabled) {
				mDeleteImageView.setVisibility(View.GONE);
			}

			// Both branches leave the photo visible; a URL loads with the default picture as
			// placeholder.
			if (url != null) {
				CloudManager.getImageLoader().load(url)
						.placeholder(R.drawable.default_profile_pic_small)
						.into(mUserPhoto);
				mUserPhoto.setVisibility(View.VISIBLE);
			} else {
				CloudManager.getImageLoader()
						.load(R.drawable.default_profile_pic_small)
						.into(mUserPhoto);
				mUserPhoto.setVisibility(View.VISIBLE);
			}

			mDeleteImageView
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mTagEditingEnabled) {
								onDeleteClicked(Tag.this);
							}
						}
					});
		}

		public void setLabel(String label) {
			mLabelTextView.setText(label);
		}

		public String getLabel() {
			return mLabelTextView.getText().toString();
		}

		public Point getPosition() {
			return mPosition;
		}

		public Point getImageSize() {
			return mImageSize;
		}

		public void enableDelete(boolean enable) {
			mDeleteImageView.setVisibility((enable) ? View.VISIBLE : View.GONE);
		}

		/**
		 * Selected tags use the primary colour, others white; select sets this for every tag on
		 * each DOWN.
		 */
		void setTagSelected(boolean selected) {
			if (selected) {
				mLabelTextView.setTextColor(getContext().getResources()
						.getColor(R.color.primary));
			} else {
				mLabelTextView.setTextColor(Color.WHITE);
			}
		}

		void setPosition(Point position) {
			mPosition = position;
		}

		@Override
		public String toString() {
			return getLabel() + " (" + mPosition.x + ", " + mPosition.y + ")";
		}
		
		/**
		 * Drops the child views and points; getLabel, toString, getPosition-based layout and
		 * enableDelete can no longer be used on this tag afterwards.
		 */
		public void clearTag() {
			if (mDeleteImageView != null) {
				mDeleteImageView.setOnClickListener(null);
				mDeleteImageView = null;
			}
			mLabelTextView = null;
			mDeleteImageView = null;

			mUserPhoto = null;
			mPosition = null;
			mImageSize = null;
		}
	}

	/**
	 * untag runs first, so the deletion is already queued and the view removed when the listener
	 * is told.
	 */
	public void onDeleteClicked(Tag tag) {
		untag(tag);

		if (mTaggingListener != null) {
			mTaggingListener.onUntag(tag);
		}
	}

	/**
	 * Scales per axis from image to view pixels and truncates; a 1080x1080 view over a 2160x2160
	 * image maps (400, 600) to (200, 300).
	 */
	private Point imageToDisplay(Point position, Point imageSize) {
		Point displaySize = new Point(getWidth(), getHeight());

		float xratio = (float) displaySize.x / (float) imageSize.x;
		float yratio = (float) displaySize.y / (float) imageSize.y;

		float x = position.x * xratio;
		float y = position.y * yratio;

		return new Point((int) x, (int) y);
	}

	/**
	 * The inverse of imageToDisplay; the image size is Media.PHOTO_SIZE_FILE when low-res images
	 * are configured, otherwise the drawable's intrinsic size. With a 1080-wide view and a
	 * 2160-wide image, x 300 becomes 600.
	 */
	private Point displayToImage(Point position) {
		Point displaySize = new Point(getWidth(), getHeight());
		Drawable drawable = getImageView().getDrawable();
		
		final Point imageSize;
		
		if (Configuration.showLowResImages())
		{
			imageSize = Media.PHOTO_SIZE_FILE;
		}
		else
		{
			imageSize = new Point(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
		}

		float xratio = (float) imageSize.x / (float) displaySize.x;
		float yratio = (float) imageSize.y / (float) displaySize.y;

		float x = position.x * xratio;
		float y = position.y * yratio;

		return new Point((int) x, (int) y);
	}

	/**
	 * Clamps a point so a 100x32 dp tag fits in the view. At density 2 that is 200x64 px; in a
	 * 1080x1080 view, x 1000 becomes 880 and y -10 becomes 0.
	 */
	private Point normalize(Point location) {
		Resources r = getResources();

		float tagWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, r.getDisplayMetrics());
		float tagHeight = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());

		float x = location.x;
		float y = location.y;

		if ((location.x + tagWidth) > getWidth()) {
			x = getWidth() - tagWidth;
		} else if (location.x < 0) {
			x = 0;
		}

		if ((location.y + tagHeight) > getHeight()) {
			y = getHeight() - tagHeight;
		} else if (location.y < 0) {
			y = 0;
		}

		return new Point((int) x, (int) y);
	}

	/**
	 * Always consumes the event. DOWN and MOVE count only while editing; UP is handled either way.
	 * On UP while editing with a drawable and a tagging listener, a tap that hit no tag and
	 * cleared no selection reports its clamped spot; if any of those three is missing, the
	 * registered click listener gets this view instead.
	 */
	@Override
	public boolean onTouch(View v, final MotionEvent event) {
		if (mTagEditingEnabled && v == getImageView()
				&& event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
			if (mIsTouchDown && mSelectedTag != null) {
				positionTag(mSelectedTag, event);
			}
		} else if (mTagEditingEnabled && v == getImageView()
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			mIsTouchDown = true;

			hitTest(event);
		} else if (v == getImageView()
				&& event.getAction() == MotionEvent.ACTION_UP) {
			mIsTouchDown = false;

			if (getImageView() != null && getImageView().getDrawable() != null
					&& mTagEditingEnabled && mTaggingListener != null) {
				if (mSelectedTag == null && !mSelectionCleared) {
					Point location = normalize(rawToLocal(event));

					mTaggingListener.onSpot(location);
				}
			} else if (mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
		}

		return true;
	}

	/**
	 * Centres the tag on the finger; a move that would put any part outside the view is dropped,
	 * so the tag stops short of the edge instead of being clamped. In a 1080-wide view with a
	 * 200-wide tag, a finger at x 1050 gives 950, above 880, and is ignored.
	 */
	private void positionTag(Tag v, MotionEvent event) {
		Point size = new Point(getWidth(), getHeight());
		Point tagSize = new Point(v.getWidth(), v.getHeight());

		Point location = rawToLocal(event);
		location.x -= tagSize.x / 2;
		location.y -= tagSize.y / 2;

		if (location.x < 0 || location.x > size.x - tagSize.x || location.y < 0
				|| location.y >= size.y - tagSize.y) {
			return;
		}

		// The stored position stays in view coordinates, as every reader of Tag.position expects.
		v.setPosition(location);

		// New margins from the updated position move the tag on the next layout.
		v.setLayoutParams(getTagLayoutParams(v));
		v.requestLayout();
	}

	/**
	 * Picks the first tag whose hit rect contains the touch point from rawToLocal, or null, which
	 * deselects every tag.
	 */
	private void hitTest(MotionEvent event) {
		Tag selectedTag = null;
		List<Tag> tags = getTags();

		Rect bounds = new Rect();
		Point location = rawToLocal(event);

		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);

			tag.getHitRect(bounds);

			if (location.x >= bounds.left && location.x <= bounds.right
					&& location.y >= bounds.top && location.y <= bounds.bottom) {
				selectedTag = tag;
				break;
			}
		}

		select(selectedTag);
	}

	private void select(Tag selectedTag) {
		List<Tag> tags = getTags();

		for (int i = 0; i < tags.size(); i++) {
			Tag tag = tags.get(i);

			if (selectedTag != null && selectedTag == tag) {
				tag.setTagSelected(true);
			} else {
				tag.setTagSelected(false);
			}

			tag.invalidate();
		}

		// True only when this DOWN replaced a selected tag with none.
		mSelectionCleared = true && mSelectedTag != null
				&& selectedTag == null;

		mSelectedTag = selectedTag;
	}

	/**
	 * Screen coordinates minus the image view's screen origin; a raw (500, 900) with the view at
	 * (0, 300) gives (500, 600). Returns null when there is no image view.
	 */
	Point rawToLocal(MotionEvent event) {
		int[] location = new int[2];
		Point pos = null;

		if (getImageView() != null) {
			getImageView().getLocationOnScreen(location);

			float x = event.getRawX() - location[0];
			float y = event.getRawY() - location[1];

			pos = new Point((int) x, (int) y);
		}

		return pos;
	}

	public Bitmap getCroppedBitmap() {
		return (getImageView() != null) ? getImageView().getCroppedBitmap()
				: null;
	}

	private boolean mTapToControlVideo = false;

	/**
	 * The flag stays set; the listener is installed now if a video view exists and again by
	 * setTagEditing(false).
	 */
	public void tapToControlVideo() {
		mTapToControlVideo = true;

		if (getVideoView() != null) {
			getVideoView().setSingleTapListener(getDefaultSingleTapListener());
		}
	}

	public void setupGestures(Context context) {
		if (getImageView() != null) {
			getImageView().setupGestures(context);
		}
	}

	public ForumThread getForumThread() {
		return mForumThread;
	}

	public void setForumThread(ForumThread pForumThread) {
		mForumThread = pForumThread;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Only the selected tag is cleared; other tag views keep their fields. Unsetting the drawable
	 * callback stops the drawable from keeping a reference to the image view.
	 */
	public void destroy(boolean clearListener) {
		if (clearListener) {
			mTaggingListener = null;
			mOnDoubleTapListener = null;
			mOnSingleTapListener = null;
			mOnTwoFingerTripleTapListener = null;
			mOnClickListener = null;
		}

		if (mSelectedTag != null) {
			mSelectedTag.clearTag();
			mSelectedTag = null;
		}
		
		if (getImageView() != null) {
			if (getImageView().getDrawable() != null) {
				getImageView().getDrawable().setCallback(null);
			}
			getImageView().destroy(clearListener);
		}

		if (getVideoView() != null) {
			getVideoView().destroy();
		}

		if (getVideoControls() != null) {
			getVideoControls().destroy();
		}
	}
}

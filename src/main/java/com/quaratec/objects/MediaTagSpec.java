package com.quaratec.objects;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object that is used to create MediaTags on an image.
 *
 */
public class MediaTagSpec implements Parcelable {

    @SuppressWarnings("FieldCanBeLocal")
    public static final boolean DEBUG_THIS = false;
    @SuppressWarnings("FieldCanBeLocal")
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final String CLASS_NAME = MediaTagSpec.class.getSimpleName();
    /**
     * Key under which an array of specs is passed.
     */
    public static final String PARAM_MEDIA_TAG_SPEC_ARRAY = "mediaTags";

    public String username = null;
    public String userId = null;

    // Position of the tag on the image displayed on screen
    public int left = 0;
    public int right = 0;
    public int bottom = 0;
    public int top = 0;

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<MediaTagSpec> CREATOR = new Parcelable.Creator<MediaTagSpec>() {
        @Override
        public MediaTagSpec createFromParcel(Parcel source) {
            return new MediaTagSpec(source);
        }

        @Override
        public MediaTagSpec[] newArray(int size) {
            return new MediaTagSpec[size];
        }
    };


    /**
     * Must read in exactly the order writeToParcel writes: username, userId, left, right, bottom,
     * top.
     */
    protected MediaTagSpec(Parcel source) {
        username = source.readString();
        userId = source.readString();
        left = source.readInt();
        right = source.readInt();
        bottom = source.readInt();
        top = source.readInt();
    }


    /**
     * For creating a Media Tag Spec when the location that the user click-ed is known as well as the username
     * that was selected.
     *
     * @param username of the person that we are tagging.
     * @param position where along the media object the click event of defining this tag was invoked.
     */
    public MediaTagSpec(String username, Point position) {
        // Only left and top come from the point. right and bottom stay 0, and userId stays null
        // until assigned.
        this.userId = null;
        this.username = username;
        // position is read directly, so it must not be null.
        this.left = position.x;
        this.top = position.y;
    }


    @Override
    public int describeContents() {
        // 0 means the parceled content holds no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(userId);
        dest.writeInt(left);
        dest.writeInt(right);
        dest.writeInt(bottom);
        dest.writeInt(top);
    }
}

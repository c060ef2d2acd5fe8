package com.quaratec.cloud;

/**
 * Media types a user's media grid may show (the Media "type" column values).
 */
public class MediaStream {
    public static final String[] SUPPORTED_MEDIA_TYPES = { Media.TYPE_PHOTO, Media.TYPE_VIDEO };
}

package com.quaratec.cloud;

/**
 * Media types the home grid may show (the Media "type" column values).
 */
public class HomeStream {
    public static final String[] SUPPORTED_MEDIA_TYPES = { Media.TYPE_PHOTO, Media.TYPE_VIDEO };
}

package com.quaratec.utility;

/**
 * A failure of the app's own rules (a missing argument, an unexpected server answer), as opposed
 * to a ParseException from the backend.
 */
public class CamoPhotoException extends Exception {

    public CamoPhotoException(String message) {
        super(message);
    }
}

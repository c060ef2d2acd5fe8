package com.quaratec.profile;

import com.parse.ParseFile;

/**
 * The profile values an edit screen hands to ParseDao.updateProfile. String fields must not be
 * null; a null picture or cover leaves the stored one.
 */
public class ProfileUser {
    public String name = "";
    public String userName = "";
    public String address = "";
    public String bio = "";
    public String phone = "";
    public String email = "";
    public boolean privat;
    public ParseFile picture;
    public ParseFile cover;
}

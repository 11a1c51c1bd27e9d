package com.obbetia.connect.healthmanager.core.util;

/**
 * The app's entry to bcrypt password hashing, handing on to org.mindrot.jbcrypt. The server keeps
 * the tail of the bcrypt hash of the user's password; the offline login compares against it.
 */
public class BCrypt {

    private BCrypt() {
    }

    /** bcrypt hash of the password with the given salt ("$2a$.." form, as from the server). */
    public static String hashpw(String password, String salt) {
        return org.mindrot.jbcrypt.BCrypt.hashpw(password, salt);
    }
}

/*
 * Holds one user's profile as plain public fields, filled by either of two constructors that each
 * set a different subset.
 */
package com.cydezo.healthcoach.scale.Gs435Scale.Model;

import java.util.Date;

public class ExistingUser {
    public int userId;

    public int userIndex;

    public Date dateOfBirth;

    public int gender;

    public int activityLevel;

    public int height;

    public String  initials;

    /**
     * Sets only the id, index and height, so date of birth and initials stay null and gender and
     * activity level stay 0.
     */
    public ExistingUser( int userId, int userIndex, int height)
    {
        this.userId = userId;
        this.userIndex = userIndex;
        this.height = height;

    }

    public ExistingUser( int userIndex,  Date dateOfBirth, int gender, int activityLevel, int height, String initials)
    {

        this.userIndex = userIndex;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.activityLevel = activityLevel;
        this.height = height;
        this.initials = initials;
        
    }
}

/*
 * Holds a scale user's id, index and height as public fields that the constructor sets.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

public class ExistingUserModel {
    public int userId;
    public int userIndex;
    public int height;

    public ExistingUserModel(int userId, int userIndex, int height) {
        this.userId = userId;
        this.userIndex = userIndex;
        this.height = height;
    }
}

package com.cydezo.healthcoach.pojo;

/**
 * One entry of a device's user list: the user slot's name and number, and whether it is selected.
 */
public class DeviceUser {
    private String name = null;
    private int id = 0;
    private boolean isChecked = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}

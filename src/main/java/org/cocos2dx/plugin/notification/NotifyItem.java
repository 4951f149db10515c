package org.cocos2dx.plugin.notification;

// SKELETON: to be written for real (issue 4).
public class NotifyItem {
    public void set(String column, String value) {}
    public void set(String column, long value) {}
    public void set(String column, int value) {}
    public void set(String column, boolean value) {}
}

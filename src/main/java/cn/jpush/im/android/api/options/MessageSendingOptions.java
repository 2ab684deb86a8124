/*
 * Per-message notification options held in plain fields. The notification is shown unless it is
 * turned off. A custom-notification flag and custom title, text and at-prefix strings are also
 * kept; the flag starts false and the strings start null.
 */
package cn.jpush.im.android.api.options;

/**
 * How the notification of a message is shown to its receiver.
 */
public class MessageSendingOptions {
    /**
     * Defaults to true, so a new options object shows the notification until
     * setShowNotification(false) is called.
     */
    private boolean showNotification = true;
    private boolean customNotificationEnabled;
    private String notificationTitle;
    private String notificationText;
    private String notificationAtPrefix;

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isCustomNotficationEnabled() {
        return customNotificationEnabled;
    }

    public void setCustomNotificationEnabled(boolean customNotificationEnabled) {
        this.customNotificationEnabled = customNotificationEnabled;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationAtPrefix() {
        return notificationAtPrefix;
    }

    public void setNotificationAtPrefix(String notificationAtPrefix) {
        this.notificationAtPrefix = notificationAtPrefix;
    }
}

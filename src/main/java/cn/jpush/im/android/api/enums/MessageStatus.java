/*
 * Outcome states of a message: sent, received, or failed on receipt.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    send_success, receive_success, receive_fail
}

/*
 * Plain text content whose private text field Gson fills from the message json.
 */
package cn.jpush.im.android.api.content;

public class TextContent extends MessageContent {
    private String text;

    public String getText() {
        return text;
    }
}

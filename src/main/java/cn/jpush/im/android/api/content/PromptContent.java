package cn.jpush.im.android.api.content;

/**
 * A line the client shows inside the conversation (e.g. that a message was retracted).
 */
public class PromptContent extends MessageContent {
    private String promptText;

    public String getPromptText() {
        return promptText;
    }
}

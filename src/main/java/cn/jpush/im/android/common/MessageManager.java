/*
 * Turns incoming IM packets, whether single chat messages, sync messages or batches loaded through
 * MessageSender, into MessageImpl objects and carries each one to the user. Image, voice and
 * compound content is downloaded first, and the download callback continues the flow; other
 * content goes straight to dispatchMessage. dispatchMessage parks messages in a PendingQueue until
 * startProcessing sets the running flag, and after that it hands them directly to handleReceived.
 * handleReceived refreshes group and user caches, marks the conversation read, posts an EventBus
 * event and may show an Android notification. The running flag and the queue are shared across
 * threads and guarded by the queue's monitor, and clearNotifications resets both.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.App;
import cn.jpush.im.android.ClockUtil;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.MessageSender;
import cn.jpush.im.android.callbacks.download.MediaDownloader;
import cn.jpush.im.android.protocol.im.ImProtos;
import cn.jpush.im.android.protocol.im.MessageProtos;
import cn.jpush.im.android.protocol.entity.receipt.ReceiptInfo;
import cn.jpush.im.android.conversation.CachedUser;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.MessageImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.conversation.UserCacheManager;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.IMReceiver;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageManager {

    /**
     * Text looked up by index throughout the class: log tags and messages, feature switch names,
     * intent extra keys, resource names and notification labels. The static initializer below
     * assigns it exactly once.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[55];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean decoding = length <= 1;
            while (true) {
                if (decoding) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // Each character is XORed with one of five key values, chosen by its
                        // position modulo five.
                        switch (keyIndex % 5) {
                            case 1:
                                key = 117;
                                break;
                            case 2:
                                key = 106;
                                break;
                            case 3:
                                key = 50;
                                break;
                            default:
                                key = 116;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decoding = false;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    decoded[index] = value;
                    // The table is published to the static field only when the slot counter
                    // reaches its final value; until then each pass moves on to the next slot.
                    if (state == 53) {
                        strings = decoded;
                        break outer;
                    }
                    encoded = "";
                    state++;
                    index++;
                    break;
                }
                decoding = true;
            }
        }
    }

    /**
     * Starts false, and while it is false dispatchMessage queues messages instead of handling
     * them. startProcessing sets it to true and clearNotifications sets it back to false.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Wall-clock time in milliseconds of the last notification allowed to use sound, vibration or
     * lights. showNotification uses it to mute alerts in a five-second window.
     */
    private long lastNotifyTime = 0;
    private NotificationManager notificationManager;
    /**
     * Holds messages that arrive before startProcessing. Its monitor is also the lock taken
     * whenever the running flag is checked or set together with the queue.
     */
    private PendingQueue queue = new PendingQueue();
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MessageManager myMessageManager;

    /**
     * Stores the arguments of one dispatchMessage call, so that the drain thread in
     * startProcessing can later call handleReceived with exactly the same flags.
     */
    private final class PendingMessage {
        public MessageImpl message;
        boolean autoDownload;
        boolean updateConversation;

        public PendingMessage(MessageImpl msg, boolean autoDownload, boolean updateConversation) {
            message = msg;
            this.autoDownload = autoDownload;
            this.updateConversation = updateConversation;
        }
    }

    private MessageManager() {
        // The notification service is looked up by the name held in the string table.
        notificationManager = (NotificationManager) App.context.getSystemService(strings[0]);

        //8.0以上需要设置渠道Id
        String channelId = strings[1];
        CharSequence channelName = strings[1];
        // On API 26 and above, the channel is created through reflection. The channel class is
        // loaded by name, built with the id, the name and default importance, then passed to the
        // manager's creation method. Any reflection failure is printed and ignored, so
        // construction still completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Class<?> channelClass = Class.forName(strings[3]);
                Constructor constructor = channelClass.getConstructor( String.class, CharSequence.class, int.class);
                Object channel = constructor.newInstance(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                Method createNotificationChannel = notificationManager.getClass().getMethod(strings[2], channelClass);
                createNotificationChannel.invoke(notificationManager, channel);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static MessageManager getInstance() {
        if (myMessageManager == null) {
            myMessageManager = new MessageManager();
        }
        return myMessageManager;
    }

    private MessageImpl receiveSyncMessage(MessageProtos.SyncMessage msg, boolean autoDownload, int offlineMsgType) {
        // When the feature switch is off, the packet is only logged as a notice and null is
        // returned, so nothing is stored, queued or notified.
        if (!FeatureSwitch.isEnabled(strings[52])) {
            ImLogger.notice(strings[7], strings[51]);
            return null;
        }

        MessageProtos.MessageBody data = msg.getBody();
        ImLogger.debug(strings[7], strings[50] + data.getData().toStringUtf8());

        ImLogger.debug(strings[7], strings[49] + msg.getHeader().getMessageId() + strings[53] + msg.getHeader().getStatus()
                + strings[48] + msg.getHeader().getTimestamp());

        // The offline message type is passed through unchanged to MessageSender, which builds the
        // message. A null result skips every later step.
        MessageImpl result = (MessageImpl) MessageSender.fromSyncPacket(msg, offlineMsgType);

        if (result != null) {
            // Sync messages always use updateConversation true. If startAutoDownload returns true,
            // a download has begun and its callback dispatches the message later. Otherwise the
            // message is dispatched here. Either way the caller gets the message back at once,
            // possibly before any media is on disk.
            if (!startAutoDownload(result, autoDownload, true, false)) {
                dispatchMessage(result, autoDownload, true);
            }
        }
        return result;
    }

    /**
     * Chatroom messages are wrapped in a ChatRoomMessageEvent carrying a one-element list. Every
     * other message, and a null message, goes into a MessageEvent. The event is posted on the
     * default EventBus, so subscribers receive it according to their own thread mode.
     */
    public static void postEvent(int operType, String opId, Message message) {
        MessageBaseEvent msgEvent;
        if (message != null && message.getTargetType() == ConversationType.chatroom) {
            msgEvent = new ChatRoomMessageEvent(operType, opId, Collections.singletonList(message));
        } else {
            msgEvent = new MessageEvent(operType, opId, message);
        }
        EventBus.getDefault().post(msgEvent);

    }

    private void dispatchMessage(MessageImpl message, boolean autoDownload, boolean updateConversation) {
        // The running check and the enqueue happen under the same lock that startProcessing uses
        // to set the flag. A message added here just before the flag flips is still seen by the
        // drain thread.
        synchronized (queue) {
            if (!running.get()) {
                ImLogger.debug(strings[7], strings[14] + queue.pending);
                queue.add(new PendingMessage(message, autoDownload, updateConversation));
                return;
            }
        }
        ImLogger.debug(strings[7], strings[13]);
        // Once processing has started, the message is handled on the caller's thread and outside
        // the lock.
        handleReceived(message, autoDownload, updateConversation);
    }

    /**
     * Returns true when a download was started for image, voice or compound content; in that case
     * the callback will call dispatchMessage. Returns false for all other content, and the caller
     * must then dispatch the message itself. The callback's third argument, stored there as
     * autoNotify, is the updateConversation flag and is passed back to dispatchMessage in that
     * position.
     */
    private boolean startAutoDownload(MessageImpl msg, boolean autoDownload, boolean updateConversation, boolean isOfflineMsg) {
        boolean isMediaFile = true;
        MediaDownloader downloader = new MediaDownloader();
        MediaDownloadCallback callback = new MediaDownloadCallback(
                msg, autoDownload, updateConversation);
        if (msg.getContent() instanceof ImageContent) {
            ImageContent imgContent = (ImageContent) msg.getContent();
            downloader.downloadImage(msg, imgContent.getWidth(), imgContent.getHeight(),
                    imgContent.getMediaID(), callback, isOfflineMsg);
        } else if (msg.getContent() instanceof VoiceContent) {
            VoiceContent voiceContent = (VoiceContent) msg.getContent();
            downloader.downloadVoice(msg, voiceContent.getMediaID(), callback, isOfflineMsg);
        } else if (msg.getContent() instanceof CompoundContent){
            CompoundContent compoundContent = (CompoundContent) msg.getContent();
            // Compound content runs its own download with the same callback. The callback
            // therefore skips its path and status updates for this type.
            compoundContent.autoDownloadWhenMsgReceived(msg, callback);
        } else {
            isMediaFile = false;
        }
        return isMediaFile;
    }

    /**
     * Finishes a media download: it records the local file on the content, sets the receive
     * status, then resumes the normal path through dispatchMessage with the flags captured when
     * the download started.
     */
    private final class MediaDownloadCallback extends DownloadCompletionCallback {

        /**
         * Two log entries: index 1 is used as the tag and index 0 as the warning text.
         */
        private static final String[] logStrings;

        // Decodes the obfuscated string table.
        static {
            String[] decoded = new String[2];
            String encoded = "";
            int state = -1;
            int index = 0;
            outer:
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos = 0;
                boolean decoding = length <= 1;
                while (true) {
                    if (decoding) {
                        int keyIndex = pos;
                        while (true) {
                            char ch = chars[pos];
                            int key;
                            switch (keyIndex % 5) {
                                case 0:
                                    key = 96;
                                    break;
                                case 1:
                                    key = 43;
                                    break;
                                case 2:
                                    key = 9;
                                    break;
                                case 3:
                                    key = 75;
                                    break;
                                default:
                                    key = 125;
                                    break;
                            }
                            chars[pos] = (char) (ch ^ key);
                            keyIndex++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = keyIndex;
                        decoding = false;
                        continue;
                    }
                    if (length <= pos) {
                        String value = new String(chars).intern();
                        decoded[index] = value;
                        if (state == 0) {
                            logStrings = decoded;
                            break outer;
                        }
                        encoded = "";
                        state = 0;
                        index = 1;
                        break;
                    }
                    decoding = true;
                }
            }
        }

        private MessageImpl message;
        private boolean autoDownload = true;
        private boolean autoNotify = true;

        MediaDownloadCallback(MessageImpl message, boolean autoDownload, boolean autoNotify) {
            super(false);
            this.message = message;
            this.autoDownload = autoDownload;
            this.autoNotify = autoNotify;
        }

        @Override
        public final void onComplete(int status, String desc, File file) {
            String targetId = message.getTargetID();
            ConversationType type = message.getTargetType();
            // The conversation is found by type, target id and app key. If it is missing, the
            // method returns before dispatchMessage, so the message gets no event and no
            // notification.
            ConversationImpl conv = ConversationManager.getInstance().findConversation(type,
                    targetId, message.getTargetAppKey());
            if (conv == null) {
                ImLogger.warn(logStrings[1], logStrings[0]);
                return;
            }
            if (!(message.getContent() instanceof CompoundContent)) {
                MessageStatus ms = MessageStatus.receive_success;
                // A status of 0 counts as success, and only then is the file used. Any other
                // status marks the message receive_fail but still dispatches it.
                if (status == 0) {
                    String path;
                    // Only image and voice store a path. An image stores its file as the local
                    // thumbnail path. Other content types fall through the switch with nothing
                    // set, but the content is still saved back to the conversation.
                    switch (message.getContentType()) {
                        case image:
                            path = file.getAbsolutePath();
                            ((ImageContent) message.getContent()).setLocalThumbnailPath(path);
                            break;
                        case voice:
                            path = file.getAbsolutePath();
                            ((VoiceContent) message.getContent()).setLocalPath(path);
                            break;
                    }
                    conv.updateMessageContent(message, message.getContent());
                } else {
                    ms = MessageStatus.receive_fail;
                }
                // Only messages in the receive direction have their status rewritten. Messages in
                // any other direction keep their current status.
                if (MessageDirect.receive == message.getDirect()) {
                    conv.updateMessageStatus(message, ms);
                }
            }
            // The callback's autoNotify value goes back into the updateConversation slot, matching
            // the order used when the callback was built.
            dispatchMessage(message, autoDownload, autoNotify);
        }
    }

    private void showNotification(MessageImpl msg) {
        if (App.notificationDisabled) {
            ImLogger.debug(strings[7], strings[20]);
            return;
        }

        // Notification mode 1 suppresses every notification, just as a no-disturb flag on the peer
        // user or group does.
        boolean isAlarmSetting = 1 == ClockUtil.getNotificationMode();
        boolean isNoDisturb = false;
        String targetId = msg.getTargetID();
        if (ConversationType.single == msg.getTargetType()) {
            UserInfo userInfo = (UserInfo) msg.getTargetInfo();
            isNoDisturb = 1 == userInfo.getNoDisturb();

            // For single chats, the app key is appended to the target id so the result can be
            // compared with App.currentConversationKey. Group ids are compared bare.
            targetId += msg.getTargetAppKey();
        } else {
            GroupInfo groupInfo = ((GroupInfo) msg.getTargetInfo());
            isNoDisturb = 1 == groupInfo.getNoDisturb();
        }

        boolean isShowNotification = true;
        if (msg.getSendingOptions() != null) {
            isShowNotification = msg.getSendingOptions().isShowNotification();
        }

        // No notification is shown for the conversation that is currently open.
        boolean isSelf = targetId.equals(App.currentConversationKey);
        boolean isDisturbTime = (ClockUtil.getNotificationFlags() & ClockUtil.NO_DISTURB_TIME) != 0;
        // Custom content notifies only when its sending options enable a custom notification. All
        // other content types pass this check.
        boolean isNeedNotify = msg.getContentType() != ContentType.custom
                || (msg.getSendingOptions() != null && msg.getSendingOptions().isCustomNotficationEnabled());


        boolean shouldNotify = !isAlarmSetting
                && !isNoDisturb
                && isShowNotification
                && !isSelf
                && !isDisturbTime
                && isNeedNotify;
        if (!shouldNotify) {
            return;
        }

        Notification notification = null;

        // Alerts are throttled. Inside five seconds of the last alerting notification the flags
        // are zeroed, so the notification is silent. lastNotifyTime moves only when an alert is
        // allowed. Example: messages at 0 s, 3 s and 6 s alert at 0 s, stay silent at 3 s (3000 <
        // 5000), and alert again at 6 s. Math.abs also treats a clock set backwards within five
        // seconds as inside the window.
        long currentTime = System.currentTimeMillis();
        int flag = ClockUtil.getNotificationFlags();
        if (Math.abs(currentTime - lastNotifyTime) < 5000L) {
            flag = 0;
        } else {
            lastNotifyTime = currentTime;
        }

        // The time stamp above has already been updated by the time this lookup runs. A missing
        // conversation leaves notification null, and nothing is posted.
        ConversationImpl conv = ConversationManager.getInstance().findConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
        if (null == conv) {
            ImLogger.warn(strings[7], strings[36]);
        } else {
            int totalUnReadCnt = conv.getUnReadMsgCnt();
            CachedUser cachedUser = (CachedUser) msg.getFromUser();
            String targetName = msg.getFromName();
            // Sender name resolution: the message's own name is kept only when it is non-empty and
            // its name type is 1. Otherwise the cached user's note name is preferred. Failing
            // that, an empty name falls back to the cached display name or, with no cached user,
            // the raw sender id. A non-empty name of another type is kept when there is no note
            // name.
            if (TextUtils.isEmpty(targetName) || msg.getFromNameType().intValue() != 1) {
                if (cachedUser != null && !TextUtils.isEmpty(cachedUser.getNotename())) {
                    targetName = cachedUser.getNotename();
                } else {
                    if (TextUtils.isEmpty(targetName)) {
                        if (cachedUser != null) {
                            targetName = cachedUser.getDisplayName(false);
                        } else {
                            targetName = msg.getFromID();
                        }
                    }
                }
            }

            String targetSum = "";
            // An unread-count suffix is added to the title only when more than one message is
            // unread, formatted with the Chinese locale.
            if (totalUnReadCnt > 1) {
                targetSum = String.format(Locale.CHINA, strings[35], totalUnReadCnt);
             }

            String titleName = targetName;
            // Group titles try the group name first, then the conversation title, then a fixed
            // label from the table. Other conversation types use the sender name.
            if (ConversationType.group == conv.getType()) {
                GroupInfoImpl info = (GroupInfoImpl) conv.getTargetInfo();
                if (info != null && !TextUtils.isEmpty(info.getGroupName())) {
                    titleName = info.getGroupName();
                } else {
                    if (!TextUtils.isEmpty(conv.getTitle())) {
                        titleName = conv.getTitle();
                    } else {
                        titleName = strings[22];
                    }
                }
             }
            String nTitle = titleName + targetSum;
            String content = "";
            String ticker = "";
            // Prompt messages show their prompt text as both the content line and the ticker, with
            // no sender prefix.
            if (ContentType.prompt == msg.getContentType()) {
                content = ((PromptContent)msg.getContent()).getPromptText();
                ticker = content;
            } else {
                String atMeContent = "";
                String contentPrefix = "";
                // With custom notification enabled, the sender-supplied title and text replace the
                // computed ones. The sender's at-prefix is added only when the message mentions
                // this user or everyone.
                if (msg.getSendingOptions() != null && msg.getSendingOptions().isCustomNotficationEnabled()) {
                    nTitle = msg.getSendingOptions().getNotificationTitle();
                    if (msg.isAtMe() || msg.isAtAll()) {
                        contentPrefix += msg.getSendingOptions().getNotificationAtPrefix();
                    }
                    ImLogger.debug(strings[7], strings[15] + msg.isAtMe() + strings[39] + msg.isAtAll() + strings[29] + msg.getSendingOptions().getNotificationAtPrefix());
                    content = contentPrefix + msg.getSendingOptions().getNotificationText();
                    ImLogger.debug(strings[7], strings[44] + content);
                    ticker = content;
                } else {
                    if (msg.isAtMe()) {
                        atMeContent = strings[43];
                    }
                    // Checked after the at-me case, so a message that is both at-me and at-all
                    // gets the at-all marker.
                    if (msg.isAtAll()) {
                        atMeContent = strings[40];
                    }
                    // The prefix is the mention marker followed by the sender name. Text messages
                    // append their text. Every other type appends a fixed label, with separate
                    // labels for the content line and the ticker.
                    contentPrefix = atMeContent + targetName + "";
                    switch (msg.getContentType()) {
                        case text:
                            content = contentPrefix + ((TextContent)msg.getContent()).getText();
                            ticker = content;
                            break;
                        case image:
                            content = contentPrefix + strings[19];
                            ticker = contentPrefix + strings[37];
                            break;
                        case voice:
                            content = contentPrefix + strings[23];
                            ticker = contentPrefix + strings[33];
                            break;
                        case video:
                            content = contentPrefix + strings[41];
                            ticker = contentPrefix + strings[45];
                            break;
                        case location:
                            content = contentPrefix + strings[34];
                            ticker = contentPrefix + strings[30];
                            break;
                        case file:
                            content = contentPrefix + strings[31];
                            ticker = contentPrefix + strings[21];
                            break;
                        default:
                            content = contentPrefix + strings[26];
                            ticker = contentPrefix + strings[27];
                            break;
                    }
                }
            }

            ApplicationInfo appInfo = App.context.getApplicationInfo();
            Intent intent = new Intent(App.context, IMReceiver.class);
            intent.addCategory(App.context.getPackageName());
            intent.putExtra(strings[32], strings[25]);
            intent.putExtra(strings[38], msg.getTargetID());
            intent.putExtra(strings[17], msg.getTargetAppKey());
            intent.putExtra(strings[24], conv.getType().toString());
            intent.putExtra(strings[28], msg.getServerMessageId());
            // The request code is the hash of target id plus app key, the same value later used as
            // the notification id and by cancelNotification. Each conversation therefore has one
            // slot that newer messages replace, and FLAG_UPDATE_CURRENT refreshes the extras in
            // that slot.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(App.context,
                    (msg.getTargetID() + msg.getTargetAppKey()).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Below API 11, the legacy Notification fields and setLatestEventInfo are used instead
            // of the builder.
            if (Build.VERSION.SDK_INT < 11) {
                notification = new Notification();
                notification.setLatestEventInfo(App.context, nTitle, content, pendingIntent);
                notification.icon = appInfo.icon;
                notification.when = System.currentTimeMillis();
                notification.tickerText = ticker;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            } else {
                // The small icon is a resource looked up by name in the app's own package.
                // getIdentifier returns 0 when there is none, and the application icon is then
                // used.
                int id = App.context.getResources().getIdentifier(strings[42], strings[18], App.context.getPackageName());
                if(0 == id){
                    id = appInfo.icon;
                }
                Notification.Builder notificationBuilder = new Notification.Builder(App.context)
                        .setContentTitle(nTitle)
                        .setContentText(content)
                        .setTicker(ticker)
                        .setSmallIcon(id)
                        .setLargeIcon(BitmapFactory.decodeResource(App.context.getResources(), appInfo.icon))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
                // On API 26 and above, the builder is given the channel id created in the
                // constructor, through reflection. Failures are printed, and the notification is
                // still built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    try{
                        Method setChannelId = notificationBuilder.getClass()
                                .getMethod(strings[16], String.class);
                        setChannelId.invoke(notificationBuilder, strings[1]);
                    } catch (NoSuchMethodException e){
                        e.printStackTrace();
                    }catch (IllegalAccessException e){
                        e.printStackTrace();
                    }catch (InvocationTargetException e){
                        e.printStackTrace();
                    }
                }
                // Below API 16, the builder's older getNotification is used in place of build.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notification = notificationBuilder.getNotification();
                } else {
                    notification = notificationBuilder.build();
                }
            }
            // Bits 1, 2 and 4 of the flags add sound, vibration and lights. For example, flags of
            // 3 give sound and vibration. Inside the five-second window the flags are 0, so none
            // is added.
            if ((flag & 1) != 0) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if ((flag & 2) != 0) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if ((flag & 4) != 0) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }
        }
        if(null != notification) {
            // The notification is posted only when ClockUtil reports a non-zero user id. It
            // replaces any earlier one for the same conversation.
            if (ClockUtil.getMyUid() != 0) {
                notificationManager.notify((msg.getTargetID() + msg.getTargetAppKey()).hashCode(), notification);
            }
        }
    }

    /**
     * Uses the same hash of target id plus app key as showNotification. A null argument simply
     * returns.
     */
    public final void cancelNotification(String targetID, String appKey) {
        if(targetID == null || appKey == null){
            return;
        }
        notificationManager.cancel((targetID + appKey).hashCode());
    }

    /**
     * Also stops processing: the running flag is cleared and queued messages are dropped. Later
     * messages wait in the queue again until startProcessing is called.
     */
    public final void clearNotifications() {
        notificationManager.cancelAll();
        running.set(false);
        queue.clear();
    }

    public final Task<Collection<MessageImpl>> onMessagesReceived(long timestamp,
                                                                  List<MessageProtos.SyncMessage> packets,
                                                                  Map<Long, ReceiptInfo> receipts,
                                                                  Collection<Long> unreceipts,
                                                                  Collection<Long> receiptedMsgIds) {
        // When the feature switch is off, the method returns an already completed task whose
        // result is null, and MessageSender is never called.
        if (!FeatureSwitch.isEnabled(strings[46])) {
            ImLogger.notice(strings[7], strings[47]);
            return Task.forResult(null);
        }

        // The continuation runs after MessageSender has loaded the batch, and it returns the same
        // list. A null list ends processing without any dispatch.
        return MessageSender.loadMessages(timestamp, packets, receipts, unreceipts, receiptedMsgIds)
                .continueWith(new Continuation() {
                    @Override
                    public final Object then(Task task) throws Exception {
                        List messages = (List) task.getResult();
                        if (null == messages) {
                            return null;
                        }

                        Object[] msgs = messages.toArray();

                        MessageImpl lastMessageWillBeShow = null;
                        // Conversation-level work for the batch happens only when the unreceipts
                        // collection is non-empty, and then only for the last message.
                        boolean needUpdateConversation = !unreceipts.isEmpty();
                        int totalCount = msgs.length;

                        for (int i = 0; i < totalCount; ++i) {
                            MessageImpl msg = (MessageImpl) msgs[i];
                            // Tracks the latest message in the batch whose sending options allow a
                            // notification. This stays null if none does.
                            if (msg.getSendingOptions().isShowNotification()) {
                                lastMessageWillBeShow = msg;
                            }

                            // Only the last 20 messages of a large batch may auto-download.
                            // Example: with 25 messages, indexes 0 to 4 are over the limit and
                            // never download, while indexes 5 to 24 download if their content asks
                            // for it.
                            boolean isInLimitedCount = totalCount > 20;
                            boolean isOutLimitedCount = isInLimitedCount && totalCount - 20 > i;

                            boolean isAutoDownload = !(isOutLimitedCount) && msg.getContent().needAutoDownloadWhenRecv();
                            boolean isLastMessage = (totalCount - 1) == i;
                            if (isAutoDownload) {
                                // Batch downloads pass updateConversation false and offline true.
                                // autoDownload, which later gates the notification, is true only
                                // for the last message, and only when needUpdateConversation is
                                // true.
                                startAutoDownload(msg, needUpdateConversation && isLastMessage, false, true);
                            } else if (needUpdateConversation && isLastMessage) {
                                // When the last message does not download, the tracked notifiable
                                // message is dispatched with updateConversation false. It may be
                                // shown as a notification, but it is not marked read and no event
                                // is posted. If no message was notifiable, handleReceived receives
                                // null and only logs.
                                dispatchMessage(lastMessageWillBeShow, true, false);
                            }
                        }
                        return task.getResult();
                    }
                });
    }

    /**
     * 收到消息后加入队列或者是直接处理
     */
    public final MessageImpl receiveMessage(ImProtos.ChatMsg msg, boolean autoDownload, boolean updateConversation, int offlineMsgTypeValue) {
        // When the feature switch is off, the method logs a notice and returns null without
        // parsing the packet.
        if (!FeatureSwitch.isEnabled(strings[11])) {
            ImLogger.notice(strings[7], strings[12]);
            return null;
        }

        String data = msg.getContent().toStringUtf8();
        ImLogger.debug(strings[7], strings[10] + data);
        // The offline type value is handed to MessageSender unchanged, and a null result skips
        // both download and dispatch.
        MessageImpl result = (MessageImpl) MessageSender.fromPacket(msg, offlineMsgTypeValue);
        if (result != null) {
            // Same split as for sync messages: a started download dispatches from its callback,
            // and any other content is dispatched here with the caller's flags.
            if (!startAutoDownload(result, autoDownload, updateConversation, false)) {
                dispatchMessage(result, autoDownload, updateConversation);
            }
        }
        return result;
    }

    /**
     * Goes straight to showNotification and bypasses the queue and the running flag, so this works
     * even before startProcessing.
     */
    public final void notifyMessage(MessageImpl message) {
        if (message != null) {
            showNotification(message);
        }
    }

    /**
     * Runs receiveSyncMessage on the Bolts background executor with autoDownload true. The
     * resulting message is discarded.
     */
    public final void queueTask(final MessageProtos.SyncMessage msg, final int syncType) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                receiveSyncMessage(msg, true, syncType);
            }
        });
    }

    /**
     * Background path for a single chat message. It enables download and conversation update, and
     * passes offline type 0.
     */
    public final void processInBackground(final ImProtos.ChatMsg msg) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                receiveMessage(msg, true, true, 0);
            }
        });
    }

    private void handleReceived(MessageImpl receivedMessage, boolean autoDownload, boolean updateConversation) {
        // A null message arrives here from the batch path when no message in the batch allowed a
        // notification.
        if (receivedMessage == null) {
            ImLogger.info(strings[7], strings[8]);
            return;
        }

        ConversationImpl conversation = ConversationManager.getInstance().findConversation(receivedMessage.getTargetType(),
                receivedMessage.getTargetID(), receivedMessage.getTargetAppKey());
        // Without a local conversation, the message is only logged: no cache refresh, no event and
        // no notification.
        if (conversation != null) {
            long groupId;
            GroupInfoImpl groupInfo;
            switch (conversation.getType()) {
                case group:
                    try {
                        // A group target id must parse as a long. Otherwise the method returns
                        // before the event and the notification.
                        groupId = Long.parseLong(conversation.getTargetId());
                    } catch (NumberFormatException e) {
                        ImLogger.error(strings[7], strings[5]);
                        return;
                    }

                    // On a cache miss the full group info is fetched. If the group is cached but
                    // has no members, only the member list is fetched. These tasks are started and
                    // not awaited, so the steps below use whatever is cached now.
                    groupInfo = GroupCache.getInstance().getGroup(groupId);
                    if (groupInfo == null) {
                        new GetGroupInfoTask(groupId, null, false, false, false).execute();
                    } else {
                        if (groupInfo.getMembers().isEmpty()) {
                            new GetGroupMembersTask(groupId, false, true).execute();
                        }
                    }
                    break;
                case single:
                    // A single chat whose peer is not in the user cache triggers a user info
                    // fetch, again without waiting. Other conversation types skip cache refresh.
                    if (UserCacheManager.getInstance()
                            .getUserByAppKey(conversation.getTargetId(),
                                    conversation.getTargetAppKey()) == null) {
                        // Not found user info in cache
                        new GetUserInfoTask(conversation.getTargetId(),
                                conversation.getTargetAppKey(),
                                null, false, false, true).execute();
                    }
                    break;
            }
            if (updateConversation) {
                UserInfo fromUser = receivedMessage.getFromUser();
                if (fromUser != null) {
                    // The sender's profile is refetched when the message carries a profile
                    // modification time newer than the cached one.
                    long senderMTime = receivedMessage.getSenderUserInfoMTime();
                    long cacheUserMTime = fromUser.getmTime();
                    if (senderMTime > cacheUserMTime) {
                        ImLogger.debug(strings[7], strings[9]);
                        new GetUserInfoTask(fromUser.getUserID(), null, true, false, false).execute();
                    }
                }

                // Marks the conversation read up to this message, then posts operation type 0 to
                // EventBus subscribers.
                conversation.markMessageRead(receivedMessage.getServerMessageId(), receivedMessage.getCreateTime());
                postEvent(0, strings[4], receivedMessage);
            }

            // The autoDownload flag doubles as the notification gate, and only messages in the
            // receive direction are shown.
            if (autoDownload && MessageDirect.receive == receivedMessage.getDirect()) {
                showNotification(receivedMessage);
            }
        } else {
            ImLogger.debug(strings[7], strings[6]);
        }

    }

    public final void startProcessing() {
        // Setting the flag under the queue lock means any dispatch that saw it as false has
        // already finished adding its message. The drain thread below therefore picks up every
        // such message.
        synchronized (queue) {
            running.set(true);
        }
        // Each call starts a new drain thread. Messages dispatched after the flag is set are
        // handled on their own threads while this thread works through the older, queued ones.
        if (running.get()) {
            ImLogger.debug(strings[7], strings[54] + queue.pending);
            Thread thread = new Thread(new Runnable() {
                // Two log entries: index 0 is the tag and index 1 prefixes the queue size.
                private static final String[] logStrings;

                // Decodes the obfuscated string table.
                static {
                    String[] decoded = new String[2];
                    String encoded = "";
                    int state = -1;
                    int index = 0;
                    outer:
                    while (true) {
                        char[] chars = encoded.toCharArray();
                        int length = chars.length;
                        int pos = 0;
                        boolean decoding = length <= 1;
                        while (true) {
                            if (decoding) {
                                int keyIndex = pos;
                                while (true) {
                                    char ch = chars[pos];
                                    int key;
                                    switch (keyIndex % 5) {
                                        case 0:
                                            key = 96;
                                            break;
                                        case 1:
                                            key = 76;
                                            break;
                                        case 2:
                                            key = 9;
                                            break;
                                        case 3:
                                            key = 11;
                                            break;
                                        default:
                                            key = 70;
                                            break;
                                    }
                                    chars[pos] = (char) (ch ^ key);
                                    keyIndex++;
                                    if (length != 0) {
                                        break;
                                    }
                                    pos = length;
                                }
                                pos = keyIndex;
                                decoding = false;
                                continue;
                            }
                            if (length <= pos) {
                                String value = new String(chars).intern();
                                decoded[index] = value;
                                if (state == 0) {
                                    logStrings = decoded;
                                    break outer;
                                }
                                encoded = "";
                                state = 0;
                                index = 1;
                                break;
                            }
                            decoding = true;
                        }
                    }
                }

                @Override
                public final void run() {
                    // The loop drains until the queue reports no more entries. Each queued message
                    // is handled with the flags captured when it was dispatched.
                    while (queue.hasNext()) {
                        ImLogger.debug(logStrings[0], logStrings[1] + queue.pending);
                        PendingMessage pendingMessage = (PendingMessage) queue.poll();
                        handleReceived(pendingMessage.message, pendingMessage.autoDownload, pendingMessage.updateConversation);
                    }
                }
            });
            thread.start();
        }
    }
}

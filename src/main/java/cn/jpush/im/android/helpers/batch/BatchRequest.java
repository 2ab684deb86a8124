/*
 * Gathers the response packets of one batched request and reports a single outcome. onResponse
 * drops packets whose time differs from ClockUtil.currentTime(). It calls sendRequest when
 * resolveType returns 0. Otherwise it stores each body under its key, and once the number of
 * stored keys equals the resolved count it runs a BatchTask on the bolts background executor. The
 * handler then counts the sub-results and calls the callback once getExpectedCount of them have
 * arrived. Counters and the result map are atomic or concurrent because packets and the BatchTask
 * can arrive on different threads.
 */
package cn.jpush.im.android.helpers.batch;

import cn.jpush.im.android.ClockUtil;
import bolts.Task;
import cn.jpush.im.android.network.protocol.packets.response.ResponsePacket;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.tasks.RequestPackager;
import cn.jpush.im.api.BasicCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BatchRequest {
    /**
     * Decremented by the handler for each sub-result of -100, and each new value is passed to the
     * packager as the updated total.
     */
    AtomicInteger pendingCount;
    /**
     * Counts handler.onResult calls since the last reset and is compared with getExpectedCount.
     */
    AtomicInteger completedCount;
    RequestPackager packager;
    protected BasicCallback callback;
    Map<Integer, Object> results;
    long requestId;
    long packetTime;
    /**
     * Starts at 0 and is not cleared by reset, so a later change of type is detected across
     * rounds.
     */
    private int lastResultType;

    private static final String[] strings;
    private static final String[] handlerStrings;

    static {
        strings = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
        handlerStrings = new String[]{
                decodeHandlerString(""), decodeHandlerString(""),
                decodeHandlerString(""), decodeHandlerString("")
        };
    }

    /**
     * Keeps only the last error code that is neither 0 nor -100 together with its message, so the
     * callback reports 0 unless some sub-result failed.
     */
    ResultHandler handler = new ResultHandler() {
        private int errorCode = 0;
        private String message = handlerStrings[0];

        @Override
        public final void reset() {
            errorCode = 0;
            message = handlerStrings[0];
        }

        @Override
        public final void onResult(int subErrorCode) {
            ImLogger.debug(handlerStrings[1], handlerStrings[3] + subErrorCode);
            // -100 is not recorded as an error; it still counts toward completion below.
            if (-100 == subErrorCode) {
                if (packager != null) {
                    packager.updateTotalCount(packetTime, pendingCount.decrementAndGet());
                }
            } else if (subErrorCode != 0) {
                errorCode = subErrorCode;
                message = handlerStrings[2];
            }

            // With an expected count of 3 and sub-results 0, -100 and 5, pendingCount drops once,
            // and the third call delivers code 5 to the callback.
            if (completedCount.incrementAndGet() == getExpectedCount()) {
                if (callback != null) {
                    callback.gotResult(errorCode, message);
                }
            }
        }
    };


    BatchRequest(RequestPackager packager) {
        results = new ConcurrentHashMap<Integer, Object>();
        pendingCount = new AtomicInteger();
        completedCount = new AtomicInteger();
        this.packager = packager;
    }

    /** Reverses the XOR scrambling of this class's string constants. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /** Reverses the XOR scrambling of the result handler's string constants. */
    private static String decodeHandlerString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    final void setPendingCount(int pendingCount) {
        this.pendingCount.set(pendingCount);
    }

    abstract void sendRequest(long requestId);

    void setCallback(BasicCallback callback) {
        this.callback = callback;
    }

    /**
     * @return how many results are collected before the callback is notified
     */
    abstract int getExpectedCount();

    /**
     * @return how many keyed results the batch holds; 0 means the request is sent again
     */
    abstract int resolveType(ResponsePacket packet);


    /**
     * @return 对于返回结果而言，它的 key
     */
    abstract int extractKey(ResponsePacket packet);

    abstract long extractRequestId(ResponsePacket packet);

    /**
     * Does not touch pendingCount or lastResultType; the packager is optional, so it is
     * null-checked here and in the handler.
     */
    void reset() {
        results.clear();
        completedCount.set(0);
        handler.reset();
        if (packager != null) {
            packager.clearCache();
        }
    }

    public final void onResponse(ResponsePacket responsePacket) {
        // packetTime is stored before the time check, so a dropped packet still replaces it.
        packetTime = responsePacket.getTime();
        long sessionId = ClockUtil.currentTime();
        ImLogger.debug(strings[7], strings[4] + responsePacket.getTime());

        // Only an exact match with the current clock value is processed; any other packet is
        // logged and ignored.
        if (packetTime != sessionId) {
            ImLogger.warn(strings[7], strings[0]);
            return;
        }

        int resultType = resolveType(responsePacket);
        // A count of 0 means there is nothing to collect, so the request is sent again with the
        // packet's own request id.
        if (resultType == 0) {
            ImLogger.info(strings[7], strings[3]);
            sendRequest(extractRequestId(responsePacket));
            return;
        }

        // A different non-zero count from the previous packet discards the results gathered under
        // the old count before this packet is stored.
        if (lastResultType != resultType && lastResultType != 0) {
            ImLogger.warn(strings[7], strings[2]);
            reset();
        }

        lastResultType = resultType;

        int key = extractKey(responsePacket);

        // Key 0 is never stored. A repeated key overwrites its earlier body and does not grow the
        // map.
        if (key != 0) {
            results.put(key, responsePacket.getBody());
            ImLogger.verbose(strings[7], strings[6] + key + strings[8]
                    + responsePacket.getBody());
            ImLogger.verbose(strings[7], strings[5] + results.keySet());
        }

        // If resolveType returns 3 and keys 5, 7 and 9 arrive, the third put makes the size 3 and
        // one BatchTask is started; a fourth distinct key would make the size 4 and start nothing.
        if (lastResultType == results.size()) {
            ImLogger.debug(strings[7], strings[1]
                    + lastResultType);
            Task.BACKGROUND_EXECUTOR.execute(new BatchTask(this));
        }

    }


    interface ResultHandler {
        void reset();

        void onResult(int errorCode);
    }
}

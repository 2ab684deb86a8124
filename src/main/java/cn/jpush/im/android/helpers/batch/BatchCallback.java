/*
 * Ends one round of a batch request: on error code 0 it calls sendRequest on the owning
 * BatchRequest with that request's stored requestId, otherwise it logs a warning and passes the
 * failure to RequestHelper.handleFailure, and in both cases it logs the code and description and
 * then resets the request.
 */
package cn.jpush.im.android.helpers.batch;

import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.api.BasicCallback;

final class BatchCallback extends BasicCallback {
    final BatchRequest request;
    private static final String[] strings;

    static {
        strings = new String[]{decode(""), decode(""), decode(""), decode("")};
    }

    BatchCallback(BatchRequest request) {
        this.request = request;
    }

    /** Reverses the XOR scrambling of this class's string constants. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 64;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public final void gotResult(int errorCode, String desc) {
        if (errorCode == 0) {
            // sendRequest runs while results and counters still hold this round's values; they are
            // only cleared by reset below.
            request.sendRequest(request.requestId);
        } else {
            ImLogger.warn(strings[0], strings[3]);
            RequestHelper.handleFailure();
        }

        ImLogger.verbose(strings[0], strings[2] + errorCode + strings[1] + desc);
        // Runs on both branches, clearing results, the completion counter, the handler's error
        // state and the packager cache so the next round starts from zero.
        request.reset();
    }
}

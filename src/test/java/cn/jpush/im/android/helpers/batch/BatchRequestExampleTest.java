/*
 * Exercises CallbackRegistry and defines the smallest BatchRequest subclass, which
 * BatchCallbackTest also uses. Callbacks registered for message 7 can be found both by message ID
 * and by namespace, name and type, and unregistering by that triple removes both lookups.
 * TwoPartRequest expects two parts, takes each part's key from Part, and gives type 2 and request
 * ID 0 for every packet. Once both parts of a session arrive, the batch runs in the background and
 * the callback receives the result code.
 */
package cn.jpush.im.android.helpers.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.callbacks.CallbackRegistry;
import cn.jpush.im.android.network.protocol.packets.response.ResponsePacket;
import cn.jpush.im.android.tasks.RequestPackager;
import cn.jpush.im.api.BasicCallback;
import imserver.ImServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchRequestExampleTest {

    @Test
    public void registersAndLooksUpTheCallbacksOfAMessage() {
        ProgressUpdateCallback progress = new ProgressUpdateCallback() { };
        BasicCallback done = new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
            }
        };
        // message 7 uploads "photo.jpg" (namespace "upload", type 1)
        CallbackRegistry.register("upload", "photo.jpg", 1, 7, progress, null, done);

        // Looked up by message ID 7; the secondary progress callback was registered as null.
        assertSame(progress, CallbackRegistry.getProgressCallback(7));
        assertNull(CallbackRegistry.getSecondaryProgressCallback(7));
        // The same registration is also found by namespace, name and type.
        assertTrue(CallbackRegistry.getBasicCallbacks("upload", "photo.jpg", 1).contains(done));

        CallbackRegistry.unregister("upload", "photo.jpg", 1);
        // Unregistering by namespace, name and type also removes the lookup by message ID 7.
        assertNull(CallbackRegistry.getBasicCallback(7));
    }

    /** A part of a response: the key of the part, its body the result code of the part. */
    static class Part extends ResponsePacket {
        /**
         * Tells the two parts of one response apart.
         */
        final int key;

        Part(int key, int resultCode) {
            // Stamped with the current time, unlike the stale packet BatchCallbackTest builds from
            // an older time.
            super(ClockUtil.currentTime(), resultCode);
            this.key = key;
        }
    }

    /** A request whose response comes in two parts. */
    static class TwoPartRequest extends BatchRequest {

        TwoPartRequest() {
            super(new RequestPackager());
        }

        @Override
        void sendRequest(long requestId) {
        }

        @Override
        int getExpectedCount() {
            // The batch is complete once two parts with different keys have arrived.
            return 2;
        }

        @Override
        int resolveType(ResponsePacket packet) {
            // Every packet gets the same type, 2.
            return 2;
        }

        @Override
        int extractKey(ResponsePacket packet) {
            // Reads the key carried by Part.
            return ((Part) packet).key;
        }

        @Override
        long extractRequestId(ResponsePacket packet) {
            // Every packet maps to request ID 0.
            return 0;
        }
    }

    @Test
    public void collectsThePartsOfAResponse() throws InterruptedException {
        ImServer.login(1L, "demo-app-key"); // parts of this session's responses are accepted
        // Room for the single result the batch reports.
        final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(1);
        TwoPartRequest request = new TwoPartRequest();
        request.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                results.add(responseCode);
            }
        });

        request.onResponse(new Part(1, 0));
        request.onResponse(new Part(2, 0)); // all parts are in: the batch task runs in the background

        // Both parts carry code 0, so the callback receives 0 within five seconds.
        assertEquals(Integer.valueOf(0), results.poll(5, TimeUnit.SECONDS));
    }
}

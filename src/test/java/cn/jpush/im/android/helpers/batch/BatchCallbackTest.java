/*
 * Tests how a two-part batch request reacts to a failed send and to stale or failing response
 * parts. setUp logs in and builds a TwoPartRequest whose sendRequest records each request ID in
 * sent instead of sending it. Its callback puts each result code into results.
 */
package cn.jpush.im.android.helpers.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.helpers.RequestHelper;
import cn.jpush.im.android.network.protocol.packets.response.ResponsePacket;
import cn.jpush.im.api.BasicCallback;
import imserver.ImServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchCallbackTest {
    private final List<Long> sent = new ArrayList<Long>();
    /**
     * Room for one result: each test expects at most one callback.
     */
    private final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(1);
    private BatchRequestExampleTest.TwoPartRequest request;

    @Before
    public void setUp() {
        ImServer.login(1L, "demo-app-key");
        request = new BatchRequestExampleTest.TwoPartRequest() {
            @Override
            void sendRequest(long requestId) {
                sent.add(requestId);
            }
        };
        request.setCallback(new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                results.add(responseCode);
            }
        });
    }

    @Test
    public void failedSendIsHandledAndResetsTheBatch() {
        // One part arrives before the send fails.
        request.onResponse(new BatchRequestExampleTest.Part(1, 0));
        // Read beforehand, because the counter is shared and checked here only by its increase.
        int failuresBefore = RequestHelper.failures.get();

        // A non-zero code counts one failure, discards the part already collected and sends
        // nothing.
        new BatchCallback(request).gotResult(871300, "send failed");

        assertEquals(failuresBefore + 1, RequestHelper.failures.get());
        assertTrue(request.results.isEmpty());
        assertTrue(sent.isEmpty());

        request.requestId = 42L;
        // A zero result code makes BatchCallback send the request under the request's current ID,
        // here 42.
        new BatchCallback(request).gotResult(0, "");
        assertEquals(42L, (long) sent.get(0));
    }

    @Test
    public void staleOrFailedPartsDoNotPassAsSuccess() throws InterruptedException {
        // A plain packet stamped one millisecond before now is not collected.
        request.onResponse(new ResponsePacket(ClockUtil.currentTime() - 1, 0));
        assertTrue(request.results.isEmpty());

        request.onResponse(new BatchRequestExampleTest.Part(1, 0));
        // Part 2 carries code 5, so with both parts in, the callback receives 5 rather than 0.
        request.onResponse(new BatchRequestExampleTest.Part(2, 5));
        // Waits up to five seconds, because the finished batch reports its result in the
        // background.
        assertEquals(Integer.valueOf(5), results.poll(5, TimeUnit.SECONDS));
    }
}

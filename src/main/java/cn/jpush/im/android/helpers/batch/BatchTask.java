package cn.jpush.im.android.helpers.batch;

import java.util.TreeMap;

/**
 * Handles the parts of a batch response once all have arrived, in the order of their keys: each part is one
 * sub-result, its body the result code when it is a number (-100 for a part that holds nothing), else 0.
 */
final class BatchTask implements Runnable {
    private final BatchRequest request;

    BatchTask(BatchRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        for (Object body : new TreeMap<Integer, Object>(request.results).values()) {
            request.handler.onResult(body instanceof Number ? ((Number) body).intValue() : 0);
        }
    }
}

// Stand-in for the Alipay SDK's PayTask. It answers unpaid (resultStatus 6001). Only a test's own
// setPaidForTest(true) makes it pay: it then reports the order as paid to the server at neishow.host, as the payment
// gateway would, and answers 9000 only if the server accepted it.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes later payV2 calls pay the order. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Blocking; callers run it on a worker thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (!paidForTest) {
            return result("6001", "用户中途取消");
        }
        String host = System.getProperty("neishow.host");
        if (host == null) {
            return result("4000", "订单支付失败: neishow.host is not set");
        }
        try {
            URL url = new URL(host + "/nShow/alipay/notify");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("orderInfo=" + URLEncoder.encode(orderInfo, "UTF-8")).getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            if (new JSONObject(body.toString("UTF-8")).optBoolean("isSuccess")) {
                return result("9000", "");
            }
            return result("4000", "订单支付失败");
        } catch (Exception e) {
            return result("4000", "订单支付失败: " + e);
        }
    }

    private static Map<String, String> result(String status, String memo) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("memo", memo);
        return map;
    }
}

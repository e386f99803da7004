// Stand-in for Alipay's payment SDK (billing): a plain stand-in that answers unpaid. Only a test's own
// call to setNextResult makes the next payV2 answer something else, such as paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    public static void setNextResult(String resultStatus) {
        nextStatus = resultStatus;
    }

    /**
     * orderInfo is ignored here, unlike Alipay's payV2, which pays that order.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        String status = nextStatus == null ? "6001" : nextStatus;
        nextStatus = null;
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "用户中途取消");
        result.put("result", "");
        return result;
    }
}

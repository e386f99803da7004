package cn.sy233;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A server answer: the envelope {"code": 200, "message": "...", "data": {...}}.
 * body is the data's JSON text; payload, data and parsed all hold the data parsed into the
 * type the caller asked for (null when it gave none).
 */
public class HttpResponse {
    public int statusCode;
    public String rawBody;
    public int code;
    public String message;
    public String body;
    public Object payload;
    public Object data;
    public Object parsed;

    public void parse(String json, Class type) {
        JSONObject envelope = JSON.parseObject(json);
        // A missing or null code reads as 0.
        code = envelope.getIntValue("code");
        message = envelope.getString("message");
        // The data object is kept as JSON text, even when no type is given.
        body = envelope.getString("data");
        if (type != null && body != null) {
            // All three fields point at one object. They stay null when type is null or the
            // envelope has no data.
            payload = data = parsed = JSON.parseObject(body, type);
        }
    }
}

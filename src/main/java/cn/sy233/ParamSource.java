package cn.sy233;

import java.util.Map;

/**
 * What RequestBuilder.fromSource takes a request's url, tag and parameters from.
 */
public abstract class ParamSource {
    public abstract Map<String, Object> getParams();

    public abstract String getUrl();

    public abstract Object getTag();
}

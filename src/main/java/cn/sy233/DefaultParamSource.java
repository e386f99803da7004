/*
 * Plain ParamSource whose getters return its public fields as set; url and tag default to empty,
 * while params stays null until assigned.
 */
package cn.sy233;

import java.util.HashMap;
import java.util.Map;

public class DefaultParamSource extends ParamSource {

    public HashMap<String,Object> params;
    public String url = "";
    public String tag = "";

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTag() {
        return tag;
    }
}

/*
 * A serializable holder of customer-service contact strings, all null until set.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class CustomServerModel implements Serializable {
    public String tel;
    public String qqUrl;
    public String cQQ;
    public String cTime;
}

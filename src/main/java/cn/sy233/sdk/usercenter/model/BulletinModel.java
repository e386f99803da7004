/*
 * A serializable announcement record whose id, title and body start empty instead of null.
 */
package cn.sy233.sdk.usercenter.model;

import java.io.Serializable;

public class BulletinModel implements Serializable {

    public String newsId = "";

    public String newsName = "";

    public String newsContents = "";

    //此公告最后发布时间
    public long newsTime;

    //广播显示次数
    public int showCount;
}

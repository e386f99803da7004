package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.sy233.sdk.usercenter.model.GameInfo;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void initStoresGameInfoAndShowsTheBulletin() throws Exception {
        SdkMain.getInstance().init(activity, "app-key", "channel");
        until(() -> shown("BulletinDialog") != null);
        GameInfo info = CacheManager.getInstance().get("gameInfo");
        assertEquals("app-key", info.appKey);
        assertEquals("channel", info.channelId);
    }
}

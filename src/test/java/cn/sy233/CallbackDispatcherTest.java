/*
 * Registers a receiver under a target name on the shared CallbackDispatcher. It then checks that
 * an event dispatched to that name reaches the annotated method with its arguments in order, and
 * that an event dispatched to another name does not.
 */
package cn.sy233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.sy233.sdk.callback.CallbackMethad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {

    static class Receiver {
        Object[] got;

        /**
         * The id matches the event name dispatched below.
         */
        @CallbackMethad(id = "loginSuccess")
        void onLoginSuccess(Object... args) {
            got = args;
        }
    }

    @Test
    public void deliversEventOnlyToTheNamedTarget() {
        Receiver receiver = new Receiver();
        CallbackDispatcher.getInstance().register("LoginDialog", receiver);
        CallbackDispatcher.getInstance().dispatch("loginSuccess", "LoginDialog", true, 7, "ok");
        assertEquals(7, receiver.got[0]);
        assertEquals("ok", receiver.got[1]);

        receiver.got = null;
        CallbackDispatcher.getInstance().dispatch("loginSuccess", "NobodyDialog", true, 1);
        assertNull(receiver.got);
        // The dispatcher is a shared singleton, so the registration is removed for later tests.
        CallbackDispatcher.getInstance().unregister("LoginDialog");
    }
}

/*
 * Callback told when a Messenger becomes available or is released, and given integer result codes.
 */
package cn.sy233;

import android.os.Messenger;

public interface MessengerCallback {
    void onMessengerReady(Messenger messenger);

    void onMessengerReleased(Messenger messenger);

    void handleResultCode(int message);

}

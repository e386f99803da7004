/*
 * Binds and unbinds a service against a Context and returns a Messenger.
 */
package cn.sy233;

import android.content.Context;
import android.os.Messenger;

public interface ServiceBinder {
    void bindService(Context context);

    void unbindService(Context context);
    
    Messenger getMessenger();
}

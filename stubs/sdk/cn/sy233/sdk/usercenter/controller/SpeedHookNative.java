// Stand-in for the Java side of the native speed-hook library that the server's speed config names
// (hookSo, hookFunction). The real library hooks the game's clock function; this one records what it
// is asked to do. A library that can't be loaded throws UnsatisfiedLinkError, as System.loadLibrary does.
package cn.sy233.sdk.usercenter.controller;

import android.text.TextUtils;

public class SpeedHookNative {
    public static String loadedLibrary;
    public static int hookedFunction = -1;
    public static float speed = 1;

    public static void load(String libraryName) {
        // Any non-empty name loads here; System.loadLibrary needs an existing library.
        if (TextUtils.isEmpty(libraryName)) {
            throw new UnsatisfiedLinkError("no library named \"" + libraryName + "\"");
        }
        loadedLibrary = libraryName;
    }

    public static void hook(int function) {
        hookedFunction = function;
    }

    public static void setSpeed(float value) {
        speed = value;
    }
}

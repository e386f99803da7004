/*
 * Declares the callbacks for a drag gesture's start, movement, fling, end and reset, plus the view
 * it acts on.
 */
package cn.sy233;

import android.view.View;

public interface GestureCallback {
    void onStart();

    void onDrag(float dragX, float dragY);

    View getView();

    void onEnd();

    void onFling(float velocityX, float velocityY);

    void onReset();
}

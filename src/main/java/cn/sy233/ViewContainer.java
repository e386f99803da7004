/*
 * Contract for a wrapped View that can be shown, hidden, moved to a position or by an offset, and
 * reset.
 */
package cn.sy233;

import android.view.View;

public interface ViewContainer {

    public View getView();

    public void show();

    public void hide();

    public void moveTo(float x, float y);

    public void moveBy(float deltaX, float deltaY);

    public void reset();
}

/*
 * Shows a draggable floating icon over an Activity using two WindowManager panel windows: the icon
 * window and a centered drop target that appears only while dragging. A Handler on the
 * constructing thread's looper drives the lifecycle. scheduleShow posts a delayed showFloat, which
 * builds and attaches the views. View creation and each touch release that misses the target post
 * a dock, which animates the window to the nearest screen edge. The dock is followed by a fade
 * that dims the icon and pushes half of it out of its window. The dock point and the dot flag live
 * in CacheManager, and dot changes arrive through the CallbackDispatcher registration made in the
 * constructor and dropped in release.
 */
package cn.sy233;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.sy233.sdk.callback.CallbackMethad;

import java.io.Serializable;

public class FloatBallWindow {
	
	/**
	 * Serves both as the CacheManager key read on each show and as the callback id that routes dot
	 * changes to onDotVisibilityChanged.
	 */
	public static final String SHOW_DOT_KEY="showDot";
	
	/**
	 * rootLayout is the view attached as the icon window; contentLayout sits inside it holding the
	 * icon and redDot, and is the view that gets translated and faded, while hideIcon is the
	 * separate drop-target window.
	 */
	private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    private ImageView hideIcon;
    private View redDot;
    
    /**
     * Refreshed from the cache on each attach and used only for the dot's starting visibility when
     * views are built; later dot changes go straight to redDot without touching this field.
     */
    private boolean dotVisible;
    
    /**
     * floatParams places the icon window by x/y from the top-left corner; hideParams keeps the
     * target centered with no offset.
     */
    private WindowManager.LayoutParams floatParams,hideParams;
    private WindowManager windowManager;
    public final int VIEW_ID = 7824;
    /**
     * floatSize is 0 until the first touch or fade sets it; screenWidth and screenHeight start as
     * the display size and become the content view's size on each touch.
     */
    private int floatSize,screenWidth,screenHeight;
    
    /**
     * MSG_FADE and MSG_DOCK are cancelled on touch, on release and on removal; MSG_SHOW only on
     * removal; the dot messages are never cancelled.
     */
    private final int MSG_SHOW = 1;
    private final int MSG_FADE = 2;
    private final int MSG_DOCK = 3;
    private final int MSG_DOT_SHOW = 4;
    private final int MSG_DOT_HIDE = 5;
    
    /**
     * removed is true while neither window is attached; visible tracks the last scheduleShow or
     * removeFloat request and turns true before the delayed show has run.
     */
    boolean removed=true;
    boolean visible=false;
    
    /**
     * Only consulted when views are built and no dock point is cached; values other than the two
     * center modes leave the icon at 0,0.
     */
    private int gravityMode=Gravity.CENTER|Gravity.LEFT;
    
    private Activity activity;
    private String tag;
    private int iconRes;
    private View.OnClickListener clickListener;
    
    /**
     * Built with the no-arg constructor, so it runs on the looper of the thread that creates this
     * object, and every delayed window change happens there. Any exception from a step is printed
     * and swallowed rather than thrown out of the looper.
     */
    private Handler handler = new Handler()
    {
    	@Override
        public void handleMessage(Message msg)
    	{
    		try {
                if (msg.what== MSG_SHOW)
                    showFloat();

                if (msg.what== MSG_FADE)
                    dimAndOffset();

                if (msg.what==MSG_DOCK)
                    animateToDock();
                
                if(msg.what==MSG_DOT_SHOW)
                {
                	// redDot is not cleared by removeFloat, so a dot message arriving after
                	// removal still updates the detached view; it is null only before the first
                	// build.
                	if(redDot!=null)
                	{
                		redDot.setVisibility(View.VISIBLE);
                	}
                }
                
                if(msg.what==MSG_DOT_HIDE)
                {
                	if(redDot!=null)
                	{
                		redDot.setVisibility(View.GONE);
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
    	}
    };
    
    /**
     * Registers at once, so the dispatcher can call onDotVisibilityChanged before any view exists;
     * the handler's null check covers that case, and release undoes the registration.
     */
    public FloatBallWindow(Activity act,String tag,int resId,View.OnClickListener onClickListener)
    {
		this.activity=act;
		this.tag=tag;
		this.iconRes=resId;
		this.clickListener=onClickListener;
		
		CallbackDispatcher.getInstance().register(tag,this);
	}
    
    /**
     * Takes effect only if set before the views are next built.
     */
    public void setGravityMode(int gravityMode)
    {
    	this.gravityMode=gravityMode;
    }
    
    /**
     * rectB is rebuilt by hand because hideParams uses CENTER gravity: its corner is the screen
     * center minus half the target's measured size. Example on 1080x1920 with a 324x252 target:
     * corner (378, 834), so an icon at x=400, y=900 overlaps. RectF.intersect also shrinks rectA,
     * which is discarded.
     */
    private boolean overlaps(WindowManager.LayoutParams a, WindowManager.LayoutParams b) {
        int centerA = screenWidth / 2 - hideIcon.getWidth() / 2;
        int centerB = screenHeight / 2 - hideIcon.getHeight() / 2;

        RectF rectA = toRect(a);
        RectF rectB = new RectF(centerA, centerB, centerA + b.width, centerB + b.height);

        return rectA.intersect(rectB);
    }

    private RectF toRect(WindowManager.LayoutParams params) {
        return new RectF(params.x, params.y, params.x + params.width, params.y + params.height);
    }
	
	/**
	 * Attaches both windows only while detached and while the activity is not finishing, so a
	 * repeated call does nothing. Views are rebuilt only after removeFloat has discarded them, and
	 * the target starts hidden until a drag.
	 */
	public void showFloat() {
        Log.e("delayShowFloat", "isRemove="+removed +"  isFinishing"+activity.isFinishing());
        if (removed && !activity.isFinishing()) {

            // Read before createViews, so views rebuilt on a show start with the cached dot.
            dotVisible=CacheManager.getInstance().getOrDefault(SHOW_DOT_KEY, false);

            if (hideIcon == null)
            	createViews(activity);
            
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(hideIcon, hideParams);
            windowManager.addView(rootLayout, floatParams);

            contentLayout.setVisibility(View.VISIBLE);
            hideIcon.setVisibility(View.INVISIBLE);
            removed = false;
        }
    }
	
	/**
	 * Both directions are posted after 400 ms, the same delay scheduleShow uses; only the view
	 * changes, neither dotVisible nor the cache is written here.
	 */
	@CallbackMethad(id=SHOW_DOT_KEY)
	public void onDotVisibilityChanged(boolean visible)
	{
		if(visible)
		{
			handler.sendEmptyMessageDelayed(MSG_DOT_SHOW, 400);
		}
		else
		{
			handler.sendEmptyMessageDelayed(MSG_DOT_HIDE, 400);
		}
	}
	
	public boolean isVisible()
	{
		return visible;
	}
	
	/**
	 * visible turns true at once although the windows attach 400 ms later; a removeFloat within
	 * that delay cancels the pending show.
	 */
	public void scheduleShow()
	{
		visible=true;
		
		handler.sendEmptyMessageDelayed(MSG_SHOW, 400);
	}
	
	/**
	 * While DialogManager reports open dialogs this does nothing at all, not even clearing
	 * visible. Otherwise pending dock and fade messages are dropped, and nulling hideIcon and
	 * contentLayout makes the next showFloat rebuild every view.
	 */
	public void removeFloat()
	{
		if(DialogManager.getInstance().getStackSize()==0)
		{
        	visible=false;
        	handler.removeMessages(MSG_SHOW);
        	
            if (!removed) {
                windowManager.removeView(hideIcon);
                windowManager.removeView(rootLayout);

                handler.removeMessages(MSG_FADE);
                handler.removeMessages(MSG_DOCK);

                clearAnimations();
                hideIcon = null;
                contentLayout = null;
                
                removed = true;
            }
        }
	}

	/**
	 * Builds the views and both layout params but attaches nothing, since showFloat adds the
	 * windows right after; it ends by posting the first dock 2 s later.
	 */
	private void createViews(final Activity ctx)
	{
        floatParams = new WindowManager.LayoutParams();
        hideParams = new WindowManager.LayoutParams();
        floatParams.alpha = 1.0f;

        //float root
        rootLayout = new FrameLayout(ctx);
        //float content
        contentLayout = new FrameLayout(ctx);
        //float icon
        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Icon and window are both 50 dp, so the content fills the window exactly and any
        // translation moves part of it outside the window's bounds.
        icon.setLayoutParams(new FrameLayout.LayoutParams(DensityUtil.dip2px(ctx,50), DensityUtil.dip2px(ctx,50)));
        icon.setId(VIEW_ID);
        rootLayout.addView(contentLayout);
        //dot
        redDot = new View(ctx);
        FrameLayout.LayoutParams redDotLp = new FrameLayout.LayoutParams(DensityUtil.dip2px(ctx,12), DensityUtil.dip2px(ctx,12));
        redDotLp.gravity = Gravity.RIGHT | Gravity.TOP;
        redDot.setLayoutParams(redDotLp);
        // Starting dot state comes from dotVisible, read from the cache just before this call.
        redDot.setVisibility(dotVisible?View.VISIBLE:View.GONE);
        redDot.setBackgroundResource(ResourceUtils.getDrawableId(ctx, "sy233red_dot"));
        contentLayout.addView(icon);
        contentLayout.addView(redDot);

        //float params
        floatParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // FLAG_NOT_FOCUSABLE together with FLAG_NOT_TOUCH_MODAL lets touches outside this small
        // window reach the activity beneath it.
        floatParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        // Translucent, so transparent icon areas stay see-through.
        floatParams.format = PixelFormat.TRANSLUCENT;
        floatParams.width = DensityUtil.dip2px(ctx,50);
        floatParams.height = DensityUtil.dip2px(ctx,50);

        //float icon
        icon.setImageResource(iconRes);
        // Top-left gravity makes floatParams.x and y the window's top-left corner in pixels, which
        // the drag and dock math assume.
        floatParams.gravity = Gravity.LEFT | Gravity.TOP;

        //hideIcon
        hideIcon = new ImageView(ctx);
        hideIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        hideIcon.setImageResource(ResourceUtils.getMipmapId(ctx, "sy233hidefloating"));

        //hide params
        hideParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        hideParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        hideParams.format = PixelFormat.TRANSLUCENT;
        hideParams.width = DensityUtil.dip2px(ctx,108);
        hideParams.height = DensityUtil.dip2px(ctx,84);
        // CENTER gravity with x and y left at 0 keeps the target in the middle of the screen.
        hideParams.gravity = Gravity.CENTER;
        
        //start at default point or last point
        Position lastDockPoint = CacheManager.getInstance().get(tag + "Point");
        // A cached dock point wins over gravityMode. Example for the center-left mode on a 1920 px
        // tall screen: x=0, y=960, so the icon's top edge sits at mid-height.
        if (lastDockPoint!=null) {
            floatParams.x = lastDockPoint.x;
            floatParams.y = lastDockPoint.y;
        } else {
        	if ((Gravity.CENTER|Gravity.LEFT) == gravityMode) {
                floatParams.x = 0;
                floatParams.y = DensityUtil.getScreenHeight(ctx) / 2;
            }
        	else if((Gravity.CENTER|Gravity.RIGHT) == gravityMode)
        	{
        		// Right mode sets the window flush with the right edge, 60 dp below mid-height.
        		floatParams.x=DensityUtil.getScreenWidth(ctx)-floatParams.width;
        		floatParams.y=DensityUtil.getScreenHeight(ctx)/2+DensityUtil.dip2px(ctx,60);
        	}
		}
        
        //OnClick listener
        icon.setOnClickListener(clickListener);

        //drag listener
        final View contentView = ctx.findViewById(android.R.id.content);
        // Display size is only a first value; each ACTION_DOWN replaces it with the content view's
        // size.
        screenWidth = DensityUtil.getScreenWidth(ctx);
        screenHeight = DensityUtil.getScreenHeight(ctx);
        icon.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private int spareX = 0;
            private int spareY = 0;

            int downX, downY, currentX, currentY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The return value decides click handling: false lets the view's own touch
                // handling fire clickListener on release, while true consumes the event. Only
                // ACTION_UP after a drag returns true.
                boolean moved = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Stops any pending dock or fade, then resets contentLayout's position
                        // inside its window, undoing the half-size shift from dimAndOffset.
                        handler.removeMessages(MSG_DOCK);
                        handler.removeMessages(MSG_FADE);
                        clearAnimations();
                        contentLayout.setX(0);
                        contentLayout.setY(0);
                        screenWidth = contentView.getWidth();
                        screenHeight = contentView.getHeight();

                        floatSize = contentLayout.getHeight();

                        startY = (int) contentLayout.getY();
                        startX = (int) contentLayout.getX();

                        currentX = downX = (int) event.getRawX();
                        currentY = downY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        floatParams.alpha = 1.0f;
                        contentLayout.setAlpha(1.0f);
                        contentLayout.clearAnimation();

                        currentX = (int) event.getRawX();
                        currentY = (int) event.getRawY();

                        // Movement under 20 px on both axes counts as a tap, and the window stays
                        // put.
                        if (Math.abs(downX - currentX) > 20 || Math.abs(downY - currentY) > 20) {
                            // Clamping snaps to an edge when the finger is within one icon size of
                            // it. Example with floatSize 150 on a 1080 px wide view: a finger at
                            // x=100 gives currentX 75 and window x 0; at x=1000, beyond 930, it
                            // gives currentX 1005 and window x 930.
                            if (currentX < floatSize) {
                                currentX = floatSize / 2;
                            }
                            if (currentX > screenWidth - floatSize) {
                                currentX = screenWidth - floatSize / 2;
                            }
                            if (currentY < floatSize) {
                                currentY = floatSize / 2;
                            }
                            if (currentY > screenHeight - floatSize) {
                                currentY = screenHeight - floatSize / 2;
                            }

                            floatParams.x = currentX - floatSize / 2;
                            floatParams.y = currentY - floatSize / 2;
                            windowManager.updateViewLayout(rootLayout, floatParams);

                            hideIcon.setVisibility(View.VISIBLE);
                            windowManager.updateViewLayout(hideIcon, hideParams);
                        }

                        // Checked on every move, even below the threshold, to show the selected
                        // target image while the icon is over it.
                        if (overlaps(floatParams, hideParams)) {
                            hideIcon.setImageResource(ResourceUtils.getMipmapId(ctx, "sy233hidefloating_sele"));
                        } else {
                            hideIcon.setImageResource(ResourceUtils.getMipmapId(ctx, "sy233hidefloating"));
                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // currentX and currentY hold the clamped values from the last move, so the
                        // threshold test uses those.
                        moved = Math.abs(downX - currentX) > 20 || Math.abs(downY - currentY) > 20;
                        hideIcon.setVisibility(View.GONE);
                        windowManager.updateViewLayout(hideIcon, hideParams);

                        handler.removeMessages(MSG_DOCK);
                        handler.removeMessages(MSG_FADE);
                        clearAnimations();

                        // A drop on the target hides the icon window but leaves it attached with
                        // removed still false, so showFloat alone will not show it again. Any
                        // other release, a plain tap included, docks the icon 2 s later.
                        if (overlaps(floatParams, hideParams)) {
                            rootLayout.setVisibility(View.GONE);
                            windowManager.updateViewLayout(rootLayout, floatParams);
                        } else {
                            handler.sendEmptyMessageDelayed(MSG_DOCK, 2000);
                        }
                        break;
                    }

                }

                return moved;
            }
        });

        handler.sendEmptyMessageDelayed(MSG_DOCK, 2000);
    }
	
	/**
	 * Picks the nearest edge. A window already at x=0 or y=0 stays on that edge with padding
	 * applied. Otherwise dx and dy are signed distances from the window's center to the nearer
	 * vertical and horizontal edges, negative toward right and bottom, and the axis with the
	 * smaller magnitude wins.
	 */
	private Position computeDockPosition(int padding) {
        Position dockPoint = new Position(floatParams.x, floatParams.y);
        int dockX = dockPoint.x;
        int dockY = dockPoint.y;

        // Uses the last floatSize; before the first touch or fade that is 0, so the right and
        // bottom targets become the full screen size.
        int width = floatSize;
        int halfWidth = width / 2;

        if (dockX == 0 || dockY == 0) {

            if (dockX == 0) {
                dockPoint.set(padding, dockY);
            } else {
                dockPoint.set(dockX, padding);
            }
        } else {
            int dx, dy;
            // dx is 0 when x equals the screen width, which always sends the icon to the right
            // edge in the comparison below.
            if (screenWidth == dockX) {
                dx = 0;
            } else {
                if (dockX > screenWidth / 2 - halfWidth) {

                    dx = -(screenWidth - dockX - halfWidth);
                } else {

                    dx = dockX + halfWidth;
                }
            }

            if (screenHeight == dockY) {
                dy = 0;
            } else {
                if (dockY > screenHeight / 2 - halfWidth) {
                    dy = -(screenHeight - dockY - halfWidth);

                } else {
                    dy = dockY + halfWidth;
                }
            }

            // Example on 1080x1920 with floatSize 150, x=800, y=500: center 875 is right of 540,
            // so dx=-205; center 575 is above 960, so dy=575; since 205 < 575 it docks right at
            // x=930, y=500.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dy <= 0) {
                    dockPoint.set(dockX, screenHeight - width + padding);
                } else {
                    dockPoint.set(dockX, 0);
                }
            } else {
                if (dx <= 0) {
                    dockPoint.set(screenWidth - width + padding, dockY);
                } else {
                    dockPoint.set(0, dockY);
                }
            }
        }

        return dockPoint;
    }

    /**
     * Animates from the current window position to the dock point over 250 ms; the update
     * listeners copy each value into floatParams and re-lay-out the window, so the window itself
     * moves.
     */
    private void animateToDock() {
        Position dockPoint = computeDockPosition(0);
        ObjectAnimator animatorX = ObjectAnimator.ofInt(contentLayout, "translationX", floatParams.x, dockPoint.x).setDuration(250);
        animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Skipping after removal avoids updateViewLayout on a detached view, which
                // WindowManager rejects with an exception.
                if (removed) {
                    return;
                } else {
                    int animatedValue = (int) animation.getAnimatedValue();
                    floatParams.x = animatedValue;
                    windowManager.updateViewLayout(rootLayout, floatParams);
                }
            }
        });
        animatorX.start();

        ObjectAnimator animatorY = ObjectAnimator.ofInt(contentLayout, "translationY", floatParams.y, dockPoint.y).setDuration(250);
        animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (removed) {
                    return;
                } else {
                    int animatedValue = (int) animation.getAnimatedValue();
                    floatParams.y = animatedValue;

                    windowManager.updateViewLayout(rootLayout, floatParams);
                }

            }
        });
        animatorY.start();

        // The target is cached as the animation starts, so a rebuild after removal restores the
        // docked spot even if the animation was cut short.
        CacheManager.getInstance().put(tag+ "Point", dockPoint);

        handler.removeMessages(MSG_FADE);
        clearAnimations();
        // The fade follows 2 s after docking starts; a touch before then cancels it.
        handler.sendEmptyMessageDelayed(MSG_FADE, 2000);
    }

    /**
     * Dims the content to 40% over 800 ms and shifts it by half its size toward the docked edge
     * inside its 50 dp window, so that half is cut off. redDot moves to a corner on the side that
     * stays visible. The edge test repeats computeDockPosition's rule on the current floatParams.
     */
    private void dimAndOffset() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(contentLayout, "alpha", 1f, 0.40f).setDuration(800);

        alpha.start();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) redDot.getLayoutParams();

        int dockX = floatParams.x;
        int dockY = floatParams.y;

        // Set to the fixed 50 dp size in pixels, which also fixes floatSize for the next dock.
        floatSize = DensityUtil.dip2px(activity,50);
        int halfSize = floatSize / 2;

        windowManager.updateViewLayout(rootLayout, floatParams);
        Logger.logDebug("x=" + dockX + "  y=" + dockY + " ");
        if (dockX == 0 || dockY == 0) {
            if (dockX == 0) {
                contentLayout.setTranslationX(-halfSize);
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                contentLayout.setTranslationY(-halfSize);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            }
        } else {
            int dx, dy;

            if (dockX > screenWidth / 2 - halfSize) {
                dx = -(screenWidth - dockX - halfSize);
            } else {
                dx = dockX + halfSize;
            }

            if (dockY > screenHeight / 2 - halfSize) {
                dy = -(screenHeight - dockY - halfSize);
            } else {
                dy = dockY + halfSize;
            }

            // After a dock that left y nonzero, a larger |dx| means the icon sits on the bottom
            // edge; otherwise it sits on the right.
            if (Math.abs(dx) > Math.abs(dy)) {
                contentLayout.setTranslationY(halfSize);
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                contentLayout.setTranslationX(halfSize);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            }

        }

        redDot.setLayoutParams(layoutParams);
    }

    /**
     * View.clearAnimation stops only view Animations, not the ObjectAnimators started in
     * animateToDock.
     */
    private void clearAnimations() {
        if (rootLayout != null)
            rootLayout.clearAnimation();
        if (contentLayout != null)
            contentLayout.clearAnimation();
    }
    
    /**
     * Only drops the dispatcher registration; attached windows stay until removeFloat runs.
     */
    public void release()
    {
    	CallbackDispatcher.getInstance().unregister(tag);
    }
	
	/**
	 * Serializable, so a dock point can go through Java object serialization; the no-arg
	 * constructor leaves it at 0,0.
	 */
	public static class Position implements Serializable {
        public int x;
        public int y;

        public Position() {
        }

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Position(Point point) {
            this.x = point.x;
            this.y = point.y;
        }

        public void set(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

}

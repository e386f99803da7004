/*
 * Lays out one row per menu item in a vertical list and rebuilds all rows on each updateMenu call.
 * With no list given, it merges the cached server items and the cached news item. Items are sorted
 * by their sort value. Each row loads its icon from resources or the network, and row clicks go to
 * the listener that is set at click time.
 */
package cn.sy233.sdk.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.sy233.CacheManager;
import cn.sy233.DensityUtil;
import cn.sy233.ImageLoader;
import cn.sy233.ResourceUtils;
import cn.sy233.UiConstants;
import cn.sy233.sdk.usercenter.model.MenuItem;

/**
 * The user centre's menu: the server's items and the news item, sorted, each with its icon, name
 * and a red dot when it has news.
 */
public class UserCenterMenuView extends LinearLayout {
    private OnMenuClickListener listener;

    public UserCenterMenuView(Context context) {
        this(context, null);
    }

    public UserCenterMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The view fills itself from the cache as soon as it is built.
        updateMenu(null);
    }

    public void setOnMenuClick(OnMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the given items, or with null the ones SdkMain cached from the server.
     */
    public void updateMenu(List<MenuItem> items) {
        if (items == null) {
            // A new list, so sorting never reorders the cached one.
            items = new ArrayList<>();
            List<MenuItem> cached = CacheManager.getInstance().get("menuKey");
            if (cached != null) {
                items.addAll(cached);
            }
            MenuItem news = CacheManager.getInstance().get("inform_menuKey");
            if (news != null) {
                items.add(news);
            }
        }
        // Ascending by sort: values 3, 1, 2 show as 1, 2, 3; a list passed in is sorted in place.
        Collections.sort(items, new Comparator<MenuItem>() {
            @Override
            public int compare(MenuItem a, MenuItem b) {
                return a.sort - b.sort;
            }
        });
        // Old rows go first, so repeated updates do not pile up rows.
        removeAllViews();
        for (MenuItem item : items) {
            addView(createRow(item));
        }
    }

    private View createRow(final MenuItem item) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DensityUtil.dip2px(context, 10);
        row.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        int size = DensityUtil.dip2px(context, 30);
        row.addView(icon, new LayoutParams(size, size));
        // Built-in items and paths not starting with http are mipmap names looked up in the app's
        // resources; other paths are loaded from the network.
        if (item.isorgmenu || !item.iconpath.startsWith("http")) {
            icon.setImageResource(ResourceUtils.getMipmapId(context, item.iconpath));
        } else {
            ImageLoader.getInstance(1, ImageLoader.LoadMode.LIFO).loadImage(item.iconpath, icon, true);
        }
        TextView name = new TextView(context);
        name.setText(item.name);
        name.setTextColor(UiConstants.darkTextColor);
        name.setPadding(padding, 0, padding, 0);
        row.addView(name);
        // An 8dp red circle after the name marks news.
        if (item.isnew) {
            View dot = new View(context);
            GradientDrawable red = new GradientDrawable();
            red.setShape(GradientDrawable.OVAL);
            red.setColor(0xffe62b00);
            dot.setBackgroundDrawable(red);
            int dotSize = DensityUtil.dip2px(context, 8);
            row.addView(dot, new LayoutParams(dotSize, dotSize));
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after building still works; with
                // none set, the click is ignored.
                if (listener != null) {
                    listener.onMenuClick(item);
                }
            }
        });
        return row;
    }

    public interface OnMenuClickListener {
        void onMenuClick(MenuItem item);
    }
}

/*
 * Shows coupons on three tabbed pages: unused, used and expired. It uses a ViewPager linked to a
 * PagerSlidingTabStrip. Each CouponPage reports its count through onTotalChanged, and
 * updateTabTitle rewrites that tab's label with the count and refreshes the strip. Indexes 0 to 2
 * are shared by pages, statusTitles and tabTitles.
 */
package cn.sy233;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sy233.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class CouponDialog extends BaseDialog implements CouponPage.CouponCountListener {

    /**
     * Base labels kept without counts so each recount rebuilds the title from scratch.
     */
    private String[] statusTitles;
    private List<CouponPage> pages;
    /**
     * Labels the strip actually displays, rewritten with counts.
     */
    private String[] tabTitles = new String[3];
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;


    public CouponDialog() {
        super();
        statusTitles = new String[]{"未使用", "已使用", "已过期"};
        tabTitles = new String[]{"未使用", "已使用", "已过期"};
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "sy233coupon_popu"), null);
        pages = new ArrayList<>();
        // Each page gets its index, which is also its pager position and title index, plus this
        // dialog as its count listener.
        pages.add(new CouponPage(activity, inflater, 0, this));
        pages.add(new CouponPage(activity, inflater, 1, this));
        pages.add(new CouponPage(activity, inflater, 2, this));
        setupView(view);
        setTitle("优惠券");
        viewPager = (ViewPager) this.findViewByName("viewpager");
        tabStrip = (PagerSlidingTabStrip) this.findViewByName("pagertab_strip");
        setupPager();
        // A limit of 3 with three pages keeps every created page attached, so normal swiping does
        // not reach destroyItem.
        viewPager.setOffscreenPageLimit(3);
        return view;
    }

    /**
     * index must be 0 to 2, and tabStrip must already be set by onCreateView.
     */
    public void updateTabTitle(int index, int count) {
        // For example, index 0 with count 5 gives "未使用(5)".
        tabTitles[index] = statusTitles[index] + "(" + count + ")";
        tabStrip.notifyDataSetChanged();
    }

    @Override
    public String getDialogName() {
        return "CouponDialog";
    }

    private void setupPager() {
        viewPager.setAdapter(new CouponPagerAdapter());
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onTotalChanged(int index, int count) {
        updateTabTitle(index, count);
    }

    class CouponPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the content view itself, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // createView must run before getContentView so the view exists to be added.
            pages.get(position).createView(container);
            container.addView(pages.get(position).getContentView());
            return pages.get(position).getContentView();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Releases the page, then detaches its view from the container.
            pages.get(position).release();
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}

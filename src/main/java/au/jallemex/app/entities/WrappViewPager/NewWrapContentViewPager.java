/*
 * Sizes the pager to the height of the page it is showing, instead of filling its parent. The page
 * view is taken from an ObjectAtPositionPagerAdapter and measured before ViewPager lays out. A
 * page-change listener asks for a new layout, so the height follows each swipe.
 */
package au.jallemex.app.entities.WrappViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager as tall as the page it currently shows. The page is taken from an
 * ObjectAtPositionPagerAdapter; with any other adapter it measures like a plain ViewPager.
 */
public class NewWrapContentViewPager extends ViewPager {

    public NewWrapContentViewPager(@NonNull Context context) {
        super(context);
        init();
    }

    public NewWrapContentViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The height depends on the current item, so every page change must trigger another measure
     * pass.
     */
    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getAdapter() instanceof ObjectAtPositionPagerAdapter) {
            Object current = ((ObjectAtPositionPagerAdapter) getAdapter()).getObjectAtPosition(getCurrentItem());
            // If the live object is not a View, or the page is not alive, the incoming height spec
            // is passed on unchanged.
            if (current instanceof View) {
                View page = (View) current;
                // The page is measured at the pager's inner width. Math.max keeps the spec from
                // going negative when the padding is wider than the pager.
                int pageWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
                page.measure(MeasureSpec.makeMeasureSpec(Math.max(pageWidth, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

package au.jallemex.customer.customeviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the get-quote wizard. Pages scroll in the direction given by setScrollMode.
 */
public class UltraViewPager extends ViewPager {

    public enum ScrollMode {
        HORIZONTAL
    }

    private ScrollMode scrollMode = ScrollMode.HORIZONTAL;

    public UltraViewPager(@NonNull Context context) {
        super(context);
    }

    public UltraViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollMode(ScrollMode scrollMode) {
        this.scrollMode = scrollMode;
    }
}

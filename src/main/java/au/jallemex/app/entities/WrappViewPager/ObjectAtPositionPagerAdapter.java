package au.jallemex.app.entities.WrappViewPager;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * PagerAdapter that remembers the object it created for each live position, so a pager can look
 * up the page it shows (see NewWrapContentViewPager). Subclasses create and destroy the pages in
 * instantiateItemObject and destroyItemObject.
 */
public abstract class ObjectAtPositionPagerAdapter extends PagerAdapter {

    private final SparseArray<Object> objects = new SparseArray<>();

    @NonNull
    @Override
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object object = instantiateItemObject(container, position);
        objects.put(position, object);
        return object;
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        objects.remove(position);
        destroyItemObject(container, position, object);
    }

    /**
     * The page object created for position, or null when that page is not alive.
     */
    public Object getObjectAtPosition(int position) {
        return objects.get(position);
    }

    public abstract Object instantiateItemObject(ViewGroup container, int position);

    public abstract void destroyItemObject(ViewGroup container, int position, Object object);
}

package com.brisanor.android.cmn.stores;

import com.brisanor.android.cmn.ui.zones.ZoneView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pool of zone views that pages have let go, kept by class so that the next page showing a zone
 * of the same kind reuses one instead of building a new view.
 */
public class ZonesStore {

    private static ZonesStore instance;

    private final HashMap<Class<?>, ArrayList<ZoneView>> mPool = new HashMap<Class<?>, ArrayList<ZoneView>>();
    private String mPublicationPath;

    public static ZonesStore getInstance() {
        if (instance == null) {
            instance = new ZonesStore();
        }
        return instance;
    }

    /**
     * Opening another publication empties the pool.
     */
    public void init(String publicationPath) {
        // The same path keeps the pooled views. A null path always empties the pool.
        if (mPublicationPath == null || !mPublicationPath.equals(publicationPath)) {
            clear();
        }
        mPublicationPath = publicationPath;
    }

    public void clear() {
        mPool.clear();
        mPublicationPath = null;
    }

    /**
     * Returns a pooled view of the class, or null when there is none.
     */
    public <T extends ZoneView> T popElementView(Class<T> viewClass) {
        ArrayList<ZoneView> views = mPool.get(viewClass);
        if (views == null || views.isEmpty()) {
            return null;
        }
        // Takes from the end, the most recently pushed view, which avoids shifting the list.
        return viewClass.cast(views.remove(views.size() - 1));
    }

    public void pushElementView(ZoneView view) {
        // Keyed by exact runtime class, so a subclass's views are pooled apart from its parent's
        // and popped only with that class.
        ArrayList<ZoneView> views = mPool.get(view.getClass());
        if (views == null) {
            views = new ArrayList<ZoneView>();
            mPool.put(view.getClass(), views);
        }
        // Keeps one view from being pooled twice and handed to two pages at once.
        if (!views.contains(view)) {
            views.add(view);
        }
    }
}

/*
 * Builds the interactive zones of one page as child views and places each at its frame. setData
 * fills an empty container from the page's zone entries. Each entry gets a recycled view of the
 * matching class from ZonesStore, or a new one, which is configured and added in zOrder. All zones
 * share the container's exclusive playback monitor, and sample rate, pause and resume are
 * forwarded to every ZoneView child. clear hands each zone back to the store so a later page can
 * reuse it.
 */
package com.brisanor.android.cmn.ui.interactivity;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisanor.android.cmn.models.interactivity.AttachedDocumentVO;
import com.brisanor.android.cmn.models.interactivity.GalleryVO;
import com.brisanor.android.cmn.models.interactivity.HyperLinkVO;
import com.brisanor.android.cmn.models.interactivity.ImageSequenceVO;
import com.brisanor.android.cmn.models.interactivity.PageElementVO;
import com.brisanor.android.cmn.models.interactivity.PageLinkVO;
import com.brisanor.android.cmn.models.interactivity.ScrollViewVO;
import com.brisanor.android.cmn.models.interactivity.SoundVO;
import com.brisanor.android.cmn.models.interactivity.VideoVO;
import com.brisanor.android.cmn.models.interactivity.WebViewVO;
import com.brisanor.android.cmn.models.publication.PageVO;
import com.brisanor.android.cmn.parsers.IEntry;
import com.brisanor.android.cmn.stores.ZonesStore;
import com.brisanor.android.cmn.ui.zones.AttachedDocumentZoneView;
import com.brisanor.android.cmn.ui.zones.GalleryZoneView;
import com.brisanor.android.cmn.ui.zones.HyperlinkZoneView;
import com.brisanor.android.cmn.ui.zones.ImageSequenceZoneView;
import com.brisanor.android.cmn.ui.zones.PageLinkZoneView;
import com.brisanor.android.cmn.ui.zones.ScrollZoneView;
import com.brisanor.android.cmn.ui.zones.SoundZoneView;
import com.brisanor.android.cmn.ui.zones.VideoZoneView;
import com.brisanor.android.cmn.ui.zones.WebZoneView;
import com.brisanor.android.cmn.ui.zones.ZoneView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class InteractiveContainerView extends FrameLayout {

  /** When set it will allow drawing of the container view background.*/
  private final boolean ALLOW_DRAW = false;
  /**
   * Zero until set; new zones receive it only when it is nonzero.
   */
  private int mSampleRate;
  /**
   * One monitor per container, shared by all its zones so each hears the others' playback start
   * and stop.
   */
  private IExclusivePlaybackMonitor mExclusivePlaybackMonitor;

  private PageVO mData;

  public InteractiveContainerView(Context context) {
    super(context);

    // Disable drawing to optimize container
    if (!ALLOW_DRAW) {
      // A view that will not draw skips its own onDraw; children still draw.
      setWillNotDraw(true);
    }

    mExclusivePlaybackMonitor = new ExclusivePlaybackMonitor();
  }

  public void setSampleRate(int sampleRate) {
    // An unchanged rate returns early instead of pushing it to every zone again.
    if (mSampleRate == sampleRate){
      return;
    }

    mSampleRate = sampleRate;

    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      if (view instanceof ZoneView){
        ZoneView zone = (ZoneView) view;
        zone.setSampleRate(sampleRate);
      }
    }
  }

  public int getSampleRate(){
    return mSampleRate;
  }

  /**
   * Accepts Page data object
   */
  public void setData(Object data) {
    // Population only runs on an empty container, so clear must be called before a new page's data
    // can replace the current zones.
    mData = (PageVO) data;
    populateInteractiveZones();
  }

  public void onPause() {
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      if (view instanceof ZoneView){
        ZoneView zone = (ZoneView) view;
        zone.onPause();
      }
    }
  }

  public void onResume() {
    for (int i = 0; i < getChildCount(); i++) {
      View view = getChildAt(i);
      if (view instanceof ZoneView){
        ZoneView zone = (ZoneView) view;
        zone.onResume();
      }
    }
  }

  /**
   * Clears the container removing the children one by one from the start
   * and sending them back to the store for further usage
   */
  public void clear() {
    int childCount = getChildCount();

    ZonesStore store = ZonesStore.getInstance();

    while (childCount > 0) {
      // The first child is always taken and the count re-read, since removeView shifts the
      // remaining children down.
      View view = getChildAt(0); // Remove first child
      if (view != null && view instanceof ZoneView) {
        ZoneView zone = (ZoneView) view;

        // Each zone is cleared before the store receives it, so a later pop gets an emptied view.
        zone.clear();
        store.pushElementView(zone);
        removeView(zone);
      }

      childCount = getChildCount();
    }
  }

  /**
   * Places every zone at its frame position using its measured size.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Position each zone at its frame origin
    for (int i = 0; i < this.getChildCount(); i++) {
      View v = this.getChildAt(i);
      if(v != null && v instanceof ZoneView) {

        ZoneView view = (ZoneView) v;

        // Size comes from measurement and position from the zone's frame x and y, relative to this
        // container.
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int hLeft = view.getData().getFrameVO().x;
        int hTop = view.getData().getFrameVO().y;

        view.layout(hLeft, hTop, hLeft + width, hTop + height);
      }
    }
  }

  /**
   * Takes the page data interactive zones and creates their corresponding views.
   *
   * The created views are sorted by z order in order to make sure that drawing order is correct.
   *
   * Once sorted they are added to the view hierarchy.
   */
  protected void populateInteractiveZones() {

    // Do not layout again if data has already been populated.
    if (getChildCount() > 0){
      return;
    }

    ArrayList<ZoneView> views = new ArrayList<ZoneView>();

    if (mData != null && mData.dataVO != null) {

      // Iterate through every zone layout
      Iterator<ArrayList<IEntry>> layoutIter = mData.dataVO.zones.iterator();
      while (layoutIter.hasNext()) {
        ArrayList<IEntry> dataList = layoutIter.next();

        // Create interactive zone for every iteration
        for (IEntry data: dataList) {
          // Create zone
          ZoneView view = populateInteractiveZone(data);
          if (view != null) {
            views.add(view);
          }
        }
      }

      // Sorting by ascending zOrder adds higher values later, so they draw above lower ones;
      // Collections.sort is stable, so equal zOrders keep data order.
      Collections.sort(views, new Comparator<ZoneView>() {
        @Override
        public int compare(ZoneView lhs, ZoneView rhs) {
          int leftZOrder = ((PageElementVO) lhs.getData()).zOrder;
          int rightZOrder = ((PageElementVO) rhs.getData()).zOrder;

          return leftZOrder < rightZOrder ? -1 : (leftZOrder == rightZOrder ? 0 : 1);
        }
      });

      // Add sorted views to view hierarchy
      for (ZoneView view: views) {
        if (view != null) {
          addView(view);
        }
      }
    }
  }

  protected ZoneView populateInteractiveZone(IEntry data) {
    ZoneView view = instantiateInteractiveZoneView(data);

    if (view == null)
      return null;

    // Every zone gets the shared monitor, and the sample rate only if one was set.
    view.setExclusivePlaybackMonitor(mExclusivePlaybackMonitor);
    if (mSampleRate != 0) {
      view.setSampleRate(mSampleRate);
    }

    view.configure(data, mData.getFrameVO());

    // The cast assumes each entry that has a zone view is a PageElementVO; its frame width and
    // height become the view's layout size.
    PageElementVO sampleData = (PageElementVO)  data;

    int width = sampleData.getFrameVO().width;
    int height = sampleData.getFrameVO().height;
    view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

    return view;
  }

  /**
   * Type checks run in order and the first match wins; each pops a recycled view of that exact
   * class from ZonesStore or creates one. An unknown entry type gives null, which
   * populateInteractiveZone passes on and populateInteractiveZones skips.
   */
  protected ZoneView instantiateInteractiveZoneView(IEntry data) {
    ZoneView view;

    Context context = getContext();
    ZonesStore store = ZonesStore.getInstance();

    if (data instanceof PageLinkVO) {
      // Try to find item in store
      view = store.popElementView(PageLinkZoneView.class);

      // If not found instance a new instance
      if (view == null) {
        view = new PageLinkZoneView(context);
      }

      return view;
    }

    if (data instanceof HyperLinkVO) {
      view = store.popElementView(HyperlinkZoneView.class);

      if (view == null) {
        view = new HyperlinkZoneView(context);
      }

      return view;
    }

    if (data instanceof GalleryVO) {
      view = store.popElementView(GalleryZoneView.class);

      if (view == null) {
        view = new GalleryZoneView(context);
      }

      return view;
    }


    if (data instanceof VideoVO) {
      view = store.popElementView(VideoZoneView.class);

      if (view == null) {
        view = new VideoZoneView(context);
      }

      return view;
    }

    if (data instanceof ImageSequenceVO) {
      view = store.popElementView(ImageSequenceZoneView.class);

      if (view == null) {
        view = new ImageSequenceZoneView(context);
      }

      return view;
    }

    if (data instanceof AttachedDocumentVO) {
      view = store.popElementView(AttachedDocumentZoneView.class);

      if (view == null) {
        view = new AttachedDocumentZoneView(context);
      }

      return view;
    }

    // WebViewVO entries get a view only on API level 19 or higher; on older versions they fall
    // through to the remaining checks.
    if (data instanceof WebViewVO && Build.VERSION.SDK_INT >= 19) {
      view = store.popElementView(WebZoneView.class);

      if (view == null) {
        view = new WebZoneView(context);
      }

      return view;
    }

    if (data instanceof SoundVO) {
      view = store.popElementView(SoundZoneView.class);

      if (view == null) {
        view = new SoundZoneView(context);
      }

      return view;
    }

    if (data instanceof ScrollViewVO) {
      view = store.popElementView(ScrollZoneView.class);

      if (view == null) {
        view = new ScrollZoneView(context);
      }

      return view;
    }


    return null;
  }

}

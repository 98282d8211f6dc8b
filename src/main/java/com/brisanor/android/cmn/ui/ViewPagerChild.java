/*
 * Boolean setters for a settled and a visible-rect state, plus clear.
 */
package com.brisanor.android.cmn.ui;

public interface ViewPagerChild {

    boolean setSettled(final boolean b);

    boolean setIsVisibleRect(final boolean b);

    void clear();
}

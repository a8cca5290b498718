/*
 * Two hooks the panel layout uses: lock or unlock scrolling, and report whether the content is
 * scrolled to its top.
 */
package com.norlarix.app.baseUI.widgets.slidingUpPanel;

/**
 * A scrolling view inside a SlidingUpPanelLayout panel: the panel locks its scrolling until the
 * panel is expanded, and drags the panel down when it is scrolled to the top.
 */
public interface ScrollLockable {

    boolean isAtTop();

    void setLockScrolling(boolean lockScrolling);
}

/*
 * Callback that receives the BrowserTab a chip belongs to, so one listener instance is bound to
 * each tab.
 */
package tabs;

import com.evletro.beaverbrowser.ui.BrowserTab;

/**
 * Called when the close button of a tab chip is clicked. PagerSlidingTabStrip installs one per tab.
 */
public interface OnTabCloseListener {
    void onClick(BrowserTab tab);
}

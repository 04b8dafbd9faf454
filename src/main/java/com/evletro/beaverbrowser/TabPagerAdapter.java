/*
 * Keeps the ordered list of browser tab fragments behind both MainActivity's ViewPager and its tab
 * strip, changing the list and the strip at the same index so the two stay aligned. Each
 * fragment's hashCode acts as its tab id: pager item id, parent link in parentTabId, and database
 * session key, written only while MainActivity.authenticated holds. Tabs opened from another tab
 * go after that tab and its descendants. Closed tabs push their URL and user agent onto an undo
 * stack that undoCloseTab pops.
 */
package com.evletro.beaverbrowser;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.evletro.beaverbrowser.ui.BrowserTab;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class TabPagerAdapter extends FragmentPagerAdapter
        implements TabLayout.OnTabSelectedListener {

    /**
     * List order is both pager order and strip order; an index into one is used directly as an
     * index into the other.
     */
    LinkedList<BrowserFragment> tabs;
    private LinkedList<CloseTabEntry> closedTabs;
    private MainActivity activity;

    private class CloseTabEntry {
        CloseTabEntry(String url, String userAgent) {
            this.url = url;
            this.userAgent = userAgent;
        }

        String url;
        String userAgent;
    }

    public TabPagerAdapter(FragmentManager fm, MainActivity activity) {
        super(fm);
        this.tabs = new LinkedList<>();
        this.closedTabs = new LinkedList<>();
        this.activity = activity;
    }

    private ActivityManager.MemoryInfo getMemoryInfo(){
        ActivityManager activityManager = (ActivityManager) this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Pushes to the front so the newest closed tab is undone first; the trim runs before the push
     * and only above ten, so the queue settles at eleven entries.
     */
    private void addToCloseTabQueue(String url, String userAgent) {
        int UNDO_SIZE = 10;
        if(this.closedTabs.size() > UNDO_SIZE){
            this.closedTabs.removeLast();
        }
        CloseTabEntry tab = new CloseTabEntry(url, userAgent);
        this.closedTabs.addFirst(tab);
    }

    /**
     * Tabs whose WebView does not exist yet are skipped, so the list can be shorter than tabs.
     */
    public ArrayList<MainActivityBundleModel> getTabStates(){
        ArrayList<MainActivityBundleModel> list = new ArrayList<>();
        if(tabs != null){
            Iterator<BrowserFragment> tabIterator = tabs.iterator();
            while(tabIterator.hasNext()){
                BrowserFragment fragment = tabIterator.next();
                if(fragment.webView != null){
                    list.add(new MainActivityBundleModel(fragment.webView.getUrl(), fragment.webView.getSettings().getUserAgentString()));
                }
            }
        }
        return list;
    }

    /**
     * Returns the index just after the last descendant of the tab with hashCode id. Scanning from
     * the end down to start, the first hit is the parent itself (insert after it) or its last
     * child, whose subtree is then searched the same way. Example: tabs A, B (child of A), C; for
     * a new child of A the scan meets B, recurses with B's id, finds B at 1 and returns 2.
     */
    public int findInsertPosition(int start, int id) {
        for (int i = tabs.size() - 1; i >= start; i--) {
            BrowserFragment fragment;

            try {
                fragment = tabs.get(i);
            } catch (IndexOutOfBoundsException e) {
                break;
            }

            if (fragment.hashCode() == id) {
                return i + 1;
            }
            if (fragment.parentTabId != null && fragment.parentTabId == id) {
                return findInsertPosition(i, fragment.hashCode());
            }
        }

        return start + 1;
    }

    public boolean isCurrentTab(BrowserFragment browserFragment) {
        return this.activity.viewPager.getCurrentItem() == this.getItemPosition(browserFragment);
    }

    public Boolean isUndoQueueEmpty() {
        return this.closedTabs.isEmpty();
    }

    public synchronized void removeTab(int position) {
        // Refuses to remove the last remaining tab or a position outside either the list or the
        // strip.
        if (this.getCount() <= 1 || position < 0 || this.getCount() <= position || this.activity.tabStrip.getTabCount() <= position) {
            return;
        }
        BrowserFragment fragment = this.tabs.get(position);
        int tabId = fragment.hashCode();
        WebView webView = fragment.webView;
        if (webView != null) {
            String url = webView.getUrl();
            String userAgent = webView.getSettings().getUserAgentString();
            this.addToCloseTabQueue(url, userAgent);
        }
        // The pager moves to the previous tab, or to the next one when the first tab closes.
        if (position - 1 < 0) {
            this.activity.viewPager.setCurrentItem(position + 1);
        } else {
            this.activity.viewPager.setCurrentItem(position - 1);
        }

        if (MainActivity.authenticated) {
            MainApplication.database.removeTabSession(Integer.toString(tabId));
        }

        // Update parent IDs for browser fragments
        for (int i = tabs.size() - 1; i >= position; i--) {
            // Children of the closing tab take over its parentTabId, joining its parent or
            // becoming top-level; scanning starts at position because children are inserted after
            // their parent.
            BrowserFragment fragment1 = tabs.get(i);
            if (fragment1.parentTabId != null && fragment1.parentTabId == tabId) {
                fragment1.parentTabId = fragment.parentTabId;
            }
        }

        // The list shrinks before notifyDataSetChanged so the pager recomputes from it, and the
        // strip tab at the same index goes last.
        this.tabs.remove(position);
        this.notifyDataSetChanged();
        this.activity.tabStrip.removeTab(position);
    }

    public void setTabFavicon(Fragment fragment, Bitmap icon) {
        // A fragment no longer in the list is ignored here and in the setters below.
        int index = this.tabs.indexOf(fragment);
        if (index == -1) {
            return;
        }
        BrowserTab tab = (BrowserTab) this.activity.tabStrip.getTab(index);
        if (tab != null) {
            tab.setFavicon(icon);
        }
    }

    public void setTabProgress(int progress, Fragment fragment) {
        int index = this.tabs.indexOf(fragment);
        if (index != -1) {
            BrowserTab tab = (BrowserTab) this.activity.tabStrip.getTab(index);
            if (tab != null) {
                tab.setSpinnerProgress(progress);
            }
        }
    }

    public void setTabSpinner(Fragment fragment, Boolean show) {
        int index = this.tabs.indexOf(fragment);
        if (index != -1) {
            BrowserTab tab = (BrowserTab) this.activity.tabStrip.getTab(index);
            if (tab != null) {
                if (show) {
                    tab.showLoading();
                } else {
                    tab.updateFaviconVisibility();
                }
            }
        }
    }

    public void setTabText(String text, Fragment fragment) {
        int index = this.tabs.indexOf(fragment);
        if (index != -1) {
            BrowserTab tab = (BrowserTab) this.activity.tabStrip.getTab(index);
            if (tab != null) {
                tab.setTitle(text);
            }
        }
    }

    /**
     * Reopens the most recently closed tab in the foreground at the end of the list, with its
     * saved user agent but no parent.
     */
    public void undoCloseTab() {
        if (!this.closedTabs.isEmpty()) {
            CloseTabEntry closeTabEntry = this.closedTabs.getFirst();
            this.closedTabs.removeFirst();
            addTabWithUserAgent(closeTabEntry.url, FALSE, closeTabEntry.userAgent);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Detach the fragment
        FragmentTransaction trans = activity.getSupportFragmentManager()
                .beginTransaction();
        trans.detach((Fragment)object);
        trans.commit();
    }

    @Override
    public int getCount() { return this.tabs.size(); }

    @Override
    public int getItemPosition(Object object) {
        Fragment fragment = (Fragment) object;
        for (int i = 0; i < this.tabs.size(); i++) {
            if (this.tabs.get(i) == fragment) {
                return i;
            }
        }
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.tabs.get(position).webView.getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        return this.tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.tabs.get(position).hashCode();
    }

    public synchronized int addNewTab(String url, Boolean openInBackground, BrowserFragment parentFragment, String customUserAgent) {
        int position;
        int fragmentIndex;

        // Refused, returning -1, only when 35 or more tabs are open and the system reports low
        // memory.
        if(getCount() >= 35 && getMemoryInfo().lowMemory){
            this.activity.createSnackbar("Low system memory. Close some tabs.", Snackbar.LENGTH_LONG, false).show();
            return -1;
        }

        // Without a parent the tab goes last with customUserAgent; with one, findInsertPosition
        // places it after the parent's subtree and the parent's userAgent replaces
        // customUserAgent.
        if (parentFragment == null) {
            position = this.tabs.size();
        } else {
            int id = parentFragment.hashCode();
            int parentPosition = this.tabs.indexOf(parentFragment);
            position = findInsertPosition(parentPosition, id);
            customUserAgent = parentFragment.userAgent;
        }

        BrowserFragment fragment = BrowserFragment.newInstance(url, customUserAgent);
        fragment.parentTabId = parentFragment == null ? null : parentFragment.hashCode();

        // The strip tab is added with an empty title at the same position as the list entry.
        this.activity.tabStrip.addTab("", position);
        this.tabs.add(position, fragment);
        fragmentIndex = this.tabs.indexOf(fragment);
        notifyDataSetChanged();

        if (!openInBackground) {
            this.activity.viewPager.setCurrentItem(fragmentIndex);
        }

        // Re-enables swiping when tabswipePref is on (default TRUE), overriding an earlier disable
        // by a page's paging listener.
        if (MainApplication.browserPrefs.getBoolean("tabswipePref", TRUE)) {
            this.activity.viewPager.setPagingEnabled(TRUE);
        }

        // The session stores the initial url and effective user agent under the hashCode key that
        // removeTab deletes.
        if (MainActivity.authenticated) {
            MainApplication.database.updateTabSession(Integer.toString(fragment.hashCode()), url,
                    customUserAgent);
        }
        return fragmentIndex;
    }

    public synchronized int addTab(String url, Boolean openInBackground) {
        return addNewTab(url, openInBackground, null, null);
    }

    public synchronized int addTabWithUserAgent(String url, Boolean openInBackground, String userAgent) {
        return addNewTab(url, openInBackground, null, userAgent);
    }
}

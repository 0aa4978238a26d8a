/*
 * Hosts three tabs (library, phone and network) in a ViewPager whose adapter builds one fragment
 * per tab on first request and keeps it in a field of this class, so the tab buttons, the
 * page-change listener and back handling all reach the same instances. A tab button moves the
 * pager and takes a 200 ms click lock; onPageSelected then restyles the buttons and underlines,
 * swaps the activity menu and resumes the chosen page. Queries, reloads, refresh-on-show and back
 * presses are forwarded to whichever page is current, and resuming or a configuration change
 * resumes that page again. It also sets the activity's toolbar title and gives the browsable base
 * class a default root folder.
 */
package com.obroria.playerxtreme.presentation.channel;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obroria.playerxtreme.Constants;
import com.obroria.playerxtreme.data.LibraryManager;
import com.obroria.playerxtreme.model.bo.Folder;
import com.obroria.playerxtreme.presentation.activities.BaseActivity;
import com.obroria.playerxtreme.presentation.activities.FileManagerActivity;

import xmw.app.playerxtreme.R;

/**
 * Pager controlling the library, phone and network tabs.
 */
public final class ChannelHomeFragment extends BrowsableFragment {
    /**
     * Created by ChannelPagerAdapter.getItem(1) on first request and reused after that; it stays
     * null until then, so code that may run earlier checks it first.
     */
    private PhoneFragment phoneFragment = null;

    /**
     * Created by ChannelPagerAdapter.getItem(0) on first request; showAddFolderDialog and the
     * library branch of handleBackPressed need it to exist.
     */
    private LibraryFragment libraryFragment = null;

    /**
     * Created by ChannelPagerAdapter.getItem(2) on first request; handleBackPressed delegates to
     * it whenever the network tab is current.
     */
    private NetworkFragment networkFragment = null;

    /**
     * The tab buttons and underlines are bound in onCreateView; the selected tab gets the selected
     * colour and a visible underline, while the other two underlines are GONE.
     */
    Button libraryButton;

    ImageView phoneUnderline;

    ImageView libraryUnderline;

    ImageView networkUnderline;

    Button phoneButton;

    Button networkButton;

    /**
     * Viewpager to manage pages
     */
    ViewPager viewPager = null;

    /**
     * Pager adapter
     */
    private ChannelPagerAdapter pagerAdapter = null;

    /**
     * Blocks repeated tab clicks for a short time.
     */
    boolean tabSwitchAllowed = true;

    /**
     * @return channel home fragment
     */
    public static ChannelHomeFragment newInstance() {
        return new ChannelHomeFragment();
    }

    @Override
    protected void updateList(boolean isFirstLoad) {
        // Reloads the adapter inherited from the base class; isFirstLoad is not consulted.
        adapter.reload();
    }

    public void showAddFolderDialog() {
        // Requires the library page to exist already, that is, the pager must have called
        // getItem(0).
        libraryFragment.showAddFolderDialog();
    }

    public void refreshLibrary() {
        // Does nothing until the pager has created the library page.
        if (libraryFragment != null) {
            libraryFragment.updateList(true);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_channel_home, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.vp_channel);
        // With three pages and a limit of 2, every other tab is within range of the current one,
        // so all three stay alive once built.
        viewPager.setOffscreenPageLimit(2);

        // The child fragment manager ties the tab fragments' lifecycle to this fragment rather
        // than to the activity.
        pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        ((FileManagerActivity) activity).setToolbarTitle("LIBRARY");

        libraryButton = (Button) view.findViewById(R.id.btn_library);
        libraryUnderline = (ImageView) view.findViewById(R.id.library_underline);

        // Each button ignores clicks while tabSwitchAllowed is false; an accepted click clears it
        // and posts resetTabLockRunnable, so at most one switch is accepted per 200 ms window.
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabSwitchAllowed) {
                    tabSwitchAllowed = false;
                    new Handler().postDelayed(resetTabLockRunnable, 200);
                    // Only moves the pager; colours, underlines and the menu are set by
                    // onPageSelected.
                    viewPager.setCurrentItem(0);
                }
            }
        });

        phoneButton = (Button) view.findViewById(R.id.btn_phone);
        phoneUnderline = (ImageView) view.findViewById(R.id.phone_underline);

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabSwitchAllowed) {
                    tabSwitchAllowed = false;
                    new Handler().postDelayed(resetTabLockRunnable, 200);
                    viewPager.setCurrentItem(1);
                }
            }
        });

        networkButton = (Button) view.findViewById(R.id.btn_network);
        networkUnderline = (ImageView) view.findViewById(R.id.network_underline);

        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tabSwitchAllowed) {
                    tabSwitchAllowed = false;
                    new Handler().postDelayed(resetTabLockRunnable, 200);
                    viewPager.setCurrentItem(2);
                }
            }
        });

        // Only onPageSelected does any work; the two scroll callbacks are empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Index 0 is library, 1 is phone, and any other index is network. Each branch sets
                // the text colours, the underlines and the toolbar menu, then calls the page's
                // onResume so it refreshes on selection. A restored pager selects its page before
                // getItem has made the page.
                if (position == 0) {
                    networkButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    libraryButton.setTextColor(activity.getResources().getColor(R.color.selected_tab_color));
                    phoneButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    libraryUnderline.setVisibility(View.VISIBLE);
                    phoneUnderline.setVisibility(View.GONE);
                    networkUnderline.setVisibility(View.GONE);
                    ((BaseActivity) activity).showDefaultMenu();
                    libraryFragment.onResume();
                } else if (position == 1) {
                    networkButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    libraryButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    phoneButton.setTextColor(activity.getResources().getColor(R.color.selected_tab_color));
                    ((BaseActivity) activity).showDefaultMenu();
                    libraryUnderline.setVisibility(View.GONE);
                    phoneUnderline.setVisibility(View.VISIBLE);
                    networkUnderline.setVisibility(View.GONE);
                    if (phoneFragment != null) {
                        phoneFragment.onResume();
                    }
                } else {
                    networkButton.setTextColor(activity.getResources().getColor(R.color.selected_tab_color));
                    libraryButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    phoneButton.setTextColor(activity.getResources().getColor(R.color.unselected_tab_color));
                    ((BaseActivity) activity).showNetworkMenu();
                    libraryUnderline.setVisibility(View.GONE);
                    phoneUnderline.setVisibility(View.GONE);
                    networkUnderline.setVisibility(View.VISIBLE);
                    if (networkFragment != null) {
                        networkFragment.onResume();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return view;
    }

    public void selectLibraryPage() {
        // Scrolls to the library tab with animation; onPageSelected then applies the library
        // styling and menu when the page actually changes.
        viewPager.setCurrentItem(0, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setDefaultFolder() {
        // Root and current folder begin as the same Folder, built from Constants.ROOT_PATH.
        rootFolder = new Folder("Videos", Constants.ROOT_PATH);
        currentFolder = rootFolder;
    }

    public int getCurrentPage() {
        // Before onCreateView has built the pager, this reports page 0, the library tab.
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }

        return 0;
    }

    @Override
    public void applyQuery(String query) {
        // The cast requires each tab fragment to be an ItemListFragment; null comes back only for
        // an index outside 0 to 2.
        ItemListFragment fragment = (ItemListFragment) getCurrentPageFragment();
        if (fragment != null) {
            fragment.applyQuery(query);
        }
    }

    @Override
    public void reloadCurrentPage() {
        ItemListFragment fragment = (ItemListFragment) getCurrentPageFragment();
        if (fragment != null) {
            fragment.reloadCurrentPage();
        }
    }

    /**
     * Reloads the library folders when the user swipes to refresh.
     */
    @Override
    protected void setupSwipeRefresh() {
        // On a pull, the adapter gets the library folders from LibraryManager and is reloaded; the
        // spinner stops after a fixed 500 ms however long the reload takes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.notifyDataSetChanged();
                adapter.setItems(LibraryManager.getInstance().getLibraryFolders(activity));
                adapter.reload();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Sets the toolbar title on attach, before any view exists; onCreateView sets the same
        // title again.
        super.onAttach(activity);
        ((FileManagerActivity) activity).setToolbarTitle("LIBRARY");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the current page 200 ms after this fragment resumes, going through getItem,
        // which creates the page if its field is still null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeCurrentPage();
            }
        }, 200);
    }

    @Override
    public void refreshNetworkPage() {
        if (networkFragment != null) {
            // Re-runs the network page's swipe-refresh setup, and does nothing before that page is
            // created.
            networkFragment.setupSwipeRefresh();
        }
    }

    /**
     * Returns the fragment of the selected tab.
     */
    @Override
    public Fragment getCurrentPageFragment() {
        // Goes through the adapter's getItem, so it can create the current tab's fragment instead
        // of only looking it up; with the pager on index 1 it returns phoneFragment and builds it
        // first if null. The view must exist, because viewPager is read here.
        return pagerAdapter.getItem(viewPager.getCurrentItem());
    }

    private void resumeCurrentPage() {
        // Uses the same getItem lookup as getCurrentPageFragment, so it may create the page before
        // resuming it.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.onResume();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change resumes the current page at once, without the delay used in
        // onResume.
        resumeCurrentPage();
    }

    /**
     * Returns true when the current tab consumed the back press and false to let the caller handle
     * it, including when the pager is not built yet.
     */
    public boolean handleBackPressed() {
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                // Search mode takes precedence: updateList(false) and re-registering swipe refresh
                // end the search without popping any navigation.
                if (libraryFragment != null && libraryFragment.isSearchMode()) {
                    libraryFragment.updateList(false);
                    libraryFragment.setupSwipeRefresh();
                    return true;
                }

                // If the library has a child back stack, the LibraryBrowse FolderFragment first
                // tries navigateUp, and the entry is popped only when that folder is already at
                // its root and navigateUp returns false. Either way the press is consumed.
                if (libraryFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    if (!((FolderFragment) libraryFragment.getChildFragmentManager().findFragmentByTag("LibraryBrowse")).navigateUp()) {
                        libraryFragment.getChildFragmentManager().popBackStack();
                    }
                    return true;
                }
            } else if (viewPager.getCurrentItem() == 1) {
                if (phoneFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    // The pop runs synchronously, so the onResume call below sees the restored
                    // child.
                    phoneFragment.getChildFragmentManager().popBackStackImmediate();
                    phoneFragment.onResume();
                    return true;
                }
            } else {
                // The network tab decides on its own whether the press is consumed.
                return networkFragment.handleBackPressed();
            }
        }

        return false;
    }

    @Override
    public void refreshOnShow() {
        // Runs the base refresh first, then the current tab's own refresh.
        super.refreshOnShow();

        ItemListFragment fragment = (ItemListFragment) getCurrentPageFragment();
        if (fragment != null) {
            fragment.refreshOnShow();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("Detach", "Detach");
    }

    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % 3);
            handler.postDelayed(autoScrollRunnable, 500);
        }
    };

    /**
     * Posted 200 ms after each accepted tab click to reopen the click lock.
     */
    Runnable resetTabLockRunnable = new Runnable() {
        @Override
        public void run() {
            tabSwitchAllowed = true;
        }
    };

    private Handler handler = new Handler();

    /**
     * Serves the tabs from the outer fragment's fields instead of holding its own instances, so
     * the pager and the outer class share one fragment per tab.
     */
    public final class ChannelPagerAdapter extends FragmentStatePagerAdapter {
        public ChannelPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the fragment of the given tab, creating it on first use.
         *
         * @param position tab index
         * @return tab fragment
         */
        @Override
        public Fragment getItem(int position) {
            // Indexes 0, 1 and 2 map to library, phone and network; any other index reaches
            // default and returns null.
            switch (position) {
                case 0:
                    if (libraryFragment == null) {
                        libraryFragment = LibraryFragment.newInstance();
                    }
                    return libraryFragment;

                case 1:
                    if (phoneFragment == null) {
                        phoneFragment = PhoneFragment.newInstance();
                    }
                    return phoneFragment;

                case 2:
                    if (networkFragment == null) {
                        networkFragment = NetworkFragment.newInstance();
                    }
                    return networkFragment;

                default:
                    break;
            }

            return null;
        }

        /**
         * @return number of tabs
         */
        @Override
        public int getCount() {
            // Must match the three cases in getItem; any larger count would make getItem return
            // null for the extra pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are 1-based: position 0 gives "OBJECT 1" and position 2 gives "OBJECT 3".
            return "OBJECT " + (position + 1);
        }
    }
}

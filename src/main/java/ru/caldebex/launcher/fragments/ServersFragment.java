/*
 * Hosts the server browser: a ViewPager of three ServerPageFragment pages with a TabLayout strip
 * bound to it. onCreateView only inflates the layout. The pager, its adapter and the tab binding
 * are built in onResume, each time the fragment resumes, and then the second tab is selected. The
 * fragment also implements ServerListAdapter.ServerListener, and the pages pass it to their list
 * adapters as the listener.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.caldebex.launcher.R;
import ru.caldebex.launcher.adapters.ServerListAdapter;

public final class ServersFragment extends Fragment implements ServerListAdapter.ServerListener{

    /**
     * Built in onResume; a new adapter replaces it on every resume.
     */
    private ServersFragment.ServersPagerAdapter pagerAdapter;
    public final static ServersFragment.Factory Factory = new ServersFragment.Factory();

    public final static class Factory {

        public ServersFragment create() {
            ServersFragment fragment = new ServersFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_servers, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view == null) {
            return;
        }


        // Pages go through the child fragment manager, so they live inside this fragment rather
        // than in the activity's manager.
        FragmentManager fragmentManager = getChildFragmentManager();

        // Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT: only the visible page is resumed,
        // and the others stay merely started.
        this.pagerAdapter = new ServersFragment.ServersPagerAdapter(fragmentManager, 1);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        viewPager.setAdapter(this.pagerAdapter);
        TabLayout toolbar = view.findViewById(R.id.sliding_tabs);
        ViewPager tabsViewPager = view.findViewById(R.id.viewpager);
        // Binding creates one tab per pager page, titled by getPageTitle, and keeps tab selection
        // and page swipes in step.
        toolbar.setupWithViewPager(tabsViewPager);

        if (getContext() != null) {
            toolbar = view.findViewById(R.id.sliding_tabs);
            // Posted so the selection runs after the tabs have been laid out. Selecting tab 1
            // opens the second page, the mobile list.
            toolbar.post((Runnable) (new Runnable() {
                @Override
                public void run() {
                    // The view is gone when the user left before this ran.
                    if (getView() == null) return;
                    TabLayout.Tab tab = ((TabLayout) getView()
                            .findViewById(R.id.sliding_tabs))
                            .getTabAt(1);
                    if (tab != null) {
                        tab.select();
                    }

                }
            }));
        }

    }

    public final class ServersPagerAdapter extends FragmentPagerAdapter {

        @Override
        public Fragment getItem(int position) {
            // A new page is made for the position. FragmentPagerAdapter calls this only when its
            // manager holds no fragment for that position yet.
            return ServerPageFragment.Factory.create(position);
        }

        @Override
        public int getCount() {
            // Three pages: 0 favorites, 1 mobile, 2 hosted.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Resources resources;
            int nameId;
            if (position == 0) {
                resources = ServersFragment.this.getResources();
                nameId = R.string.favorites;
            } else if (position == 1) {
                resources = ServersFragment.this.getResources();
                nameId = R.string.mobile;
            } else if (position == 2) {
                resources = ServersFragment.this.getResources();
                nameId = R.string.hosted;
            } else {
                // Covers positions outside 0..2, which the pager does not request while getCount
                // returns 3.
                resources = ServersFragment.this.getResources();
                nameId = R.string.unknown;
            }

            return resources.getString(nameId);
        }

        public ServersPagerAdapter(FragmentManager fragmentManager, int behavior) {
            super(fragmentManager, behavior);
        }
    }
}

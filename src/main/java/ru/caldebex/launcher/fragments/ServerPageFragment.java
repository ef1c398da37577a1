/*
 * Builds one page of the server pager. The page index arrives as a fragment argument, and onCreate
 * copies it into pagePosition. onCreateView then picks a layout by that index and fills its
 * RecyclerView with a ServerListAdapter over the hosting MainActivity's servers of that type.
 * Last, it hands the adapter a listener found among the activity's fragments. Page 0 is the
 * favorites page and also gets an add button that opens the add-server screen. The view code casts
 * its context to MainActivity, so the fragment works only when that activity hosts it.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

import androidx.transition.Fade;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.adapters.ServerListAdapter;
import ru.caldebex.launcher.listeners.TouchScaleListener;

public final class ServerPageFragment extends Fragment {

    /**
     * Column count for the list. It starts at 1 and onCreate only ever sets it to 1, so the layout
     * manager chosen below is always a LinearLayoutManager.
     */
    private int columnCount = 1;
    private int initialPagePosition;
    /**
     * Index of this page in the pager, read from the "page_position" argument. It picks the layout
     * and the server type passed to MainActivity.getServersByType.
     */
    private int pagePosition;

    public final static ServerPageFragment.Factory Factory = new ServerPageFragment.Factory();

    public final static class Factory {

        /**
         * The position goes into the arguments bundle under "page_position", which survives
         * re-creation of the fragment, rather than into a field; onCreate reads it back.
         */
        public ServerPageFragment create(int position) {
            ServerPageFragment fragment = new ServerPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("page_position", position);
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
        // Without arguments, pagePosition stays 0, so the page is built as the favorites page.
        if (getArguments() != null) {
            columnCount = 1;
            pagePosition = getArguments().getInt("page_position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        final View rootView;

        // The two branches further down handle both shapes: a root that is the RecyclerView
        // itself, and a RelativeLayout root that contains the list next to the add button.
        if (pagePosition != 0) {

            view = inflater.inflate(R.layout.fragment_serverlistitem_list, container, false);

        } else {

            view = inflater.inflate(R.layout.fragment_favorite_listitem_list, container, false);

            {
                // Final copy of the inflated view, so the anonymous click listener can reach its
                // context.
                rootView = view;
                Button addButton = view.findViewById(R.id.add_server);
                addButton.setOnTouchListener(new TouchScaleListener(getContext(), addButton));
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces whatever fills main_layout with the add-server screen.
                        // addToBackStack(null) lets Back return to the server list.
                        Fragment fragment = ServerAddFragment.FACTORY.newInstance();
                        // The Fade enter transition is set only on API 21 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            fragment.setEnterTransition(new Fade());
                        }
                        FragmentTransaction fragmentTransaction = ((MainActivity) rootView.getContext()).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.main_layout, fragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            }
        }

        // Server-list case, where the inflated view is itself the RecyclerView.
        if (view instanceof RecyclerView) {

            RecyclerView recyclerView = (RecyclerView) view;
            // All list setup depends on an item animator being present, since the cast below needs
            // one. Turning off change animations stops rows from cross-fading each time the
            // adapter reports an item change.
            if (recyclerView.getItemAnimator() != null) {
                ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

                {
                    // With columnCount 1 this yields a single vertical list; a count of 2 or more
                    // would give a grid with that many columns.
                    recyclerView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(view.getContext()) : new GridLayoutManager(view.getContext(), columnCount));

                    if (view.getContext() != null) {
                        // The adapter gets the servers whose type matches this page, plus the page
                        // index.
                        recyclerView.setAdapter(new ServerListAdapter(((MainActivity) view.getContext()).getServersByType(pagePosition), pagePosition));

                        {
                            // Orientation 1 is vertical, so the divider drawable is drawn between
                            // rows.
                            androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), 1);
                            Context context = view.getContext();
                            Drawable divider = context.getResources().getDrawable(R.drawable.ic_divider_line);
                            dividerItemDecoration.setDrawable(divider);
                            recyclerView.addItemDecoration(dividerItemDecoration);
                        }
                    }
                }
            }
        } else if (view instanceof RelativeLayout) {

            // Favorites case: the list is looked up by id inside the RelativeLayout. If the list
            // or its animator is missing, all setup is skipped.
            RecyclerView recyclerView = view.findViewById(R.id.list);
            if (recyclerView != null && recyclerView.getItemAnimator() != null) {
                ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

                {
                    recyclerView.setLayoutManager(columnCount <= 1 ? new LinearLayoutManager(recyclerView.getContext()) : new GridLayoutManager(recyclerView.getContext(), columnCount));

                    if (recyclerView.getContext() != null) {
                        recyclerView.setAdapter(new ServerListAdapter(((MainActivity) recyclerView.getContext()).getServersByType(pagePosition), pagePosition));

                        {
                            androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(view.getContext(), 1);
                            Context context = recyclerView.getContext();
                            Drawable divider = context.getResources().getDrawable(R.drawable.ic_divider_line);
                            dividerItemDecoration.setDrawable(divider);
                            recyclerView.addItemDecoration(dividerItemDecoration);
                        }
                    }
                }

            }
        }

        // Hand every listening fragment of the activity to the list adapter
        if (getContext() != null) {
            // Only fragments in the activity's own manager are scanned. Each fragment that
            // implements ServerListener replaces the previous listener, so the last match wins.
            for (Fragment fragment : ((AppCompatActivity) getContext()).getSupportFragmentManager().getFragments()) {

                if (fragment instanceof ServerListAdapter.ServerListener) {
                    {
                        RecyclerView listView;
                        if (view != null) {
                            // findViewById also matches the view itself, so this finds the list
                            // both when it is the root and when it is nested.
                            listView = view.findViewById(R.id.list);
                        } else {
                            listView = null;
                        }

                        if (listView != null) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            // The adapter is null when the setup above was skipped, for example
                            // when there is no item animator, and then no listener is set.
                            if (adapter != null) {
                                ((ServerListAdapter) adapter).setListener((ServerListAdapter.ServerListener) fragment);
                            }
                        }
                    }
                }
            }
        }

        return (View) view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public final int getInitialPagePosition() {
        return this.initialPagePosition;
    }


}

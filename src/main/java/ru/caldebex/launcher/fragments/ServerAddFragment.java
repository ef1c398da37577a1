/*
 * Lets the user type a server address, checks it, stores it as a favorite and adds a placeholder
 * entry to the activity's favorite list. onCreateView must run first because it fetches that
 * shared list and the fragment manager that refreshServerList uses. A successful add saves the
 * favorite, refreshes the list page, starts QueryServerTask and closes the screen. The task polls
 * the server every two seconds until it gets a usable reply or the favorite is removed, then
 * writes the reply into the list and refreshes again.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.listeners.TouchScaleListener;
import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerInfo;
import ru.caldebex.launcher.server.ServerQuery;
import ru.caldebex.launcher.util.DebugLog;

public class ServerAddFragment extends Fragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the activity's list itself, so the placeholder added below and the task's later
        // edits appear wherever that list is shown.
        servers = ((MainActivity) requireActivity()).getFavoriteServers();
        fragmentManager = (( MainActivity) requireActivity()).getSupportFragmentManager();
        final View root = inflater.inflate(R.layout.fragment_server_add, container, false);
        final EditText addressField = root.findViewById(R.id.player_nickname);
        addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });
        Button addButton = root.findViewById(R.id.add_server_to_favorites);
        addButton.setOnTouchListener(new TouchScaleListener(getContext(), addButton));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String address = String.valueOf(addressField.getText());
                // Accepts host:port, where host is a dotted domain name whose labels are 1 to 63
                // letters, digits or hyphens not starting or ending with a hyphen and whose last
                // label is 2 to 6 letters, the word localhost, or a dotted IPv4 address with each
                // part 0 to 255; the port is 1 to 5 digits.
                Pattern pattern = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|((25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])):[0-9]{1,5}$");
                // The same hosts with no port.
                Pattern pattern2 = Pattern.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|((25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]?[0-9]))$");

                if (!pattern.matcher(address).matches() && !pattern2.matcher(address).matches()) {
                    Toast.makeText(getContext(), R.string.incorrect_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no colon the port is 7777; a colon means the first pattern matched, so
                // split always yields exactly the host and a digit string.
                int port = 7777;
                if (address.contains(":")) {
                    String[] addr = address.split(":");
                    address = addr[0];
                    port = Integer.parseInt(addr[1]);
                }
                // The regex allows up to 99999, so for example localhost:80000 passes it and is
                // rejected here.
                if (port > 65535) {
                    Toast.makeText(getContext(), R.string.incorrect_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The check uses the parsed host and port, so "localhost" and "localhost:7777"
                // count as the same server.
                if (FavoritesStore.contains(address, port)) {
                    Toast.makeText(getContext(), R.string.already_added, Toast.LENGTH_SHORT).show();
                    return;
                }
                FavoritesStore.add(address, port);
                FavoritesStore.save();
                // Placeholder until the query answers: state 0 makes the list adapter draw it in
                // disabled colors, favorite true puts it under the adapter's filter 0, and source
                // OFFICIAL also puts it under filter 1.
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId(0);
                serverInfo.setState(0);
                serverInfo.setName("Loading...");
                serverInfo.setAddress(address);
                serverInfo.setPort(port);
                serverInfo.setPlayers(0);
                serverInfo.setMaxPlayers(0);
                serverInfo.setStatus(ServerInfo.ServerStatus.ONLINE);
                serverInfo.setTimeout(12);
                serverInfo.setFavorite(true);
                serverInfo.setSource(ServerInfo.ServerSource.OFFICIAL);
                servers.add(serverInfo);

                refreshServerList();
                // The port goes as text because the task takes String parameters; only the first
                // two arguments are read.
                new QueryServerTask().execute(address, String.valueOf(port), null);
                // The screen closes at once while the query keeps running in the background.
                getActivity().onBackPressed();
            }
        });
        ImageView backButton = root.findViewById(R.id.close);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Polls one address and port until a reply has a name and a nonzero player limit, or until the
     * pair is no longer in FavoritesStore, which is checked before each attempt.
     */
    class QueryServerTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... addressInfo) {
            String address = addressInfo[0];
            int port = Integer.parseInt(addressInfo[1]);
            while (true) {
                if (!FavoritesStore.contains(address, port)) {
                    break;
                }
                (new DebugLog()).log("Query Server: " + address + ":" + port);
                ServerQuery serverQuery = new ServerQuery(address, port);
                try {
                    if (serverQuery.isReachable()) {
                        serverQuery.sendQuery();
                        String[] result = serverQuery.readResponse();
                        // The reply is read by position: password flag (nonzero means locked),
                        // players online, player limit, server name.
                        boolean locked = Integer.parseInt(result[0]) != 0;
                        int online = Integer.parseInt(result[1]);
                        int maxplayers = Integer.parseInt(result[2]);
                        String name = result[3];
                        // A reply with zero max players counts as not ready and is retried after
                        // the pause.
                        if ((name != null) && (maxplayers != 0)) {
                            // Every entry with this address and port is updated, not just the
                            // first.
                            for (ServerInfo server : servers) {
                                if (server.getAddress().equals(address) && server.getPort() == port) {
                                    server.setName(name);
                                    server.setPlayers(online);
                                    server.setMaxPlayers(maxplayers);
                                    server.setHasPassword(locked);
                                }
                            }
                            // refreshServerList posts the notify to the RecyclerView, so the
                            // adapter is told on the UI thread even though this runs in the
                            // background.
                            refreshServerList();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    // Runs on every outcome, including a parse error from a short or non-numeric
                    // reply, which the catch above swallows.
                    serverQuery.close();
                }
                // Waits two seconds between attempts; an interrupt is only printed and the loop
                // goes on.
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Asks the list on each ServerPageFragment whose initial page position is 0, inside each added
     * ServersFragment, to redraw; other pages are left as they are.
     */
    void refreshServerList() {
        for (Fragment fragment : this.fragmentManager.getFragments()) {
            if (fragment instanceof ServersFragment) {
                // A fragment that is not added has no pages to refresh; this is called from the UI
                // thread as well as the background task, so it must not wait for one.
                if (!fragment.isAdded()) continue;

                for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                    if (childFragment instanceof ServerPageFragment) {
                        ServerPageFragment serverPageFragment = (ServerPageFragment) childFragment;
                        if (serverPageFragment.getInitialPagePosition() == 0) {
                            // requireView throws IllegalStateException if this child page has no
                            // view.
                            RecyclerView listView = childFragment.requireView().findViewById(R.id.list);

                            final RecyclerView.Adapter adapter = listView.getAdapter();
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreateView; refreshServerList reads it, including from the task after this screen
     * has closed.
     */
    private FragmentManager fragmentManager;
    /**
     * Empty until onCreateView swaps in the activity's list.
     */
    private ArrayList<ServerInfo> servers = new ArrayList<>();

    /**
     * One shared factory; newInstance attaches an empty argument bundle.
     */
    public static final Factory FACTORY = new Factory();

    public final static class Factory {
        public final ServerAddFragment newInstance() {
            ServerAddFragment myFragment = new ServerAddFragment();
            Bundle bundle = new Bundle();
            myFragment.setArguments(bundle);
            return myFragment;
        }

    }
}

/*
 * Shows the details of one server passed in as a parcelable argument. The player enters a nickname
 * and, for locked servers, a password, and the game is started through MainActivity. Connecting
 * writes these entries into AppSettings and saves them before launch. The favorite toggle keeps
 * MainActivity's server list flags, its favorites list and FavoritesStore in step, then saves both
 * stores. A background ServerQueryTask polls the server once a second from view creation until the
 * server answers or onDestroyView cancels the task.
 */
package ru.caldebex.launcher.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.server.AppSettings;
import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerInfo;
import ru.caldebex.launcher.server.ServerQuery;
import ru.caldebex.launcher.listeners.TouchScaleListener;
import ru.caldebex.launcher.util.DebugLog;

/**
 * Страница информации о сервере.
 */
public final class ServerInfoFragment extends Fragment {
    /**
     * Read from the "server" argument in onCreate and onCreateView. onCreateView dereferences it
     * without a null check.
     */
    public ServerInfo server;
    // The query this page started; onDestroyView cancels it.
    private ServerQueryTask queryTask;
    /**
     * Shared factory instance; newInstance stores the server under "server", the key that onCreate
     * and onCreateView read back.
     */
    public static final ServerInfoFragmentFactory fragmentFactory = new ServerInfoFragmentFactory();
    public final static class ServerInfoFragmentFactory{
        public final ServerInfoFragment newInstance(ServerInfo server){
            final ServerInfoFragment fragment = new ServerInfoFragment();

            final Bundle args = new Bundle();

            args.putParcelable("server", server);
            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null) {
            // The arguments bundle is kept by the fragment manager, so the server is restored
            // after the fragment is recreated.
            server = args.getParcelable("server");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_server_info, container, false);
        final Bundle args = getArguments();
        if (args != null) {
            // Read again so each new view is built from the parcelable in the arguments.
            server = args.getParcelable("server");
        }
        final EditText nickname = root.findViewById(R.id.player_nickname);
        final EditText password = root.findViewById(R.id.server_password);
        // Hides the soft keyboard when either field loses focus; both listeners use the root
        // view's window token.
        nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
                }
            }
        });
        // The query starts before the views are filled. The third argument is null and is never
        // read, since doInBackground uses only params[0] and params[1].
        queryTask = new ServerQueryTask();
        queryTask.execute(server.getAddress(), String.valueOf(server.getPort()), null);
        ((TextView) root.findViewById(R.id.server)).setText(server.getName());
        ((TextView) root.findViewById(R.id.ip)).setText(server.getAddress());
        ((TextView) root.findViewById(R.id.port)).setText(String.valueOf(server.getPort()));
        ((TextView) root.findViewById(R.id.players)).setText(String.valueOf(server.getPlayers()));
        ((TextView) root.findViewById(R.id.players_max)).setText(String.valueOf(server.getMaxPlayers()));
        ((EditText) root.findViewById(R.id.player_nickname)).setText(AppSettings.getNickname());
        // The password field is shown only for locked servers, and it is filled in from the saved
        // password.
        if (server.hasPassword()) {
            ((EditText) root.findViewById(R.id.server_password)).setVisibility(View.VISIBLE);
            ((EditText) root.findViewById(R.id.server_password)).setText(AppSettings.getPassword());
        } else {
            ((EditText) root.findViewById(R.id.server_password)).setVisibility(View.GONE);
        }
        // The favorite button starts in the state of the server's own flag: a filled star with the
        // delete label, or an empty star with the add label.
        if(server.isFavorite()) {
            ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_on);
            ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_delete));
        }
        else {
            ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_off);
            ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_favorites));
        }
        final ConstraintLayout connect = root.findViewById(R.id.connect);
        connect.setOnTouchListener(new TouchScaleListener(getContext(), connect));
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Address and port are set before any check, so they stay in AppSettings even when
                // a short nickname stops the launch; they reach storage through the save() below.
                AppSettings.setServerAddress(server.getAddress());
                AppSettings.setServerPort(server.getPort());
                String nick = String.valueOf(((EditText) root.findViewById(R.id.player_nickname)).getText());
                String pass = "";
                // Nicknames under three characters are rejected: "ab" only shows need_nickname,
                // while "abc" goes on.
                if (nick.length() < 3) {
                    Toast.makeText(getContext(), R.string.need_nickname, Toast.LENGTH_SHORT).show();
                } else {
                    AppSettings.setNickname(nick);
                    // For a locked server an empty password stops here with need_pass, after the
                    // nickname was already set. Other servers store an empty password.
                    if (server.hasPassword()) {
                        pass = String.valueOf(((EditText) root.findViewById(R.id.server_password)).getText());
                        if (pass.length() < 1) {
                            Toast.makeText(getContext(), R.string.need_pass, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    AppSettings.setPassword(pass);



                    AppSettings.save();
                    // A false result from launchGame is shown as the client_not_installed message.
                    if (!((MainActivity) requireActivity()).launchGame())
                        Toast.makeText(getContext(), R.string.client_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ConstraintLayout favorite = root.findViewById(R.id.favorite);
        favorite.setOnTouchListener(new TouchScaleListener(getContext(), favorite));
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing: every entry in the official and hosted lists with the same address and
                // port loses its flag, so those lists reflect the change too.
                if (server.isFavorite()) {
                    for (ServerInfo si : ((MainActivity) requireActivity()).getOfficialServers()) {
                        if (si.getAddress().equals(server.getAddress()) && si.getPort() == server.getPort())
                            si.setFavorite(false);
                    }
                    for (ServerInfo si : ((MainActivity) requireActivity()).getHostedServers()) {
                        if (si.getAddress().equals(server.getAddress()) && si.getPort() == server.getPort())
                            si.setFavorite(false);
                    }
                    // Iterates over a copy because matches are removed from the live list inside
                    // the loop; removing during direct iteration would throw
                    // ConcurrentModificationException.
                    for (ServerInfo si : new ArrayList<ServerInfo>(((MainActivity) requireActivity()).getFavoriteServers())) {
                        if (si.getAddress().equals(server.getAddress()) && si.getPort() == server.getPort()) {
                            ((MainActivity) requireActivity()).getFavoriteServers().remove(si);
                        }
                    }
                    server.setFavorite(false);
                } else {
                    server.setFavorite(true);
                }
                final String serverIp = server.getAddress();
                final int serverPort = server.getPort();
                // Сохранить в избранное
                if (server.isFavorite()) {
                    // Adding: the favorites list gets a new entry, not this object. It copies the
                    // name, address, port, player counts and password flag, and sets id and ping
                    // to 0, timeout to 12, status to ONLINE and source to OFFICIAL.
                    final ServerInfo temp = new ServerInfo();
                    temp.setId(0);
                    temp.setPing(0);
                    temp.setName(server.getName());
                    temp.setAddress(server.getAddress());
                    temp.setPort(server.getPort());
                    temp.setPlayers(server.getPlayers());
                    temp.setMaxPlayers(server.getMaxPlayers());
                    temp.setHasPassword(server.hasPassword());
                    temp.setStatus(ServerInfo.ServerStatus.ONLINE);
                    temp.setTimeout(12);
                    temp.setFavorite(true);
                    temp.setSource(ServerInfo.ServerSource.OFFICIAL);

                    ((MainActivity) requireActivity()).getFavoriteServers().add(temp);
                    // The store is keyed by address and port, the same pair the removal branch
                    // passes.
                    FavoritesStore.add(serverIp, serverPort);
                    ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_on);
                    ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_delete));
                } else {
                    // Удалить из избранного
                    FavoritesStore.remove(serverIp, serverPort);
                    ((ImageView) root.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.ic_star_off);
                    ((TextView) root.findViewById(R.id.favorite_text)).setText(getResources().getText(R.string.server_favorites));
                }
                // Both the store and MainActivity's lists are saved after either branch.
                // getContext() is cast to MainActivity, so the host must be one.
                FavoritesStore.save();
                ((MainActivity) getContext()).saveServers();
            }
        });

        final ImageView close = root.findViewById(R.id.close);
        close.setOnTouchListener(new TouchScaleListener(getContext(), close));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling; if getActivity() is null the
                // click does nothing.
                ComponentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        return root;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) also interrupts the worker thread, which cuts a pending sleep short so the
        // loop ends at its next isCancelled check.
        queryTask.cancel(true);
    }

    // Опрашивает сервер раз в секунду, пока он не ответит
    class ServerQueryTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // Each pass opens a new ServerQuery and, if the server is reachable, sends a query,
            // reads the reply and stops. Any exception is swallowed and the pass repeats. The
            // finally block closes the query on every path, including the break.
            while (!isCancelled()) {
                String ip = params[0];
                int port = Integer.parseInt(params[1]);
                new DebugLog().log("Query Server before connect: " + ip + ":" + port);
                ServerQuery query = new ServerQuery(ip, port);
                try {
                    if (query.isReachable()) {
                        query.sendQuery();
                        query.readResponse();
                        break;
                    }
                } catch (Exception e) {
                } finally {
                    query.close();
                }
                // Waits one second between attempts. An interrupt from cancel(true) lands here and
                // prints its trace, and the loop then sees isCancelled and ends.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The result is always null.
            return null;
        }
    }
}

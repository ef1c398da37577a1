/*
 * Shows one filtered slice of a server list in a RecyclerView and opens a details screen when a
 * row is tapped. The filter code given at construction (0 favorites, 1 OFFICIAL source, 2 HOSTED
 * source) is applied afresh in both getItemCount and bindServer, so the two must filter alike or
 * positions will point at the wrong server. onCreateViewHolder inflates the rows, bindServer fills
 * them from the filtered list, and a tap replaces the activity's main layout with a
 * ServerInfoFragment on the back stack. The list is held by reference, so changes made to it show
 * after the adapter is notified.
 */
package ru.caldebex.launcher.adapters;

import androidx.core.util.Pair;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import java.util.ArrayList;
import java.util.HashMap;

import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.listeners.TouchScaleListener;
import ru.caldebex.launcher.fragments.ServerInfoFragment;
import ru.caldebex.launcher.server.ServerInfo;
import ru.caldebex.launcher.util.ListHolder;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ServerListener {
        // Здесь будут пока пусто
    }

    /**
     * Held by reference, not copied, so items added to or edited in this list appear at the next
     * notify.
     */
    private final ArrayList<ServerInfo> servers;
    /**
     * Maps each bound position to the address and port shown there; each bind overwrites the entry
     * for its position.
     */
    private final HashMap<Integer, Pair<String, Integer>> addressCache;
    /**
     * Selects the subset: 0 favorites, 1 OFFICIAL source, 2 HOSTED source; any other value gives
     * zero items and binds nothing.
     */
    private final int filter;

    public ServerListAdapter(ArrayList<ServerInfo> servers, int filter) {
        this.addressCache = new HashMap<>();
        this.servers = servers;
        this.filter = filter;
    }

    public final void setListener(ServerListener listener) {
    }

    @Override
    public int getItemCount() {
        // Counts by building the same filtered list that bindServer builds; for example, five
        // servers of which two are favorites give 2 under filter 0.
        int counter = 0;
        ArrayList<ServerInfo> dummy;
        switch (this.filter) {
            case 0: // Favorites
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.isFavorite()) {
                        dummy.add(server);
                    }
                }
                counter = dummy.size();
                break;
            case 1: // Official
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.getSource() == ServerInfo.ServerSource.OFFICIAL) {
                        dummy.add(server);
                    }
                }
                counter = dummy.size();
                break;
            case 2: // Hosted
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.getSource() == ServerInfo.ServerSource.HOSTED) {
                        dummy.add(server);
                    }
                }
                counter = dummy.size();
                break;
        }
        return counter;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindServer((ServerViewHolder) viewHolder, position);
    }

    /**
     * Rebuilds the filtered list on each bind and takes the item at position from it, so position
     * indexes the filtered subset, not servers. Example: servers [A favorite, B, C favorite] with
     * filter 0 give [A, C], and position 1 binds C.
     */
    public void bindServer(final ServerViewHolder holder, final int position) {
        // The holder lets the click listener below capture the filtered list; it starts empty, so
        // an unknown filter falls through to the size check and returns.
        final ListHolder<ServerInfo> filtered = new ListHolder<>();
        filtered.items = new ArrayList<>();
        ArrayList<ServerInfo> dummy;
        switch (this.filter) {
            case 0: // Favorites
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.isFavorite()) {
                        dummy.add(server);
                    }
                }
                filtered.items = dummy;
                break;
            case 1: // Official
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.getSource() == ServerInfo.ServerSource.OFFICIAL) {
                        dummy.add(server);
                    }
                }
                filtered.items = dummy;
                break;
            case 2: // Hosted
                dummy = new ArrayList<>();
                for (ServerInfo server : this.servers) {
                    if (server.getSource() == ServerInfo.ServerSource.HOSTED) {
                        dummy.add(server);
                    }
                }
                filtered.items = dummy;
                break;
        }
        // Guards against a position past the filtered size, for example when the list shrank
        // before the adapter was notified; the recycled row then keeps whatever it showed before.
        if (filtered.items.size() <= position) {
            return;
        }
        // A closed lock marks password servers; the address line reads like "Address: host:7777"
        // and the count like "3/50".
        if ((filtered.items.get(position)).hasPassword()) {
            ((AppCompatImageView) holder.itemView.findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_close);
        } else {
            ((AppCompatImageView) holder.itemView.findViewById(R.id.server_type)).setImageResource(R.drawable.ic_lock_open);
        }
        ((TextView) holder.itemView.findViewById(R.id.server)).setText((filtered.items.get(position)).getName());
        ((TextView) holder.itemView.findViewById(R.id.server_address)).setText(String.format("Address: %s:%d", (filtered.items.get(position)).getAddress(), (filtered.items.get(position)).getPort()));
        ((TextView) holder.itemView.findViewById(R.id.server_mode)).setText((filtered.items.get(position)).getMode());
        ((TextView) holder.itemView.findViewById(R.id.server_player_count)).setText(String.format("%d/%d", (filtered.items.get(position)).getPlayers(), (filtered.items.get(position)).getMaxPlayers()));
        // Listeners are reset on every bind because holders are recycled between servers.
        holder.getRoot().setOnTouchListener(new TouchScaleListener(holder.itemView.getContext(), holder.getRoot()));
        holder.getRoot().setOnClickListener(null);
        // State 0 draws every text and the player icon in the disabled color; other states use the
        // high-emphasis text color and tint the icon with the accent color. Both branches set
        // every color because a recycled row keeps the previous server's colors.
        if ((filtered.items.get(position)).getState() == 0) {
            ((TextView) holder.itemView.findViewById(R.id.server_address)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.itemView.findViewById(R.id.server_player_count)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.itemView.findViewById(R.id.server)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextDisabled));
            ((TextView) holder.itemView.findViewById(R.id.server_mode)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextDisabled));
            ((AppCompatImageView) holder.itemView.findViewById(R.id.server_player_icon)).setColorFilter(holder.itemView.getResources().getColor(R.color.colorTextDisabled));
        } else {
            ((TextView) holder.itemView.findViewById(R.id.server_address)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.itemView.findViewById(R.id.server_player_count)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.itemView.findViewById(R.id.server)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextHigh));
            ((TextView) holder.itemView.findViewById(R.id.server_mode)).setTextColor(holder.itemView.getResources().getColor(R.color.colorTextHigh));
            ((AppCompatImageView) holder.itemView.findViewById(R.id.server_player_icon)).setColorFilter(holder.itemView.getResources().getColor(R.color.colorAccent));
        }
        this.addressCache.put(position, new Pair<>((filtered.items.get(position)).getAddress(), (filtered.items.get(position)).getPort()));
        // getRoot() is the same view as itemView, so this replaces the touch listener set above,
        // and the click listener below replaces the null one.
        holder.itemView.setOnTouchListener(new TouchScaleListener(holder.itemView.getContext(), holder.itemView));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the filtered list captured at bind time, so the tap opens the server object
                // that was bound to this row.
                Fragment serverInfoFragment = ServerInfoFragment.fragmentFactory.newInstance(filtered.items.get(position));
                // The Fade enter transition is set only on API 21 and up.
                if (Build.VERSION.SDK_INT >= 21) {
                    serverInfoFragment.setEnterTransition(new Fade());
                }
                if (holder.itemView.getContext() != null) {
                    // The row's context is cast to MainActivity, so rows must be inflated from
                    // that activity; going on the back stack lets Back return to the list.
                    FragmentTransaction transaction = ((MainActivity) holder.itemView.getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_layout, serverInfoFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still passed so the layout's params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(ru.caldebex.launcher.R.layout.fragment_serverlistitem, parent, false);
        return new ServerViewHolder(view);
    }

    /**
     * Keeps only its root view; the row's child views are looked up with findViewById on every
     * bind.
     */
    public final class ServerViewHolder extends RecyclerView.ViewHolder {

        private final View root;

        public ServerViewHolder(View root) {
            super(root);
            this.root = root;
        }

        public final View getRoot() {
            return this.root;
        }
    }
}

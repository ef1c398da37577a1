/*
 * Plain data holder for one server row. Its defaults make an unfilled row show as active, offline
 * and from the official list. writeToParcel and the private Parcel constructor must keep the same
 * field order, because a Parcel is read back by position. Enums travel as their names and booleans
 * as 1 or 0.
 */
package ru.caldebex.launcher.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a server list. Parcelable, so the info screen gets it through its arguments.
 */
public final class ServerInfo implements Parcelable {
    public enum ServerStatus {
        OFFLINE,
        ONLINE
    }

    /**
     * Tells which list, official or hosted, the row belongs to.
     */
    public enum ServerSource {
        OFFICIAL,
        HOSTED
    }

    private int id;
    private int type;
    private int number;
    private int ping;
    /**
     * String fields start as "" rather than null.
     */
    private String name = "";
    private String address = "";
    private int port;
    private int players;
    private int maxPlayers;
    private boolean hasPassword;
    private String mode = "";
    // A server that nothing marked is shown as active; 0 greys the row out.
    private int state = 1;
    private ServerStatus status = ServerStatus.OFFLINE;
    private int timeout;
    private boolean favorite;
    private ServerSource source = ServerSource.OFFICIAL;

    public ServerInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go into both
     * at the same position.
     */
    private ServerInfo(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        number = in.readInt();
        ping = in.readInt();
        name = in.readString();
        address = in.readString();
        port = in.readInt();
        players = in.readInt();
        maxPlayers = in.readInt();
        hasPassword = in.readInt() != 0;
        mode = in.readString();
        state = in.readInt();
        // valueOf throws IllegalArgumentException for an unknown name; the name() written in
        // writeToParcel always matches a constant.
        status = ServerStatus.valueOf(in.readString());
        timeout = in.readInt();
        favorite = in.readInt() != 0;
        source = ServerSource.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(type);
        out.writeInt(number);
        out.writeInt(ping);
        out.writeString(name);
        out.writeString(address);
        out.writeInt(port);
        out.writeInt(players);
        out.writeInt(maxPlayers);
        // Booleans are written as 1 or 0 and read back with != 0.
        out.writeInt(hasPassword ? 1 : 0);
        out.writeString(mode);
        out.writeInt(state);
        out.writeString(status.name());
        out.writeInt(timeout);
        out.writeInt(favorite ? 1 : 0);
        out.writeString(source.name());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Parcelable requires this CREATOR to rebuild a ServerInfo from its arguments.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };

    // The form kept for each favorite: address:port
    public String serialize() {
        return address + ":" + port;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPlayers() {
        return players;
    }

    public void setPlayers(int players) {
        this.players = players;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public String getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public ServerSource getSource() {
        return source;
    }

    public void setSource(ServerSource source) {
        this.source = source;
    }
}

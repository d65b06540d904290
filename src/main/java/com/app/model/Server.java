/*
 * A Room entity keyed by id. Room builds it through the no-argument constructor and setters, while
 * callers can use the three-argument one. Equality and hashing cover all three fields.
 */
package com.app.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A VPN server: a row of the local servers table and a child of the remote "servers" node.
 */
@Entity(tableName = "servers")
public class Server {

    @NonNull
    @PrimaryKey
    private String id = "";
    private String serverIpAddress;
    private String serverName;

    public Server() {
    }

    @Ignore
    public Server(@NonNull String id, String serverIpAddress, String serverName) {
        this.id = id;
        this.serverIpAddress = serverIpAddress;
        this.serverName = serverName;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server)) {
            return false;
        }
        Server server = (Server) o;
        // id is compared directly because it is non-null, while the address and name may be null,
        // so they go through Objects.equals. Two servers with the same id but different names are
        // not equal.
        return id.equals(server.id)
                && Objects.equals(serverIpAddress, server.serverIpAddress)
                && Objects.equals(serverName, server.serverName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal servers get equal hashes.
        return Objects.hash(id, serverIpAddress, serverName);
    }

    @NonNull
    @Override
    public String toString() {
        return "Server{id='" + id + "', serverIpAddress='" + serverIpAddress + "', serverName='" + serverName + "'}";
    }
}

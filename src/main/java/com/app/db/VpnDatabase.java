package com.app.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.app.model.Server;

/**
 * The local database, holding the servers last received from the remote list.
 */
@Database(entities = {Server.class}, version = 1, exportSchema = false)
public abstract class VpnDatabase extends RoomDatabase {

    // Room generates the implementation. Each call returns the DAO for the servers table.
    public abstract ServerDao serverDao();
}

/*
 * Room generates the implementation. The list query returns LiveData that updates when the table
 * changes.
 */
package com.app.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.app.model.Server;

import io.reactivex.Single;

import java.util.List;

/**
 * Room access to the servers table.
 */
@Dao
public interface ServerDao {

    @Query("SELECT * FROM servers")
    LiveData<List<Server>> getAllServers();

    @Query("DELETE FROM servers")
    Single<Integer> deleteAllServers();

    /**
     * REPLACE overwrites the row that has an equal id. The Single emits one row id per inserted
     * server.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Single<List<Long>> addServers(List<Server> servers);
}

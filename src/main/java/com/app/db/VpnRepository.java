package com.app.db;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import com.app.model.Server;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * Gives the fragments the local server list. The Singles do their database work on the io
 * scheduler, since the fragments subscribe on the main thread.
 */
public class VpnRepository {

    private static final String DATABASE_NAME = "vpn.db";

    private final ServerDao serverDao;

    public VpnRepository(Context context) {
        // The application context keeps the database from holding an activity. Each repository
        // builds its own database instance.
        serverDao = Room.databaseBuilder(context.getApplicationContext(), VpnDatabase.class, DATABASE_NAME)
                .build()
                .serverDao();
    }

    public LiveData<List<Server>> getAllServers() {
        // No scheduler is set here, because Room runs LiveData queries off the main thread.
        return serverDao.getAllServers();
    }

    public Single<Integer> deleteAllServers() {
        return serverDao.deleteAllServers().subscribeOn(Schedulers.io());
    }

    public Single<List<Long>> addServers(List<Server> servers) {
        return serverDao.addServers(servers).subscribeOn(Schedulers.io());
    }
}

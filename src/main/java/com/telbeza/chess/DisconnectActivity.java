/*
 * Starts and binds the chess service whose class the application names. As soon as the binding
 * arrives, it tells the service to disconnect and finishes, showing no layout of its own. onStop
 * then releases the binding.
 */
package com.telbeza.chess;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.chess.core.ChessApplication;
import app.chess.core.ChessService;

/**
 * This class handles the exit action. Just disconnects everything without
 * showing anything.
 */
public class DisconnectActivity extends Activity {

    public ChessService service;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ChessService.LocalBinder localBinder = (ChessService.LocalBinder) binder;
            service = localBinder.getService();
            service.disconnect();
            // Finishing leads on to onStop, which unbinds the connection made in onStart.
            finish();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, ((ChessApplication) getApplication()).getServiceClass());
        // Starting the service as well as binding it keeps the service running after this activity
        // unbinds.
        startService(intent);
        bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

}

/*
 * Binds the Play services advertising-id service, waits on a latch for the connection, then makes
 * one raw binder call to read the id string. After a successful bind it unbinds in every outcome,
 * including timeout and errors. The connection callback arrives on the main thread, so calling
 * this method there blocks the very thread that must deliver the callback, and the call ends in
 * the 10-second timeout.
 */
package com.cytator.filemaster.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads the advertising id from Google Play services by binding its identifier service. Blocks,
 * so it must run off the main thread; throws where Play services is absent or does not answer.
 */
public final class GoogleAdIdHelper {

    private static final long BIND_TIMEOUT_SECONDS = 10;

    private GoogleAdIdHelper() {
    }

    public static String getGoogleAdId(Context context) throws Exception {
        // A one-slot array lets the anonymous callback hand the binder back, since the callback
        // can only capture effectively final locals.
        final IBinder[] binders = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Advertising id service not available");
        }
        try {
            if (!connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new TimeoutException("Advertising id service did not connect");
            }
            IBinder binder = binders[0];
            // A connection that delivered a null binder is reported the same way as a failed bind.
            if (binder == null) {
                throw new IllegalStateException("Advertising id service not available");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(
                        "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Transaction code 1 with the interface token is the call the service answers with
                // the id. readException rethrows any error the service wrote into the reply,
                // before the string is read.
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}

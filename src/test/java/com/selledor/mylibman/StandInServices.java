package com.selledor.mylibman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.selledor.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the outside services: starts the stand-in server (stubs/server) and plays
 * the store by binding the unpaid billing stand-in for the intent ServerSyncFragment binds.
 */
final class StandInServices {

    static void start() {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"),
                new IInAppBillingService.UnpaidStore(app));
    }
}

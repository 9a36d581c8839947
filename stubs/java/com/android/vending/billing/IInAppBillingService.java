/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the Google Play in-app billing
 * (version 3) AIDL interface, whose generated code is not served. Written from its caller in this
 * app (ServerSyncFragment): Stub.asInterface(IBinder) turns the binder handed to
 * onServiceConnected into the interface, and getBuyIntent(apiVersion, packageName, sku, type,
 * developerPayload) returns a Bundle whose "BUY_INTENT" is the PendingIntent the app starts for
 * result 1001. No store is reached from here: UnpaidStore is the binder that the start command and
 * the tests register for "com.android.vending.billing.InAppBillingService.BIND"; it answers as a
 * store where nothing is paid. Its BUY_INTENT carries RESPONSE_CODE 1 (user cancelled) and its
 * result is Activity.RESULT_CANCELED with that intent as data.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface of a binder in this process; a remote store is not served, so any other
         * binder (or none) gives null.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The store that answers unpaid: every purchase flow ends cancelled.
     */
    class UnpaidStore extends Stub {
        public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
        private final Context context;

        public UnpaidStore(Context context) {
            this.context = context;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Intent purchase = new Intent(PURCHASE_ACTION);
            purchase.putExtra("RESPONSE_CODE", 1);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }
    }
}

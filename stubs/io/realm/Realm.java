/*
 * Stand-in for Realm (realm-android-library, not served): a small store of RealmObjects by
 * primary key, kept in a file in the app's files folder. Objects found inside a transaction and
 * changed there are saved when it commits; change listeners hear of every commit.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;

public class Realm implements Closeable {

    private static Context sContext;
    private static RealmConfiguration sDefaultConfiguration;

    private final RealmStore mStore;
    private RealmStore.Transaction mTransaction;

    private Realm(RealmStore store) {
        mStore = store;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (sContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        RealmConfiguration configuration = sDefaultConfiguration != null ? sDefaultConfiguration
                : new RealmConfiguration.Builder().build();
        return new Realm(RealmStore.open(sContext, configuration));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    <E extends RealmModel> java.util.List<E> load(Class<E> type) {
        java.util.List<E> objects = mStore.load(type);
        if (mTransaction != null) {
            mTransaction.track(objects);
        }
        return objects;
    }

    RealmStore store() {
        return mStore;
    }

    public void executeTransaction(Transaction transaction) {
        // A nested executeTransaction here silently replaces the running transaction, unlike
        // Realm, which throws because a write transaction is already open.
        mTransaction = mStore.begin();
        try {
            transaction.execute(this);
            mTransaction.commit();
        } finally {
            mTransaction = null;
        }
    }

    public void insertOrUpdate(RealmModel object) {
        if (mTransaction == null) {
            throw new IllegalStateException("insertOrUpdate needs a transaction");
        }
        mTransaction.track(java.util.Collections.singletonList(object));
    }

    /**
     * close does nothing in this stub, unlike Realm, where it releases the instance.
     */
    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}

/*
 * Part of the Realm stand-in: live results that reload after each commit and tell their listeners.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final Realm mRealm;
    private final Class<E> mType;
    private List<E> mObjects;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new ArrayList<>();
    private final Runnable mOnCommit = this::onCommit;

    RealmResults(Realm realm, Class<E> type) {
        mRealm = realm;
        mType = type;
        mObjects = realm.load(type);
    }

    @Override
    public E get(int index) {
        return mObjects.get(index);
    }

    @Override
    public int size() {
        return mObjects.size();
    }

    public E first(E defaultValue) {
        return mObjects.isEmpty() ? defaultValue : mObjects.get(0);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (mListeners.isEmpty()) {
            mRealm.store().addCommitListener(mOnCommit);
        }
        mListeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mRealm.store().removeCommitListener(mOnCommit);
        }
    }

    private void onCommit() {
        // Reloads and notifies on the main looper whatever thread opened the Realm, unlike Realm,
        // which calls back on that thread's own looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            mObjects = mRealm.load(mType);
            for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(mListeners)) {
                listener.onChange(this);
            }
        });
    }
}

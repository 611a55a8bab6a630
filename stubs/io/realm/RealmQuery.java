/*
 * Part of the Realm stand-in: all stored objects of one class.
 */
package io.realm;

import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final Realm mRealm;
    private final Class<E> mType;

    RealmQuery(Realm realm, Class<E> type) {
        mRealm = realm;
        mType = type;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, mType);
    }

    public E findFirst() {
        List<E> objects = mRealm.load(mType);
        return objects.isEmpty() ? null : objects.get(0);
    }
}

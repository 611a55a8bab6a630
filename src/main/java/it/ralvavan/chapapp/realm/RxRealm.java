/*
 * Turns a live Realm query result into a Flowable. It emits the results once on subscription and
 * again on each change Realm reports, keeping only the latest value when the subscriber falls
 * behind.
 */
package it.ralvavan.chapapp.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.disposables.Disposables;
import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;

public class RxRealm {
    public static <T extends RealmObject> Flowable<RealmResults<T>> fromResults(final RealmResults<T> results) {
        return Flowable.create((FlowableEmitter<RealmResults<T>> subscriber) -> {
            final RealmChangeListener<RealmResults<T>> listener = subscriber::onNext;
            // The removal is registered before the listener is added, so cancelling the
            // subscription always detaches the listener from the results.
            subscriber.setDisposable(Disposables.fromRunnable(() -> results.removeChangeListener(listener)));
            results.addChangeListener(listener);

            // emit current value immediately
            subscriber.onNext(results);
        }, BackpressureStrategy.LATEST);
    }
}

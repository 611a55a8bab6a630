/*
 * Stand-in for RxFirebase (durdinapps.rxfirebase2, not served): Rx wrappers around the
 * Firebase Realtime Database listeners.
 */
package durdinapps.rxfirebase2;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

public class RxFirebaseDatabase {

    public static Maybe<DataSnapshot> observeSingleValueEvent(Query query) {
        return Maybe.create(emitter -> query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every snapshot is passed on, even one with no data, whereas the real library
                // completes the Maybe empty when the snapshot does not exist.
                emitter.onSuccess(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                emitter.onError(databaseError.toException());
            }
        }));
    }

    public static Flowable<DataSnapshot> observeValueEvent(Query query) {
        return Flowable.create(emitter -> {
            ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    emitter.onNext(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    emitter.onError(databaseError.toException());
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }

    public static Flowable<RxFirebaseChildEvent<DataSnapshot>> observeChildEvent(Query query) {
        return Flowable.create(emitter -> {
            ChildEventListener listener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(dataSnapshot.getKey(), dataSnapshot,
                            RxFirebaseChildEvent.EventType.ADDED));
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(dataSnapshot.getKey(), dataSnapshot,
                            RxFirebaseChildEvent.EventType.CHANGED));
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    emitter.onNext(new RxFirebaseChildEvent<>(dataSnapshot.getKey(), dataSnapshot,
                            RxFirebaseChildEvent.EventType.REMOVED));
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    emitter.onNext(new RxFirebaseChildEvent<>(dataSnapshot.getKey(), dataSnapshot,
                            RxFirebaseChildEvent.EventType.MOVED));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    emitter.onError(databaseError.toException());
                }
            });
            emitter.setCancellable(() -> query.removeEventListener(listener));
        }, BackpressureStrategy.BUFFER);
    }

    public static Completable setValue(DatabaseReference ref, Object value) {
        return Completable.create(emitter -> ref.setValue(value, (error, reference) -> {
            if (error == null) {
                emitter.onComplete();
            } else {
                emitter.onError(error.toException());
            }
        }));
    }
}

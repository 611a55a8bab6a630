/*
 * Updates per-chap engagement counters in the Realtime Database for the user captured when the
 * repository was built. Each action reads the current counter once with a single-value listener
 * and computes the new value on the client. It then writes the counter under the chap's metadata
 * node and a per-user marker under the matching shares, likes or clicks node. Shares add one every
 * time, previews add one only on a user's first view, and likes toggle between adding and
 * removing.
 */
package it.ralvavan.chapapp.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.firebase.model.ChapMetadata;

public class ChapRepository {

    private DatabaseReference mChapsMetadataDatabase;
    private DatabaseReference mChapsSharesDatabase;
    private DatabaseReference mChapsLikesDatabase;
    private DatabaseReference mChapsViewsDatabase;
    /**
     * Captured once in the constructor, so a later sign-in or account switch is not seen, and a
     * null user here makes every getUid call below throw.
     */
    private FirebaseUser mFirebaseUser;

    public ChapRepository() {
        this.mChapsMetadataDatabase = FirebaseDatabase.getInstance().getReference(FirebaseHelper.CHAPS_METADATA);
        this.mChapsSharesDatabase = FirebaseDatabase.getInstance().getReference(FirebaseHelper.CHAP_USER_SHARES_KEY);
        this.mChapsLikesDatabase = FirebaseDatabase.getInstance().getReference(FirebaseHelper.CHAP_USER_LIKES_KEY);
        this.mChapsViewsDatabase = FirebaseDatabase.getInstance().getReference(FirebaseHelper.CHAP_USER_CLICKS_KEY);
        this.mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    public void processShare(String chapId) {
        final DatabaseReference singleMetadataReference = mChapsMetadataDatabase.child(chapId);
        final DatabaseReference singleChapSharesReference = mChapsSharesDatabase.child(chapId);
        singleMetadataReference.child(ChapMetadata.NUMBER_OF_SHARES_KEY).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Starts at 1 so a missing counter becomes 1; an existing 4 becomes 5.
                long numberOfShares = 1;
                if (dataSnapshot.exists()) {
                    // The cast assumes the stored counter is a whole number that Firebase returns
                    // as Long.
                    numberOfShares += (Long) dataSnapshot.getValue();
                }
                // The marker is written whether or not this user shared before, so repeated shares
                // by one user keep raising the count.
                singleChapSharesReference.child(mFirebaseUser.getUid()).setValue(true);
                singleMetadataReference.child(ChapMetadata.NUMBER_OF_SHARES_KEY).setValue(numberOfShares);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void processPreview(final String chapId) {
        final DatabaseReference singleChapViewsReference = mChapsViewsDatabase.child(chapId);
        final DatabaseReference singleMetadataReference = mChapsMetadataDatabase.child(chapId);

        singleChapViewsReference.child(mFirebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean userViewExist = dataSnapshot.exists();
                // Only a user's first preview counts; once the marker exists, later previews do
                // nothing.
                if (!userViewExist) {
                    singleMetadataReference.child(ChapMetadata.NUMBER_OF_CLICKS_KEY).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            long numberOfClicks = 1;
                            if (dataSnapshot.exists()) {
                                numberOfClicks += (Long) dataSnapshot.getValue();
                            }
                            singleMetadataReference.child(ChapMetadata.NUMBER_OF_CLICKS_KEY).setValue(numberOfClicks);
                            // The marker is written after the counter, in the same callback, so it
                            // is set only once the counter read succeeded.
                            singleChapViewsReference.child(mFirebaseUser.getUid()).setValue(true);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void processLikeClick(String chapId) {
        final DatabaseReference singleChapLikesReference = mChapsLikesDatabase.child(chapId);
        final DatabaseReference singleMetadataReference = mChapsMetadataDatabase.child(chapId);
        singleChapLikesReference.child(mFirebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user's existing like marker decides the direction: present means this click
                // removes the like.
                final boolean likeExist = dataSnapshot.exists();
                singleMetadataReference.child(ChapMetadata.NUMBER_OF_LIKES_KEY).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        long numberOfLikes = 0;
                        if (dataSnapshot.exists()) {
                            numberOfLikes = (Long) dataSnapshot.getValue();
                        }
                        if (likeExist) {
                            // Decrements with a floor of zero: 3 becomes 2, and 0 stays 0 instead
                            // of becoming -1.
                            numberOfLikes = Math.max(0, --numberOfLikes);
                            singleChapLikesReference.child(mFirebaseUser.getUid()).removeValue();
                        } else {
                            // A missing counter starts at 0, so the first like stores 1.
                            numberOfLikes++;
                            singleChapLikesReference.child(mFirebaseUser.getUid()).setValue(true);
                        }
                        singleMetadataReference.child(ChapMetadata.NUMBER_OF_LIKES_KEY).setValue(numberOfLikes);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}

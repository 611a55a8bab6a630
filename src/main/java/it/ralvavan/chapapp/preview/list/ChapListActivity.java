/*
 * Shows chaps in a vertical RecyclerView and opens a video preview dialog when a chap's video is
 * clicked. onCreate builds the toolbar, list and ChapsAdapter for the signed-in user's uid, then
 * starts the adapter. onDestroy stops it again, so start and stop match the activity's lifetime.
 */
package it.ralvavan.chapapp.preview.list;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.disposables.CompositeDisposable;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.preview.ChapsAdapter;
import it.ralvavan.chapapp.preview.FragmentVideoPreview;

public class ChapListActivity extends AppCompatActivity {

    private RecyclerView.LayoutManager mLinearLayoutManager;
    private ChapsAdapter mChapsAdapter;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private CompositeDisposable mDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_chap_list);
        mDisposable = new CompositeDisposable();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line before. The up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView = findViewById(R.id.chap_list);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // getCurrentUser returns null when nobody is signed in, and getUid would then throw, so
        // this screen requires a signed-in user.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mChapsAdapter = new ChapsAdapter(firebaseUser.getUid());
        // Each click builds a new FragmentVideoPreview from the clicked chap's video URL and shows
        // it under the tag "dialog".
        mChapsAdapter.setVideoClickListener(chap -> {
            FragmentVideoPreview fragmentDialog = FragmentVideoPreview.newInstance(chap.getVideoURL());
            fragmentDialog.show(getSupportFragmentManager(), "dialog");
        });
        mRecyclerView.setAdapter(mChapsAdapter);
        mChapsAdapter.start();
    }

    @Override
    protected void onDestroy() {
        mDisposable.dispose();
        // Stopping the adapter pairs with the start call in onCreate and runs before
        // super.onDestroy.
        mChapsAdapter.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, not only home, so the selection is always reported as
        // consumed.
        return true;
    }
}

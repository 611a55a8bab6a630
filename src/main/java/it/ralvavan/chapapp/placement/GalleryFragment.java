/*
 * Shows a four-column grid of gallery photos from GalleryAdapter and mirrors the current selection
 * into a center-cropped preview image. The views and the adapter are built in onActivityCreated,
 * and getSelectedPhoto only reads the adapter's selection, so it works only after that step.
 */
package it.ralvavan.chapapp.placement;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import it.ralvavan.chapapp.R;

public class GalleryFragment extends Fragment {

    private RecyclerView mRecyclerView;

    private GalleryAdapter mGalleryAdapter;

    private ImageView mPreviewImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mPreviewImage = getView().findViewById(R.id.image_preview);
        // The callback ignores its photoUri argument and reads the selection back from the
        // adapter, loading the preview only when there is one.
        mGalleryAdapter = new GalleryAdapter(getActivity(), photoUri -> {
            Uri uri = mGalleryAdapter.getSelectedPhoto();
            if(uri != null) {
                Glide.with(getActivity()).load(uri).centerCrop().into(mPreviewImage);
            }
        });
        mRecyclerView.setAdapter(mGalleryAdapter);
        mRecyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),4));
        // Shows whatever the adapter already holds as selected once the grid is attached.
        Glide.with(getActivity()).load(mGalleryAdapter.getSelectedPhoto()).centerCrop().into(mPreviewImage);
    }

    /**
     * Throws a NullPointerException if called before onActivityCreated has created the adapter.
     */
    public Uri getSelectedPhoto(){
        return mGalleryAdapter.getSelectedPhoto();
    }
}

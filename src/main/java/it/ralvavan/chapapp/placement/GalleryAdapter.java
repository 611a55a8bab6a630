/*
 * Lists the device's images from MediaStore in a RecyclerView as micro thumbnails, with one item
 * marked by a selection overlay. The constructor opens a single cursor over the image id and file
 * path columns, ordered by DATE_ADDED. Binding moves that shared cursor to the row being shown. A
 * tap moves the selection, redraws the old and new rows and passes the selected file URI to the
 * listener.
 */
package it.ralvavan.chapapp.placement;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.ralvavan.chapapp.R;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    private Context mContext;
    private Cursor mImageCursor;
    private int mImageColumnIndex;
    private int mDataColumnIndex;
    private OnImageSelectedListener mOnImageSelectedListener;
    /**
     * Cursor position of the selected image; 0 means the first row is selected before any tap.
     */
    private int mSelectedIndex = 0;

    public interface OnImageSelectedListener {

        void onImageSelected(Uri uri);
    }


    Uri getSelectedPhoto() {
        try {
            mImageCursor.moveToPosition(mSelectedIndex);

            return Uri.parse("file://" + mImageCursor.getString(mDataColumnIndex));
        } catch (Exception e) {
            return null;
        }
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView galleryImage, overlay;

        GalleryViewHolder(View itemView) {
            super(itemView);
            galleryImage = itemView.findViewById(R.id.gallery_image);
            overlay = itemView.findViewById(R.id.selected_overlay);
        }
    }

    GalleryAdapter(Context context, OnImageSelectedListener onImageSelectedListener) {
        this.mContext = context;
        this.mOnImageSelectedListener = onImageSelectedListener;
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

        // No ASC or DESC is given, so the SQL default of ascending applies and the oldest images
        // come first.
        final String orderBy = MediaStore.Images.Media.DATE_ADDED;

        mImageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                          projection,
                                                          null,
                                                          null, orderBy);


        // When the query returns null, both column indices stay 0.
        if (mImageCursor != null) {
            mImageColumnIndex = mImageCursor.getColumnIndex(MediaStore.Images.Media._ID);
            mDataColumnIndex = mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA);

        }
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gallery, parent, false);
        return new GalleryViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, final int position) {

        mImageCursor.moveToPosition(position);

        int id = mImageCursor.getInt(mImageColumnIndex);
        // The thumbnail is loaded synchronously by image id on the thread that binds the row.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                                                                  id,
                                                                  MediaStore.Images.Thumbnails.MICRO_KIND, null);

        holder.galleryImage.setImageBitmap(bitmap);

        if (position == mSelectedIndex)
            holder.overlay.setVisibility(View.VISIBLE);
        else
            holder.overlay.setVisibility(View.GONE);

        holder.galleryImage.setOnClickListener(v ->

        {
            // Tapping the item that is already selected does nothing and does not call the
            // listener again.
            if (position != mSelectedIndex) {

                int oldSelectedIndex = mSelectedIndex;
                mSelectedIndex = position;
                // Both rows are rebound, so the overlay disappears from the old item and appears
                // on the new one.
                notifyItemChanged(oldSelectedIndex);
                notifyItemChanged(mSelectedIndex);

                if (mOnImageSelectedListener != null)
                    mOnImageSelectedListener.onImageSelected(getSelectedPhoto());


            }

        });

    }

    @Override
    public int getItemCount() {
        return mImageCursor.getCount();
    }
}

/*
 * Shows four toggles for which kinds of chaps to display and writes each change straight to the
 * current user's node under /user-settings/. refreshFilters reads that node once, uses a default
 * ChapUserSettings when it is absent, and builds one FilterRowModel per toggle holding its type,
 * checked state and child key. FilterAdapter draws each row by type and, when a toggle changes,
 * writes the boolean under that key and updates the model. Destroying the activity posts
 * RefreshChapsEvent so subscribers can reload with the new settings.
 */
package it.ralvavan.chapapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.ralvavan.chapapp.eventBus.RefreshChapsEvent;
import it.ralvavan.chapapp.firebase.model.ChapUserSettings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FilterActivity extends AppCompatActivity {


    private RecyclerView mFilterList;
    /**
     * Points at /user-settings/<uid> for the signed-in user; each checkbox writes one child of
     * this node.
     */
    private DatabaseReference mSettingsDatabaseReference;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        mSettingsDatabaseReference = FirebaseDatabase.getInstance()
                .getReference("/user-settings/")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        setSupportActionBar(findViewById(R.id.toolbar));
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mFilterList = findViewById(R.id.filter_list);
        mFilterList.setLayoutManager(new LinearLayoutManager(this));
        mFilterList.setHasFixedSize(true);

        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.peiple_list_devider));
        mFilterList.addItemDecoration(decoration);

        refreshFilters();
    }

    @Override
    protected void onDestroy() {
        // Posted on every destroy, before super.onDestroy, whether or not any toggle changed.
        EventBus.getDefault().post(new RefreshChapsEvent());
        super.onDestroy();
    }

    void refreshFilters() {
        // A one-time read rather than a live listener, so the checkbox writes below never rebuild
        // the list.
        mSettingsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<FilterRowModel> models = new ArrayList<>();
                ChapUserSettings settings;
                // A missing node falls back to the no-argument ChapUserSettings, so the list
                // always has four rows.
                if(dataSnapshot.exists()){
                    settings = dataSnapshot.getValue(ChapUserSettings.class);
                }else{
                    settings = new ChapUserSettings();
                }

                // Rows appear in the order added: image, video, personal, company. The key passed
                // with each row is the child that its checkbox writes.
                models.add(new FilterRowModel(FilterRowModel.TYPE_IMAGE, settings.getShowImageChaps(), ChapUserSettings.SHOW_IMAGES_KEY));
                models.add(new FilterRowModel(FilterRowModel.TYPE_VIDEO, settings.getShowVideoChaps(), ChapUserSettings.SHOW_VIDEOS_KEY));
                models.add(new FilterRowModel(FilterRowModel.TYPE_PERSONAL, settings.getShowPersonalChaps(), ChapUserSettings.SHOW_PERSONAL_KEY));
                models.add(new FilterRowModel(FilterRowModel.TYPE_COMPANY, settings.getShowCompanyChaps(), ChapUserSettings.SHOW_COMPANIES_KEY));


                mFilterList.setAdapter(new FilterAdapter(models));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }

    class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilerViewHolder> {

        List<FilterRowModel> mFilterModels;

        FilterAdapter(List<FilterRowModel> models) {
            mFilterModels = models;
        }

        @Override
        public FilerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_filter, parent, false);

            return new FilerViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(FilerViewHolder holder, int position) {

            FilterRowModel model = mFilterModels.get(position);

            switch (model.getFilterType()) {
                case FilterRowModel.TYPE_COMPANY:
                    holder.text.setText(getString(R.string.filter_show_company));
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_company));
                    break;
                case FilterRowModel.TYPE_IMAGE:
                    holder.text.setText(getString(R.string.filter_show_image));
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_image));
                    break;
                case FilterRowModel.TYPE_PERSONAL:
                    holder.text.setText(getString(R.string.filter_show_personal));
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_personal));
                    break;
                case FilterRowModel.TYPE_VIDEO:
                    holder.text.setText(getString(R.string.filter_show_video));
                    holder.image.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_video));
                    break;
                default:
                    break;
            }

            // The old listener is removed before setChecked because holders are recycled;
            // otherwise setting this row's state would fire the previous row's listener and write
            // that row's key.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(model.isChecked());
            // The write to Firebase is not awaited. The model is updated so that rebinding after
            // scrolling shows the new state.
            holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                mSettingsDatabaseReference
                        .child(model.getPath()).setValue(isChecked);
                model.setIsChecked(isChecked);
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return mFilterModels == null ? 0 : mFilterModels.size();
        }

        class FilerViewHolder extends RecyclerView.ViewHolder {

            AppCompatCheckBox checkBox;
            ImageView image;
            TextView text;

            FilerViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.filter_checkbox);
                image = itemView.findViewById(R.id.filter_icon);
                text = itemView.findViewById(R.id.filter_name);

            }

        }
    }


    /**
     * Holds one toggle's state. The type constants choose the label and icon in onBindViewHolder,
     * and the path is the settings child key the toggle writes.
     */
    class FilterRowModel {

        private String mPath;
        static final int TYPE_COMPANY = 2;
        static final int TYPE_IMAGE = 0;
        static final int TYPE_PERSONAL = 3;
        static final int TYPE_VIDEO = 1;
        private int mFilterType;
        private boolean mIsChecked;

        FilterRowModel(int filterType, boolean isChecked, String path) {
            setFilterType(filterType);
            setIsChecked(isChecked);
            mPath = path;
        }

        String getPath() {
            return mPath;
        }

        int getFilterType() {
            return mFilterType;
        }

        void setFilterType(int filterType) {
            this.mFilterType = filterType;
        }

        boolean isChecked() {
            return mIsChecked;
        }

        void setIsChecked(boolean isChecked) {
            this.mIsChecked = isChecked;
        }

    }
}

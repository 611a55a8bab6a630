/*
 * Lists the user's Facebook friends who also have an app account, lets the user tick some of them,
 * and hands a placement request to PlaceChapService through the default EventBus. refresh asks the
 * Graph API for friends, maps each friend id through /facebook-user/ to a key under /users/, and
 * appends one row per match to PeopleAdapter. Row 0 of the adapter is always a select-all header,
 * so selection reads start at index 1. completeChap combines the intent extras, the selected user
 * keys and ResourceHolder's image and file into one PlaceChapTask, then returns to MainActivity.
 */
package it.ralvavan.chapapp.placement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import it.ralvavan.chapapp.MainActivity;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.facebook.FacebookFriendModel;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.utils.CircleTransform;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.greenrobot.eventbus.EventBus;

public class InvitePeopleActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by completeChap; a missing title or description arrives as null.
     */
    public static final String    CHAP_TYPE_KEY = "CHAP_TYPE_KEY";
    public static final String    CHAP_TITLE_KEY = "CHAP_TITLE_KEY";
    public static final String    CHAP_DESCRIPTION_KEY = "CHAP_DESCRIPTION_KEY";

    /**
     * Default type when the starting intent carries no type extra; it has the same value as
     * PlaceChapService.TYPE_TEXT.
     */
    public static final int       TYPE_TEXT = 22;

    private Toolbar               mToolbar;
    private RecyclerView          mRecycleView;
    private LinearLayoutManager   mLayoutManager;
    private PeopleAdapter         mPeopleAdapter;
    /**
     * Its children are keyed by Facebook id and hold the key of the matching node under
     * mUsersReference.
     */
    private DatabaseReference     mFacebookUsersReference;
    private DatabaseReference     mUsersReference;
    private FancyButton           mCompleteChapButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_people);
        mRecycleView = findViewById(R.id.people_list);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mFacebookUsersReference = FirebaseDatabase.getInstance().getReference("/facebook-user/");
        mUsersReference         = FirebaseDatabase.getInstance().getReference("/users/");
        mCompleteChapButton     = findViewById(R.id.button_complete_chap);

        mLayoutManager = new LinearLayoutManager(this);
        mRecycleView.setLayoutManager(mLayoutManager);
        mPeopleAdapter = new PeopleAdapter();
        mRecycleView.setAdapter(mPeopleAdapter);
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getResources().getDrawable(R.drawable.peiple_list_devider));
        mRecycleView.addItemDecoration(itemDecor);
        // Fills the list asynchronously; rows appear as each friend's lookup finishes.
        refresh();
        mCompleteChapButton.setOnClickListener(v -> { completeChap(); });
    }

    /**
     * The task reaches PlaceChapService only if that service has been created, since it registers
     * on the bus in its onCreate; the upload itself continues asynchronously after the post
     * returns.
     */
    void completeChap(){
        Intent extras                = getIntent();
        int    type                  = extras.getIntExtra(CHAP_TYPE_KEY,TYPE_TEXT);
        String title                 = extras.getStringExtra(CHAP_TITLE_KEY);
        String description           = extras.getStringExtra(CHAP_DESCRIPTION_KEY);
        // Never null, so PlaceChapService marks the chap private even when no one is ticked.
        List<String> selectedUsers   = mPeopleAdapter.getSelectedPeople();
        PlaceChapService.PlaceChapTask uploadChapTask = new PlaceChapService.PlaceChapTask(type,title,description, ResourceHolder.getImage(),ResourceHolder.getFile(),selectedUsers);
        EventBus.getDefault().post(uploadChapTask);
        Intent mainActivityIntent = new Intent(this,MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it, this one included, are finished.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
    }

    void refresh(){
        // Resets to the header row alone so a second refresh does not duplicate friends.
        mPeopleAdapter.clear();
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                (jsonArrayObject, response) -> {
                    // On a Graph error nothing is added and the list keeps only its header.
                    if(response.getError() == null){
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<FacebookFriendModel>>() {}.getType();
                        // Gson turns the friends JSON array into a typed list; the TypeToken keeps
                        // the element type that erasure would lose.
                        List<FacebookFriendModel> facebookFriendModels = gson.fromJson(jsonArrayObject.toString(), type);
                        for(FacebookFriendModel model : facebookFriendModels){
                            // Each friend runs its own two-step lookup: friends without a
                            // /facebook-user/ entry, or whose mapped /users/ node is missing, are
                            // filtered out, and failures are only printed. Rows are added in
                            // completion order, not in Graph order.
                            RxFirebaseDatabase.observeSingleValueEvent(mFacebookUsersReference.child(model.getId()))
                                    .filter(dataSnapshot -> dataSnapshot.exists())
                                    .flatMap(dataSnapshot -> RxFirebaseDatabase.observeSingleValueEvent(mUsersReference.child(dataSnapshot.getValue().toString())))
                                    .filter(dataSnapshot -> dataSnapshot.exists())
                                    .subscribe(dataSnapshot -> mPeopleAdapter.addModel(new PeopleCellModel(dataSnapshot.getValue(ChapUser.class),dataSnapshot.getKey())), Throwable::printStackTrace);
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * One list row: either the header, with no user and no id, or a user with the /users/ key it
     * came from.
     */
    static class PeopleCellModel{

        private ChapUser user;

        private boolean isSelected;

        private boolean mIsHeader;

        private String mUserId;

        public String getUserId() {
            return mUserId;
        }

        public PeopleCellModel(ChapUser user, String userId) {
            this.user    = user;
            this.mUserId = userId;
        }

        public PeopleCellModel(boolean isHeader) {
            mIsHeader = isHeader;
        }

        public void setIsHeader(boolean isHeader) {
            mIsHeader = isHeader;
        }

        public boolean isHeader() {
            return mIsHeader;
        }

        public ChapUser getUser() {
            return user;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Keeps the rule that mCellModels holds the header at index 0; the constructor and clear both
     * restore it.
     */
    class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PeopleViewHolder>{

        private List<PeopleCellModel> mCellModels = new ArrayList<>();

        public PeopleAdapter() {
            mCellModels.add(new PeopleCellModel(true));
        }

        public void addModel(PeopleCellModel peopleCellModel){
            mCellModels.add(peopleCellModel);
            notifyDataSetChanged();
        }

        public void clear(){
            mCellModels.clear();
            mCellModels.add(new PeopleCellModel(true));
            notifyDataSetChanged();
        }

        /**
         * Collects the /users/ keys of ticked rows, skipping the header; returns an empty list
         * when none are ticked.
         */
        public List<String> getSelectedPeople(){
            List<String> selectedUsers = new ArrayList<>();
            // index 0 is the header row
            for(int i = 1; i < mCellModels.size(); i++){
                PeopleCellModel peopleCellModel = mCellModels.get(i);
                if(peopleCellModel.isSelected()){
                    selectedUsers.add(peopleCellModel.getUserId());
                }
            }
            return selectedUsers;
        }

        @Override
        public PeopleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = null;
            if(viewType == 0){
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_invite_people_list_header, parent, false);
            } else {
                rowView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_invite_people_list, parent, false);
            }
            return new PeopleViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(PeopleViewHolder holder, int position) {
            PeopleCellModel model = mCellModels.get(position);
            if(model != null){
                // The listener is removed before setChecked because a recycled holder still
                // carries the listener of the row it showed before, which would otherwise fire and
                // change that old model.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(model.isSelected());
                holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    model.setSelected(isChecked);
                    // Ticking the header ticks every user row; unticking it leaves the rows as
                    // they are.
                    if(position == 0){
                        if(isChecked){
                            for(int i = 1; i < mCellModels.size(); i++){
                                PeopleCellModel peopleCellModel = mCellModels.get(i);
                                peopleCellModel.setSelected(true);
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Unticking any user row also unticks the header, and only row 0 is
                        // rebound.
                        if(!isChecked){
                            PeopleCellModel headerModel = mCellModels.get(0);
                            headerModel.setSelected(false);
                            notifyItemChanged(0);
                        }
                    }
                });
                // The header has no user, so only rows after it load an avatar and a name; the
                // header layout still needs the checkbox view.
                if(position > 0){
                    Glide.with(getBaseContext()).load(model.getUser().getPhotoURL()).centerCrop().transform(new CircleTransform(InvitePeopleActivity.this.getBaseContext())).into(holder.avatar);
                    holder.username.setText(model.getUser().getUsername());
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 selects the header layout in onCreateViewHolder, and 1 selects the user
            // row layout.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return mCellModels == null ? 0 : mCellModels.size();
        }

        public class PeopleViewHolder extends RecyclerView.ViewHolder {

            /**
             * Found by id in either row layout; onBindViewHolder touches avatar and username only
             * for user rows.
             */
            AppCompatCheckBox checkBox;
            ImageView         avatar;
            TextView          username;

            public PeopleViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkbox);
                avatar = itemView.findViewById(R.id.user_avatar);
                username = itemView.findViewById(R.id.user_name);
            }
        }
    }
}

/*
 * Shows one user's profile from Firebase Realtime Database, read from /users/<uid>. When that uid
 * is the signed-in user, it also offers an edit panel whose spinners, text fields and push-setting
 * checkboxes write each change straight back to /users/<uid> and /user-settings/<uid>.
 * onActivityCreated binds views, wires the view/edit toggle and the logout and invite buttons,
 * builds the spinner lists only for the current user, and then calls setUserInfo. setUserInfo
 * reads the profile once and fills the labels. For the current user it also fills the inputs,
 * starts a one-time settings read and attaches the save listeners through setupListeners.
 */
package it.ralvavan.chapapp.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.ralvavan.chapapp.ActivityGenerateCode;
import it.ralvavan.chapapp.LoginActivity;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.firebase.model.ChapUserSettings;

import java.util.ArrayList;
import java.util.List;

public class EditProfileFragment extends Fragment
{
    /**
     * Argument key under which newInstance stores the uid and onActivityCreated reads it back, so
     * both sides must use this same constant.
     */
    public static final String USER_UID_KEY = "USER_UID_KEY";

	/**
	 * Point at /users/<uid> and /user-settings/<uid>; set in onActivityCreated and used by every
	 * read and write below.
	 */
	private DatabaseReference mUserDatabaseReference, mUserSettingsDatabaseReference;
    /**
     * True only when the shown uid equals the signed-in user's uid; it gates the edit controls,
     * the spinner lists and every database write.
     */
    private boolean mIsCurrentUser;

    private View mEditProfileView, mViewProfileView;
    private ImageButton mEditProfileData;
    private ImageButton mDoneEditProfileData;
    private View mPushSettingsLayout;

    private TextView mUsername;
    private TextView mEmail;
    private TextView mGender;
    private TextView mAge;

    /**
     * Bound only on the current-user branch of onActivityCreated, so they stay null when viewing
     * someone else and are touched only on current-user paths.
     */
    private AppCompatCheckBox mVideosCheckbox;
    private AppCompatCheckBox mImagesCheckbox;
    private AppCompatCheckBox mPublicCheckbox;
    private AppCompatCheckBox mPrivateCheckbox;

    private View mButtonLogout, mButtonInvite;
	
	private EditText mUsernameInput;
	private EditText mEmailInput;
	private MaterialSpinner mGenderSpinner, mAgeSpinner;
    
	/**
	 * Backing lists of the two spinner adapters; setUserInfo and the selection listeners translate
	 * between stored values and spinner positions through these lists.
	 */
	private List<String> mGenders, mAges;
    
    /**
     * The uid travels in the argument bundle rather than a field, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static EditProfileFragment newInstance(String userUid)
    {
        Bundle args = new Bundle();
        args.putString(USER_UID_KEY, userUid);

        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_user_info, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Requires arguments holding a uid, as set by newInstance; the same uid keys both database
        // paths.
        mUserDatabaseReference = FirebaseDatabase.getInstance().getReference("/users/").child(getArguments().getString(USER_UID_KEY));
        mUserSettingsDatabaseReference = FirebaseDatabase.getInstance().getReference("/user-settings/").child(getArguments().getString(USER_UID_KEY));
        // Assumes someone is signed in, since getCurrentUser returns null when nobody is.
        mIsCurrentUser = getArguments().getString(USER_UID_KEY).equals(FirebaseAuth.getInstance().getCurrentUser().getUid());

        mAge = getView().findViewById(R.id.info_age);
        mGender = getView().findViewById(R.id.info_gender);
        mEmailInput = getView().findViewById(R.id.input_email);
        mEmail = getView().findViewById(R.id.info_email);
        mUsername = getView().findViewById(R.id.info_username);
        mUsernameInput = getView().findViewById(R.id.input_username);
        mGenderSpinner = getView().findViewById(R.id.input_gender);
        mAgeSpinner = getView().findViewById(R.id.input_age);
        mEditProfileView = getView().findViewById(R.id.edit_profile_view);
        mViewProfileView = getView().findViewById(R.id.view_profile_view);
        mEditProfileData = getView().findViewById(R.id.button_edit);
        mDoneEditProfileData = getView().findViewById(R.id.button_close);
        mPushSettingsLayout = getView().findViewById(R.id.push_settings_container);
        mButtonLogout = getView().findViewById(R.id.button_logout);
        mButtonInvite = getView().findViewById(R.id.button_invite);

        // The edit panel becomes visible before its 300 ms fade-in so the animation can be seen;
        // the view panel is set to GONE only when its fade-out ends.
        mEditProfileData.setOnClickListener(view ->
        {
            mEditProfileView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInRight).duration(300).playOn(mEditProfileView);
            YoYo.with(Techniques.FadeOutLeft).duration(300).onEnd(animator -> mViewProfileView.setVisibility(View.GONE)).playOn(mViewProfileView);
        });
        mDoneEditProfileData.setOnClickListener(view ->
        {
            mViewProfileView.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.FadeInLeft).duration(300).playOn(mViewProfileView);
            // Once the edit panel has faded out, setUserInfo runs again, so the labels pick up the
            // values the listeners just saved.
            YoYo.with(Techniques.FadeOutRight).duration(300).onEnd(animator ->
            {
                mEditProfileView.setVisibility(View.GONE);
                setUserInfo();
            }).playOn(mEditProfileView);
        });
        mButtonLogout.setOnClickListener(view ->
        {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.dialog_logout_title)
                    .content(R.string.dialog_logout_content)
                    .positiveText(R.string.dialog_logout_confirm)
                    .negativeText(R.string.dialog_logout_cancel)
                    .onPositive((dialog, which) ->
                    {
                        // Signs out before leaving; finishAffinity closes this task's stack of
                        // activities, so Back cannot return to the profile after LoginActivity
                        // starts.
                        FirebaseAuth.getInstance().signOut();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);

                        getActivity().finishAffinity();
                        getActivity().startActivity(intent);
                    })
                    .show();

        });
        mButtonInvite.setOnClickListener(view -> getActivity().startActivity(new Intent(getActivity(), ActivityGenerateCode.class)));
        

        // For another user's profile the edit button is hidden, so the edit panel cannot be
        // opened, and the checkboxes and spinner lists are never set up.
        if (!mIsCurrentUser)
        {
            mPushSettingsLayout.setVisibility(View.GONE);
            mEditProfileData.setVisibility(View.GONE);
        }
        else
        {
            mVideosCheckbox = getView().findViewById(R.id.checkbox_push_videos);
            mImagesCheckbox = getView().findViewById(R.id.checkbox_push_images);
            mPublicCheckbox = getView().findViewById(R.id.checkbox_push_public);
            mPrivateCheckbox = getView().findViewById(R.id.checkbox_push_private);
            // The spinner lists are built before setUserInfo runs, because its callback looks up
            // positions in mGenders and mAges.
            setGenderSpinner();
            setAgeSpinner();
        }

        setUserInfo();
    }
    
	private void setGenderSpinner()
    {
		// List order fixes the positions; a stored gender is preselected only if it equals one of
		// these strings exactly.
		mGenders = new ArrayList<>();
		mGenders.add("Male");
		mGenders.add("Female");
        mGenders.add("Other");
		
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mGenders);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mGenderSpinner.setAdapter(genderAdapter);
	}
    
	private void setAgeSpinner()
    {
		mAges = new ArrayList<>();
		
		// Ages 12 to 110 inclusive give 99 entries, so "12" sits at index 0 and "30" at index 18.
		for (int i = 12; i <= 110; i++)
		{
			mAges.add(String.valueOf(i));
		}
		
		ArrayAdapter<String> ageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mAges);
			
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAgeSpinner.setAdapter(ageAdapter);
	}

    /**
     * Reads once with a single-value listener rather than watching for changes; it runs at startup
     * and again each time the edit panel closes.
     */
    void setUserInfo()
    {
        // Get current user info
        mUserDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get the value
                ChapUser user = dataSnapshot.getValue(ChapUser.class);

                // The database answers asynchronously. Once the fragment is detached or removed,
                // skip the update instead of writing to its views or calling getString.
                if (!isAdded()) return;

                // Each label shows a localized prefix, a space and the value, for example the age
                // prefix followed by " 30".
                mUsername.setText(user.getUsername());
                mEmail.setText(user.getEmail());
                mAge.setText(getString(R.string.profile_edit_age) + " " + user.getAge());
                mGender.setText(getString(R.string.profile_edit_gender) + " " + user.getGender());

                if (mIsCurrentUser)
                {
                    mUsernameInput.setText(user.getUsername());
                    mEmailInput.setText(user.getEmail());
                    // The selection is the list index plus one: "Female" is index 1 and gives
                    // selection 2, and age 30 (index 18) gives 19. A value missing from the list
                    // makes indexOf return -1, which gives selection 0.
                    mGenderSpinner.setSelection(mGenders.indexOf(user.getGender()) + 1);
                    mAgeSpinner.setSelection(mAges.indexOf(String.valueOf(user.getAge())) + 1);

                    // Get current user settings
                    mUserSettingsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // With no settings node for this user, all four checkboxes fall back
                            // to checked.
                            if (dataSnapshot.exists())
                            {
                                // Get the settings values
                                ChapUserSettings userSettings = dataSnapshot.getValue(ChapUserSettings.class);

                                // Set the values in the UI (checkboxes)
                                mVideosCheckbox.setChecked(userSettings.getPushVideos());
                                mImagesCheckbox.setChecked(userSettings.getPushImages());
                                mPublicCheckbox.setChecked(userSettings.getPushPublic());
                                mPrivateCheckbox.setChecked(userSettings.getPushPrivate());
                            }
                            else
                            {
                                // Default values
                                mVideosCheckbox.setChecked(true);
                                mImagesCheckbox.setChecked(true);
                                mPublicCheckbox.setChecked(true);
                                mPrivateCheckbox.setChecked(true);
                            }
                        }

                        // A failed settings read leaves the checkboxes as they were.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Reached only for the current user and only after the profile read succeeds.
                    // Each Android setter keeps a single listener, so repeated calls from
                    // setUserInfo replace the previous listeners rather than adding more.
                    setupListeners(); // Save changes made to push settings and profile fields
                }
            }

            // A failed profile read leaves the views unchanged and attaches no save listeners.
            @Override
            public void onCancelled(DatabaseError databaseError)
            {

            }
        });
    }
	
	/**
	 * Every change is written immediately to the database; there is no separate save step.
	 */
	void setupListeners()
    {
		setCheckedListenerForPath(mVideosCheckbox, ChapUserSettings.PUSH_VIDEOS_KEY);
		setCheckedListenerForPath(mImagesCheckbox, ChapUserSettings.PUSH_IMAGES_KEY);
		setCheckedListenerForPath(mPublicCheckbox, ChapUserSettings.PUSH_PUBLIC_KEY);
		setCheckedListenerForPath(mPrivateCheckbox, ChapUserSettings.PUSH_PRIVATE_KEY);

		mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
                    if (position>=0)
                    {
						// The spinner position is used directly as an index into mGenders, and the
						// chosen string is written as the gender field.
						String gender = mGenders.get(position);
                        mUserDatabaseReference.child(ChapUser.GENDER_KEY).setValue(gender);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		
		mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
                    if (position>=0)
                    {
						// Age is stored as a number: the entry "30" is parsed and written as 30.
						int age = Integer.parseInt(mAges.get(position));
                        mUserDatabaseReference.child(ChapUser.AGE_KEY).setValue(age);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

        // An IME action of GO, DONE, SEARCH or NEXT, or a hardware Enter key-down, triggers the
        // save. An empty name only shows an error and writes nothing.
        mUsernameInput.setOnEditorActionListener((v, actionId, event) ->
        {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                handled = true;
            }

            if (event != null)
            {
                // Since && binds tighter than ||, this reads as handled || (ACTION_DOWN &&
                // KEYCODE_ENTER).
                if (handled || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    handled = true;
                }
            }

            if (handled)
            {
                // Ignore Shift+Enter
                if (event == null || !event.isShiftPressed())
                {
                    if (TextUtils.isEmpty(mUsernameInput.getText()))
                        mUsernameInput.setError(getString(R.string.error_name));
                    else
                        mUserDatabaseReference.child(ChapUser.USERNAME_KEY).setValue(mUsernameInput.getText().toString());
                }
            }
            // Returning false leaves the event unconsumed, so the keyboard's default handling,
            // such as moving focus on NEXT, still happens.
            return false;
        });

        // Same trigger rules as the username field, but the text must first pass isValidEmail.
        mEmailInput.setOnEditorActionListener((v, actionId, event) ->
        {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                handled = true;
            }

            if (event != null)
            {
                if (handled || event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    handled = true;
                }
            }

            if (handled)
            {
                // Ignore Shift+Enter
                if (event == null || !event.isShiftPressed())
                {
                    // An invalid address shows an error; a valid one is written only to the email
                    // field under /users/<uid>.
                    if (!isValidEmail(mEmailInput.getText().toString()))
                        mEmailInput.setError(getString(R.string.error_email));
                    else
                        mUserDatabaseReference.child(ChapUser.EMAIL_KEY).setValue(mEmailInput.getText().toString());
                }
            }
            // Unconsumed for the same reason as the username handler.
            return false;
        });
	}

    /**
     * Null or empty text fails straight away; otherwise the whole string must match Android's
     * EMAIL_ADDRESS pattern, since matches rejects partial hits.
     */
    private boolean isValidEmail(String email)
    {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


	/**
	 * Each toggle writes its new boolean to /user-settings/<uid>/<childName>, where childName is
	 * one of the four ChapUserSettings push keys.
	 */
	void setCheckedListenerForPath(final AppCompatCheckBox checkBox, final String childName)
	{
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> mUserSettingsDatabaseReference.child(childName).setValue(isChecked));
	}
}

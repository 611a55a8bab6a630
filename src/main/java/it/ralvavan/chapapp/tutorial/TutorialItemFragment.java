/*
 * Displays one tutorial page: a text, an optional title and an image. Title and text travel in the
 * arguments bundle and are read back when the activity is created. The bitmap sits in a plain
 * field that newInstance or the pager adapter sets before the view is filled.
 */
package it.ralvavan.chapapp.tutorial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.ralvavan.chapapp.R;

public class TutorialItemFragment extends Fragment {
    String tutorialText;
    String tutorialTitle;
    /**
     * Set from outside rather than from the arguments, so it stays null until newInstance or the
     * adapter assigns it.
     */
    Bitmap bitmap;
    TextView tutorialTextView;
    TextView tutorialTitleView;
    /**
     * Stays null until onActivityCreated runs; the adapter checks it to tell whether the view is
     * already shown.
     */
    ImageView tutorialImageView;
    public static final String TUTORIAL_TEXT_KEY = "TUTORIAL_TEXT_KEY";
    public static final String TUTORIAL_TITLE_KEY = "TUTORIAL_TITLE_KEY";
    public static final String TUTORIAL_BITMAP_KEY = "TUTORIAL_BITMAP_KEY";

    /**
     * Text values go into the arguments bundle so the page can be rebuilt from them when the
     * fragment is recreated; the bitmap stays out of it, as the arguments are saved with the
     * fragment's state.
     */
    public static TutorialItemFragment newInstance(String title, String tutorialText, Bitmap bitmap) {
        Bundle args = new Bundle();
        args.putString(TUTORIAL_TEXT_KEY, tutorialText);
        args.putString(TUTORIAL_TITLE_KEY, title);
        TutorialItemFragment fragment = new TutorialItemFragment();
        fragment.setArguments(args);
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Values are read from the arguments rather than from fields, so they survive the fragment
        // being recreated.
        this.tutorialText = getArguments().getString(TUTORIAL_TEXT_KEY);
        this.tutorialTitle = getArguments().getString(TUTORIAL_TITLE_KEY);
        tutorialTextView = getView().findViewById(R.id.tutorialText);
        tutorialTitleView = getView().findViewById(R.id.tutorialTitle);
        tutorialImageView = getView().findViewById(R.id.tutorialImage);
        tutorialTextView.setText(tutorialText);
        // A null or empty title hides the title view, as on the first four tutorial pages.
        if (TextUtils.isEmpty(tutorialTitle)) {
            tutorialTitleView.setVisibility(View.GONE);
        } else {
            tutorialTitleView.setVisibility(View.VISIBLE);
            tutorialTitleView.setText(tutorialTitle);
        }
        tutorialImageView.setImageBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_item, container, false);
    }
}

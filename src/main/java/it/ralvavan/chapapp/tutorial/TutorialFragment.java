/*
 * Shows a five-page tutorial in a pager with skip, previous, next and finish buttons, then records
 * in Realm that it was shown and removes itself. The page listener keeps currentPosition in step
 * with the pager and switches which buttons are visible for the first, last and middle pages. Next
 * and previous move relative to that position. Skip and finish both end in finish(), which marks
 * UserSettings and detaches the fragment; the finish button also calls addChap on the hosting
 * MainActivity first. The nested adapter builds each page from parallel arrays of titles, text
 * resources and bitmaps indexed by page position.
 */
package it.ralvavan.chapapp.tutorial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import io.realm.Realm;

import it.ralvavan.chapapp.MainActivity;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.realm.UserSettings;
import it.ralvavan.chapapp.utils.BitmapUtils;

public class TutorialFragment extends Fragment {
    View tutorialContainer;
    ViewPager viewPager;
    ImageButton nextButton;
    ImageButton prevButton;
    AppCompatButton skipButton;
    AppCompatButton finishButton;
    /**
     * Index of the selected page, updated only by onPageSelected; it starts at 0, the first page.
     */
    int currentPosition;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        skipButton = getView().findViewById(R.id.skipButton);
        viewPager = getView().findViewById(R.id.tutorialPager);
        nextButton = getView().findViewById(R.id.buttonNext);
        prevButton = getView().findViewById(R.id.buttonPrev);
        finishButton = getView().findViewById(R.id.finishButton);
        tutorialContainer = getView().findViewById(R.id.tutorialContainer);
        tutorialContainer.setBackground(new CurveBottomDrawable(Color.WHITE));
        viewPager.setAdapter(new TutorialAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Page 0 has nothing before it, so previous is hidden; page 4 is the last of the
                // adapter's five, so next and skip give way to finish.
                if (position == 0) {
                    skipButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                    finishButton.setVisibility(View.GONE);
                } else if (position == 4) {
                    nextButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.VISIBLE);
                    skipButton.setVisibility(View.GONE);
                    finishButton.setVisibility(View.VISIBLE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    finishButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Targets are relative to currentPosition, and ViewPager clamps them into its page range,
        // so next on the last page or previous on the first page stays put.
        nextButton.setOnClickListener(v -> viewPager.setCurrentItem(currentPosition + 1, true));
        prevButton.setOnClickListener(v -> viewPager.setCurrentItem(currentPosition - 1, true));
        skipButton.setOnClickListener(v -> finish());
        // Only the finish button on the last page calls addChap; skipping ends the tutorial
        // without it.
        finishButton.setOnClickListener(v -> {
            ((MainActivity)getActivity()).addChap();
            finish();
        });
    }

    /**
     * Marks the tutorial as shown and removes this fragment at once. commitNowAllowingStateLoss
     * runs the removal synchronously and still goes through if the activity's state was already
     * saved.
     */
    void finish() {
        // try-with-resources closes this Realm instance once the transaction returns.
        try(Realm r = Realm.getDefaultInstance()) {
            r.executeTransaction(realm -> {
                // Updates the first UserSettings row in place, so one must already exist; no new
                // row is created here.
                UserSettings settings = realm.where(UserSettings.class).findFirst();
                settings.setTutorialShown(true);
            });
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    class TutorialAdapter extends FragmentPagerAdapter {
        /**
         * Parallel arrays indexed by page position, each sized to the five pages getCount reports.
         * Only the last page has a title, and the page hides empty titles.
         */
        int[] tutorialTexts = new int[] {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4, R.string.tutorial_5 };
        String[] tutorialTitles = new String[]{"", "", "",
                "",
                TutorialFragment.this.getString(R.string.tutorial_title_5)};
        Bitmap[] bitmaps = null;
        public TutorialAdapter(FragmentManager fm) {
            super(fm);
            // Bitmaps are built once when the adapter is created and handed to pages by reference,
            // including pages restored after recreation.
            bitmaps = new Bitmap[] {BitmapFactory.decodeResource(getResources(), R.drawable.logo_splash),
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial2),
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial3),
                    BitmapUtils.generateBundleBitmap(TutorialFragment.this.getContext(), 5),
                    BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial5) };
        }

        @Override
        public Fragment getItem(int position) {
            // Text resources are resolved to strings here because the page keeps plain strings in
            // its arguments.
            return TutorialItemFragment.newInstance(tutorialTitles[position], getString(tutorialTexts[position]), bitmaps[position]);
        }

        /**
         * Pages that the fragment manager restored after a recreation come back without their
         * bitmap, and may already show their view, so each page gets it here, new or restored.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialItemFragment page = (TutorialItemFragment) super.instantiateItem(container, position);
            page.bitmap = bitmaps[position];
            if (page.tutorialImageView != null) {
                page.tutorialImageView.setImageBitmap(page.bitmap);
            }
            return page;
        }

        @Override
        public int getCount() {
            // Must match the length of the three arrays above, since getItem and instantiateItem
            // index them directly by position.
            return 5;
        }
    }
}

/*
 * Shows a swipeable pager of chap previews, one MediaChapPreviewFragment per chap id, with a
 * GWPageIndicator, and closes on a single tap. The ids travel through the arguments bundle. The
 * pager and indicator are looked up in the hosting activity's layout, not in this fragment's view.
 * onActivityCreated wires touch handling and the indicator, then each onResume installs a fresh
 * adapter carrying the info-click listener, so setChapInfoClickListener must be called before
 * resume for the pages to receive it.
 */
package it.ralvavan.chapapp.ar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.preview.MediaChapPreviewFragment;
import it.ralvavan.chapapp.utils.Size;

import java.util.ArrayList;
import java.util.List;

public class SwipableItemsFragment extends Fragment {

    View mRoot;
    static final String CHAP_IDS_KEY = "CHAP_IDS_KEY";
    List<String> mChaps;

    ViewPager mViewPager;
    GWPageIndicator mCircleIndicator;

    MediaChapPreviewFragment.OnChapInfoClickListener mChapInfoClickListener;

    public static SwipableItemsFragment newInstance(List<String> chaps) {


        Bundle args = new Bundle();
        // Bundles carry string lists only as ArrayList, hence the copy.
        args.putStringArrayList(CHAP_IDS_KEY, new ArrayList<>(chaps));

        SwipableItemsFragment fragment = new SwipableItemsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * FragmentStatePagerAdapter builds each page on demand through getItem and keeps only saved
     * state for pages out of range.
     */
    public class ChapsPagerAdapter extends FragmentStatePagerAdapter {

        private List<String> mChaps;
        private MediaChapPreviewFragment.OnChapInfoClickListener mChapInfoClickListener;

        public ChapsPagerAdapter(FragmentManager fragmentManager,
                                 List<String> chaps,
                                 MediaChapPreviewFragment.OnChapInfoClickListener chapInfoClickListener) {
            super(fragmentManager);
            mChapInfoClickListener = chapInfoClickListener;
            mChaps = chaps;
        }

        @Override
        public float getPageWidth(int position) {
            return(1f);
        }

        @Override
        public int getCount() {
            return mChaps == null ? 0 : mChaps.size();
        }

        @Override
        public Fragment getItem(int position) {

            MediaChapPreviewFragment fragment =
                    MediaChapPreviewFragment.newInstance(mChaps.get(position));

            // Every page gets the listener the adapter was built with.
            fragment.setOnChapInfoClickListener(mChapInfoClickListener);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swipable_items, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new TapGestureListener());
        mRoot = getView().findViewById(R.id.root_swipe_container);
        mChaps = getArguments().getStringArrayList(CHAP_IDS_KEY);

        mViewPager = getActivity().findViewById(R.id.itemsViewPager);
        mViewPager.setClipToPadding(false);
        mViewPager.setPageMargin(Size.getPx(getActivity(), 24));

        // Returning false leaves swipes to the pager; the detector only observes the event stream
        // to spot a confirmed single tap.
        mViewPager.setOnTouchListener((v, event) -> {
            tapGestureDetector.onTouchEvent(event);
            return false;
        });

        mCircleIndicator = getActivity().findViewById(R.id.indicator);
        mCircleIndicator.setViewPager(mViewPager);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setAdapter notifies the indicator already registered in onActivityCreated, which takes
        // the new page count. The following setViewPager re-registers it on the same pager without
        // duplicating listeners.
        mViewPager.setAdapter(
                new ChapsPagerAdapter(getChildFragmentManager(), mChaps, mChapInfoClickListener)
        );
        mCircleIndicator.setViewPager(mViewPager);
    }

    public void setChapInfoClickListener(MediaChapPreviewFragment.OnChapInfoClickListener chapInfoClickListener) {
        this.mChapInfoClickListener = chapInfoClickListener;
    }

    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap, one not followed by a second tap, pops the activity's back
            // stack, which dismisses this screen when it was added with a back-stack entry.
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }

    }
}

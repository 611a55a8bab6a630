/*
 * Runs a capture screen with three pager tabs (gallery, photo and video) around one camera view
 * whose shutter button behaves according to the current page. A short tap on the photo page plays
 * a sound and captures a JPEG, which is decoded off the main thread and shown in a preview
 * fragment. Holding the button for 1.5 s moves to the video page and records for at most 15 s,
 * with a progress bar and an elapsed-time label. Accepted media, or a gallery photo saved from the
 * menu, goes to ResourceHolder before CompleteChapActivity starts with the incoming extras plus
 * TYPE_PHOTO for images or TYPE_VIDEO for video.
 */
package it.ralvavan.chapapp.placement;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wonderkiln.camerakit.CameraKit;
import com.wonderkiln.camerakit.CameraListener;
import com.wonderkiln.camerakit.CameraView;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TakePhotoActivity extends AppCompatActivity {

    private ImageButton mTakePhoto;
    private TextView    mTimeLabel;

    private View mTimerContainer;


    /**
     * True only between startRecording and stopRecording; the finger lift and the end of the
     * progress animation both call stopRecording, and this flag makes the second call do nothing.
     */
    private boolean     mIsRecording;
    private CameraView  mCameraView;
    private View        mRootView;
    /**
     * Starts at the back camera and is flipped by the switch button, so it always matches what was
     * last passed to setFacing.
     */
    private int         mFacing;
    private ImageButton mSwitchCamera;

    private TabLayout   mTabLayout;
    private ViewPager   mViewPager;
    private Toolbar     mToolbar;

    private PagerAdapter mPagerAdapter;

    /**
     * Created here and returned by the adapter for page 0, or the page restored with the screen,
     * so the save menu item reads the photo selected on the page shown.
     */
    private GalleryFragment mGalleryFragment;

    /**
     * A new Timer is made for each press and cancelled on lift, so a short tap never reaches the
     * delayed switch to video.
     */
    private Timer           mVideoSceduleTimer;
    private ProgressBar     mCameraProgressBar;
    private CountDownTimer  mCountDown;
    private ObjectAnimator  mProgressAnimation;
    private Handler         mHandler;
    /**
     * Shutter sound, created once and replayed on every photo capture until onDestroy releases it.
     */
    private MediaPlayer     mMediaPlayer;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.acitivty_take_photo );

        mMediaPlayer    = MediaPlayer.create( this, R.raw.photo );
        mGalleryFragment = new GalleryFragment();

        mIsRecording    = false;
        mFacing         = CameraKit.Constants.FACING_BACK;

        mTakePhoto          = findViewById( R.id.button_take_photo );
        mTimeLabel          = findViewById( R.id.time_label );
        mCameraView         = findViewById( R.id.camera_view );
        mRootView           = findViewById( R.id.rootView );
        mTimerContainer     = findViewById( R.id.timer_container );
        mCameraProgressBar  = findViewById( R.id.camera_progress_bar );
        mSwitchCamera       = findViewById( R.id.button_switch_camera );

        mPagerAdapter   = new PhotoPagerAdapter( getSupportFragmentManager() );
        mTabLayout      = findViewById( R.id.tab_layout );
        mViewPager      = findViewById( R.id.viewpager );
        mToolbar        = findViewById( R.id.toolbar );

        setSupportActionBar( mToolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        mViewPager.setAdapter( mPagerAdapter );
        // Tabs are added in the same order as the adapter's positions 0 to 2, so a tab position
        // can be passed straight to setCurrentItem.
        mTabLayout.addTab( mTabLayout.newTab().setText( getString( R.string.tab_gallery ) ) );
        mTabLayout.addTab( mTabLayout.newTab().setText( getString( R.string.tab_photo ) ) );
        mTabLayout.addTab( mTabLayout.newTab().setText( getString( R.string.tab_video ) ) );
        mViewPager.setClickable( false );
        // On the photo and video pages every touch is also forwarded to mRootView; returning false
        // leaves the event unconsumed for the pager.
        mViewPager.setOnTouchListener(( view, motionEvent ) -> {
            if ( mViewPager.getCurrentItem() > 0 ) {
                mRootView.dispatchTouchEvent( motionEvent );
            }
            return false;
        });
        // Keeps the highlighted tab in step with swipes between pages.
        mViewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener( mTabLayout ));
        mViewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) { }

            @Override
            public void onPageSelected( int position ) {
                // Rebuilds the menu so onPrepareOptionsMenu can show the save item only on the
                // gallery page.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged( int state ) { }
        });
        mTabLayout.setOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected( TabLayout.Tab tab ) {
                mViewPager.setCurrentItem( tab.getPosition() );
                // Only the photo tab hides the timer; any other position, the gallery included,
                // shows it.
                if ( tab.getPosition() == 1 ) {
                    setVideo( false );
                } else {
                    setVideo( true );
                }
            }

            @Override
            public void onTabUnselected( TabLayout.Tab tab ) { }

            @Override
            public void onTabReselected( TabLayout.Tab tab ) { }
        });
        // Opens on the photo page, so a plain tap takes a picture.
        mViewPager.setCurrentItem( 1 );

        mSwitchCamera.setOnClickListener( view -> {
            if ( mFacing == CameraKit.Constants.FACING_BACK ) {
                mFacing = CameraKit.Constants.FACING_FRONT;
                mCameraView.setFacing( mFacing );
            } else {
                mFacing = CameraKit.Constants.FACING_BACK;
                mCameraView.setFacing( mFacing );
            }
        });

        mCameraView.setCameraListener( new CameraListener() {
            @Override
            public void onPictureTaken( byte[] jpeg ) {
                super.onPictureTaken ( jpeg );
                // The camera delivers raw JPEG bytes; processBitmap decodes them in the background
                // before previewing.
                processBitmap( jpeg );
            }

            @Override
            public void onVideoTaken( File video ) {
                super.onVideoTaken( video );
                // A video is previewed with a null bitmap, the reverse of the photo path.
                previewMediaResource( null, video );
            }
        });

        setupCameraButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After release the player cannot be started again, so this must stay in the last
        // lifecycle callback.
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.menu_save_image, menu );
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Save is offered only on page 0, where a gallery selection exists.
        menu.findItem( R.id.menu_item_save ).setVisible(
                mViewPager.getCurrentItem() == 0 );
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                this.onBackPressed();
                break;

            case R.id.menu_item_save:
                try {
                    // Decodes the selected gallery photo with a requested size of 800 by 600 on
                    // the main thread; if decoding throws, the trace is printed and the activity
                    // stays open.
                    Bitmap        tempBitmap = BitmapUtils.decodeSampledBitmapFromUri(
                            mGalleryFragment.getSelectedPhoto(),
                            800,
                            600,
                            this );

                    ResourceHolder.setImage( tempBitmap );
                    Intent intent = new Intent( this, CompleteChapActivity.class );
                    intent.putExtras( getIntent() );
                    intent.putExtra( CompleteChapActivity.TYPE, CompleteChapActivity.TYPE_PHOTO );
                    startActivity( intent );
                } catch ( IOException e ) {
                    e.printStackTrace();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                break;

        }

        // Every item counts as handled, including ids not listed in the switch.
        return true;
    }

    void setupCameraButton() {

        // Trace: pressing and lifting after 1.0 s cancels the timer while the page is still 1, so
        // a photo is taken; lifting after 2.0 s finds page 2 with mIsRecording true and stops a
        // clip of about 0.5 s; a lift on the video page without recording shows the hold hint.
        mTakePhoto.setOnTouchListener(( view, motionEvent ) -> {
            switch ( motionEvent.getAction() ) {
                case MotionEvent.ACTION_DOWN: {
                    // holding the button switches to video recording after a delay
                    mVideoSceduleTimer = new Timer();
                    mVideoSceduleTimer.schedule( new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, so the page change and
                            // recording start are posted to the main looper, where views may be
                            // touched.
                            new Handler( TakePhotoActivity.this.getMainLooper() ).post(() -> {
                                mViewPager.setCurrentItem( 2 );
                                startRecording();
                            });
                        }
                    }, 1500 );
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if ( mVideoSceduleTimer != null ) {
                        mVideoSceduleTimer.cancel();
                    }
                    if ( mViewPager.getCurrentItem() == 1 ) {
                        mMediaPlayer.start();
                        mCameraView.captureImage();
                    } else if ( mIsRecording ){
                        stopRecording();
                    } else {
                        Toast.makeText( this, getString( R.string.toast_hold_button ), Toast.LENGTH_LONG ).show();
                    }
                }
            }
            // Returning false leaves the event unconsumed.
            return false;
        });
    }

    public void setVideo( boolean recordVideo ) {
        if ( recordVideo ) {
            mTimerContainer.setVisibility( View.VISIBLE );
        } else {
            mTimerContainer.setVisibility( View.GONE );
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mHandler = new Handler();
        // Starts the camera 300 ms after resume, unless paused before; a failure is printed and the
        // camera simply stays stopped.
        mHandler.postDelayed(() -> {
            try {
                mCameraView.start();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }, 300);
    }

    @Override
    public void onPause() {
        // Stops the camera before the superclass pauses, pairing with the delayed start in
        // onResume.
        mHandler.removeCallbacksAndMessages( null );
        mCameraView.stop();
        super.onPause();
    }

    private void processBitmap( byte[] bytes ) {
        // Decoding happens in doInBackground off the UI thread; onPostExecute runs on the main
        // thread, where adding the preview fragment is allowed.
        new AsyncTask<byte[], Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground( byte[] ... params ) {
                return BitmapUtils.decodeSampledBitmapFromBytes( params[0], 800, 600 );
            }

            @Override
            protected void onPostExecute( Bitmap bitmap ) {
                super.onPostExecute( bitmap );
                previewMediaResource( bitmap, null );
            }
        }.execute( bytes );
    }

    /**
     * Callers here pass exactly one of bitmap or video and leave the other null. The fragment goes
     * on the back stack, so every accept or decline callback pops it, and the back button removes
     * it too.
     */
    private void previewMediaResource( Bitmap bitmap, File video ) {
        AcceptPhotoFragment fragment = new AcceptPhotoFragment();
        fragment.setBitmap( bitmap );
        fragment.setVideo( video );
        fragment.setOnAcceptPhotoListener( new AcceptPhotoFragment.OnAcceptPhotoListener() {
            @Override
            public void photoAccepted( Bitmap bitmap ) {
                ResourceHolder.setImage( bitmap );
                // The preview is popped before CompleteChapActivity starts, so returning to this
                // screen shows the camera again.
                getSupportFragmentManager().popBackStack();
                Intent intent = new Intent( TakePhotoActivity.this, CompleteChapActivity.class );
                intent.putExtras( TakePhotoActivity.this.getIntent() );
                intent.putExtra( CompleteChapActivity.TYPE, CompleteChapActivity.TYPE_PHOTO );
                startActivity( intent );
            }

            @Override
            public void photoDeclined() {
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void videoAccepted( File video ) {
                ResourceHolder.setVideo( video );
                getSupportFragmentManager().popBackStack();
                Intent intent = new Intent( TakePhotoActivity.this, CompleteChapActivity.class );
                intent.putExtras( TakePhotoActivity.this.getIntent() );
                intent.putExtra( CompleteChapActivity.TYPE, CompleteChapActivity.TYPE_VIDEO );
                startActivity( intent );
            }

            @Override
            public void videoDeclined() {
                getSupportFragmentManager().popBackStack();
            }
        });

        getSupportFragmentManager().beginTransaction()
                .add( R.id.fragment_preview, fragment )
                .setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE )
                .addToBackStack( null )
                .commitAllowingStateLoss();
    }

    private void startRecording() {

        mTimeLabel.setText( "00:00" );
        mIsRecording = true;
        mCameraView.startRecordingVideo();

        mCameraProgressBar.setVisibility( View.VISIBLE );
        // Progress runs from 0 to 500 over 15000 ms, and the animation's end calls stopRecording,
        // which caps a clip at 15 s.
        ObjectAnimator  animation   = ObjectAnimator.ofInt( mCameraProgressBar, "progress", 0, 500 );
        animation.setDuration( 15000 );
        mProgressAnimation = animation;
        animation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) { }

            @Override
            public void onAnimationEnd( Animator animation ) {
                stopRecording();
            }

            @Override
            public void onAnimationCancel( Animator animation ) {
            }

            @Override
            public void onAnimationRepeat( Animator animation ) {
            }
        });

        mCountDown  = new CountDownTimer( 15000, 1000 ) {
            @Override
            public void onTick( long millisUntilFinished ) {
                // Shows elapsed rather than remaining time: millisUntilFinished 11000 gives (15000
                // - 11000) / 1000 = 4, shown as "00:04", and 3000 gives 12, shown as "00:12".
                int seconds = (int) ((15000 - millisUntilFinished) / 1000);
                // Values above 9 already have two digits, so the padding zero is added only below
                // 10.
                if ( seconds > 9 ) {
                    mTimeLabel.setText( "00:" + seconds );
                } else {
                    mTimeLabel.setText( "00:0" + seconds );
                }
            }

            @Override
            public void onFinish( ) {
            }
        };
        mCountDown.start();
        animation.start();
    }

    private void stopRecording() {
        // The guard makes repeated calls do nothing once recording has stopped.
        if ( mIsRecording ) {
            try {
                // A failure while stopping is printed and the label, countdown and progress bar
                // are still reset below.
                mCameraView.stopRecordingVideo();
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
            mTimeLabel.setText( "00:00" );
            if ( mCountDown != null ) {
                mCountDown.cancel();
            }
            mIsRecording = false;
            mProgressAnimation.cancel();
            mCameraProgressBar.clearAnimation();
            mCameraProgressBar.setVisibility( View.GONE );
            mCameraProgressBar.setProgress( 0 );
        }
    }

    /**
     * Page 0 reuses the activity's gallery fragment; pages 1 and 2 are placeholders, and the
     * capture mode is read from the current item.
     */
    public class PhotoPagerAdapter extends FragmentPagerAdapter {

        public PhotoPagerAdapter( FragmentManager fm ) {
            super( fm );
        }

        @Override
        public Fragment getItem( int position ) {
            Fragment    fragment    = null;
            switch ( position ) {
                case 0:
                    fragment = mGalleryFragment;
                    break;
                case 1:
                    fragment = new FragmentDummy();
                    break;
                case 2:
                    fragment = new FragmentDummy();
                    break;
            }
            // Positions outside 0 to 2 would return null; getCount of 3 keeps the pager within
            // range.
            return fragment;
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position ) {
            Object fragment = super.instantiateItem( container, position );
            if ( position == 0 ) {
                mGalleryFragment = (GalleryFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Static with the implicit no-argument constructor, as the framework needs in order to
     * recreate the fragment; it only inflates fragment_dummy.
     */
    public static class FragmentDummy extends Fragment {
        @Override
        public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle ) {
            return layoutInflater.inflate( R.layout.fragment_dummy, viewGroup, false );
        }

        @Override
        public void onActivityCreated( @Nullable Bundle savedInstanceState ) {
            super.onActivityCreated( savedInstanceState );
        }
    }


}

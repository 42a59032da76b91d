/*
 * Plays, full screen, a video file whose path and name arrive as intent extras, with a play/pause
 * button, a seek bar, elapsed and total times, and a bottom panel that hides itself. statusPlayer
 * moves from NO_START to PREPARED when a path is loaded, and to PLAYED once the position poller is
 * scheduled. onResume loads the path. onPrepared then sets the duration, seeks to the position
 * saved in onPause and calls play. A single-thread scheduler polls every 500 ms and posts the
 * current position to the main-thread handler, which updates the seek bar and the elapsed time.
 * The scheduler is shut down in onDestroy.
 */
package asia.proxure.keepdatatab;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import asia.proxure.keepdatatab.util.Utility;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.zalrotia.R;

public class VideoPlayerActivity extends BaseActivity {
    /**
     * Polling period of SeekRunner, in milliseconds.
     */
    private static final int THREAD_RUNNING_INTERVAL = 500;
    private static final int STATUS_PALYER_NO_START = 0;
    private static final int STATUS_PALYER_PREPARED = 1;
    private static final int STATUS_PALYER_PLAYED = 2;

    private LinearLayout bottomPanel;
    private SeekBar seekBar;
    private ImageButton ibtnPlay;
    private TextView tvPlayedTime;
    private TextView tvTotalTime;
    /**
     * The status is read and set from the UI thread's listeners and from play, and it only moves
     * forward except where onResume or play set PREPARED.
     */
    private AtomicInteger statusPlayer = new AtomicInteger();

    private Handler mHandler = new Handler();
    /**
     * Playback position in milliseconds, saved in onPause and sought to in onPrepared, so
     * returning to the screen resumes where it left off.
     */
    private int stopPosition = 0;
    private String mFilePath = null;
    private VideoView mVideoView = null;

    private ScheduledExecutorService scheduledEx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFilePath = extras.getString("FILE_PATH");
            TextView txtFileName = (TextView) findViewById(R.id.txtFileName);
            txtFileName.setText(extras.getString("FILE_NAME"));
        } else {
            // Without extras the activity asks ActivityManager to finish it, and the file name
            // label stays unset.
            ActivityManager.finishActivty(getClass().getSimpleName(), this);
        }
        statusPlayer.set(STATUS_PALYER_NO_START);
        scheduledEx = Executors.newSingleThreadScheduledExecutor();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading the path here means the video is prepared again on every resume, which brings
        // onPrepared back with the saved position.
        mVideoView.setVideoPath(mFilePath);
        statusPlayer.set(STATUS_PALYER_PREPARED);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            ibtnPlay.setImageResource(R.drawable.ic_menu_play_next);
        }
        // Saved even when the video was already paused, so a manual pause also keeps its spot.
        stopPosition = mVideoView.getCurrentPosition();
    }

    @Override
    public void onDestroy() {
        scheduledEx.shutdownNow();
        super.onDestroy();
    }

    private void initView() {
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Acts only in the PREPARED state, which is set right after each setVideoPath, so
                // a prepare that arrives in any other state is ignored.
                if (statusPlayer.get() == STATUS_PALYER_PREPARED) {
                    // The seek bar's range is the duration in milliseconds, so its progress values
                    // map directly to seekTo positions.
                    seekBar.setMax(mVideoView.getDuration());
                    tvTotalTime.setText(Utility.formatMillisecond(mVideoView.getDuration()));
                    mVideoView.seekTo(stopPosition);
                    play();
                }
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the video rewinds to the start and the controls stay visible: the
                // pending auto-hide is cancelled and no new one is posted.
                mVideoView.seekTo(0);
                ibtnPlay.setImageResource(R.drawable.ic_menu_play_next);
                mHandler.removeCallbacks(mDismissOnScreenControlRunner);
                bottomPanel.setVisibility(View.VISIBLE);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press toggles the panel. Returning false leaves the touch unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (bottomPanel.getVisibility() == View.VISIBLE) {
                        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
                        bottomPanel.setVisibility(View.GONE);
                    } else {
                        bottomPanel.setVisibility(View.VISIBLE);
                        // auto dismiss after 5 seconds of no touching
                        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
                        mHandler.postDelayed(mDismissOnScreenControlRunner, 5000);
                    }
                }
                return false;
            }
        });

        bottomPanel = (LinearLayout) findViewById(R.id.BottomPanel);
        tvPlayedTime = (TextView) findViewById(R.id.tvPlayedTime);
        tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only drags by the user seek. SeekRunner's own setProgress calls arrive with
                // fromUser false, so they do not feed back into seekTo.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                }
            }
        });

        ibtnPlay = (ImageButton) findViewById(R.id.btnPlay);
        ibtnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                play();
            }
        });
    }

    private void play() {
        // The button toggles: pausing when playing, otherwise starting and showing the controls
        // for 5 seconds.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            ibtnPlay.setImageResource(R.drawable.ic_menu_play_next);
        } else {
            // If no path was ever loaded, this call only loads it and returns. onPrepared then
            // calls play again to actually start.
            if (statusPlayer.get() == STATUS_PALYER_NO_START) {
                mVideoView.setVideoPath(mFilePath);
                statusPlayer.set(STATUS_PALYER_PREPARED);
                return;
            }
            mVideoView.start();
            ibtnPlay.setImageResource(R.drawable.pause);
            bottomPanel.setVisibility(View.VISIBLE);
            mHandler.removeCallbacks(mDismissOnScreenControlRunner);
            mHandler.postDelayed(mDismissOnScreenControlRunner, 5 * 1000);
        }
        // The poller is scheduled only on the first play in the PREPARED state. Switching to
        // PLAYED keeps later pause/play toggles from adding more pollers.
        if (statusPlayer.get() == STATUS_PALYER_PREPARED) {
            scheduledEx.scheduleAtFixedRate(new SeekRunner(), 0, THREAD_RUNNING_INTERVAL, TimeUnit.MILLISECONDS);
            statusPlayer.set(STATUS_PALYER_PLAYED);
        }
    }

    private final Runnable mDismissOnScreenControlRunner = new Runnable() {

        @Override
        public void run() {
            bottomPanel.setVisibility(View.GONE);
        }
    };

    class SeekRunner implements Runnable {
        @Override
        public void run() {
            // The executor thread must not touch views, so each tick posts the read of the
            // position and the view updates to the main-thread handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int currentPosition = mVideoView.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    tvPlayedTime
                            .setText(Utility.formatMillisecond(currentPosition));
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity through ActivityManager and returns false without calling
        // super. Every other key gets the default handling.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityManager.finishActivty(getClass().getSimpleName(), this);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}

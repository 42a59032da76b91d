/*
 * A player screen for one local audio file that prepares the file synchronously in onCreate and
 * starts playing at once. play and pause start and stop the player, switch the button icon, and
 * add or remove mSeekRunner on the main-thread handler. While it is queued, mSeekRunner copies the
 * position to the seek bar and the elapsed label every 500 ms. A seek bar drag by the user seeks
 * the player. At completion the runner is removed. onPause pauses playback, and onDestroy removes
 * the runner before releasing the player.
 */
package asia.proxure.keepdatatab;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.proxure.keepdatatab.util.ResouceValue;
import asia.proxure.keepdatatab.util.Utility;

import java.io.IOException;

import jp.co.zalrotia.R;

/**
 * Plays the downloaded audio file of the PATH extra, titled with the TITLE extra, with play/pause,
 * stop and a seek bar.
 */
public class AudioPlayer extends BaseActivity {
	/**
	 * Delay in milliseconds between two position updates of mSeekRunner.
	 */
	private static final int THREAD_RUNNING_INTERVAL = 500;

	/**
	 * Set to null once onDestroy has released it, which is why onPause and onDestroy test for null
	 * first.
	 */
	private MediaPlayer mPlayer = null;
	private ImageButton ibtnPlay;
	private SeekBar seekBar;
	private TextView tvPlayedTime;
	/**
	 * Created during construction on the UI thread, so mSeekRunner runs on the UI thread and may
	 * touch the seek bar and label.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		setTitle(R.string.audioplayer_title);

		Bundle extras = getIntent().getExtras();
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(extras.getString("TITLE"));
		tvPlayedTime = (TextView) findViewById(R.id.playedTime);
		TextView tvTotalTime = (TextView) findViewById(R.id.totalTime);
		seekBar = (SeekBar) findViewById(R.id.seek);
		ibtnPlay = (ImageButton) findViewById(R.id.playback);

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(extras.getString("PATH"));
			// prepare blocks until the file is ready; getDuration below and start in play need the
			// prepared state.
			mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, ResouceValue.unSupportFile(), Toast.LENGTH_LONG).show();
			// The return skips all listener setup and the call to play, so an unprepared player is
			// never started.
			ActivityManager.finishActivty(getClass().getSimpleName(), this);
			return;
		}
		tvTotalTime.setText(Utility.formatMillisecond(mPlayer.getDuration()));
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stopping the poll leaves the bar at its last position; a later play calls start
				// from the completed state, which replays from the beginning.
				mHandler.removeCallbacks(mSeekRunner);
				ibtnPlay.setImageResource(R.drawable.ic_menu_play_next);
				Toast.makeText(AudioPlayer.this, R.string.audioplayer_end, Toast.LENGTH_SHORT).show();
			}
		});

		// The seek bar max is in milliseconds, the unit of getCurrentPosition.
		seekBar.setMax(mPlayer.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; progress set by the poller is ignored.
				if (fromUser) {
					// progress is in milliseconds because the bar max was set to the duration, so
					// it passes straight to seekTo.
					mPlayer.seekTo(progress);
					tvPlayedTime.setText(Utility.formatMillisecond(progress));
				}
			}
		});

		ibtnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one button toggles, and its icon is set to match in play and pause.
				if (mPlayer.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});

		ImageButton ibtnStop = (ImageButton) findViewById(R.id.stop);
		ibtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop rewinds, so the next play starts from the beginning.
				pause();
				// seekTo only moves the player, so the bar and label are reset by hand because the
				// poll is no longer running.
				mPlayer.seekTo(0);
				seekBar.setProgress(0);
				tvPlayedTime.setText(Utility.formatMillisecond(0));
			}
		});
		// Playback begins as soon as the screen opens, with no user action.
		play();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPlayer != null && mPlayer.isPlaying()) {
			pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the runner first keeps a queued tick from calling getCurrentPosition on a
		// released player.
		mHandler.removeCallbacks(mSeekRunner);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void play() {
		mPlayer.start();
		ibtnPlay.setImageResource(R.drawable.pause);
		// post runs the first tick at once, and the runner then reposts itself.
		mHandler.post(mSeekRunner);
	}

	private void pause() {
		// The guard lets the stop button and completion call pause while the player is already
		// paused or finished.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mHandler.removeCallbacks(mSeekRunner);
		ibtnPlay.setImageResource(R.drawable.ic_menu_play_next);
	}

	/**
	 * Shows the play position every 500 ms while playing.
	 */
	private final Runnable mSeekRunner = new Runnable() {
		@Override
		public void run() {
			int currentPosition = mPlayer.getCurrentPosition();
			seekBar.setProgress(currentPosition);
			tvPlayedTime.setText(Utility.formatMillisecond(currentPosition));
			// The chain continues only until removeCallbacks is called in pause, onCompletion or
			// onDestroy.
			mHandler.postDelayed(this, THREAD_RUNNING_INTERVAL);
		}
	};
}

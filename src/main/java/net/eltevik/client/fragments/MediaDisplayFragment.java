package net.eltevik.client.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import net.eltevik.client.MainActivity;
import net.eltevik.client.R;
import net.eltevik.client.guiComponents.TimeSeekBar;
import net.eltevik.client.utils.PlayingStatus;

/**
 * Shows track info and a seek bar. While playback is running, the elapsed time advances locally
 * once per second.
 */
public class MediaDisplayFragment extends Fragment {

	SeekBarTimer sbTimer;

	private TimeSeekBar mSeekBar;
	private MainActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.media_display, container, false);
		mActivity = (MainActivity) getActivity();
		mSeekBar = (TimeSeekBar) view.findViewById(R.id.display_seekbar);
		mSeekBar.setOnSeekbarChangeListener(new TimeSeekBar.OnSeekbarChangeListener() {
			
			@Override
			public void changed(int value) {
				actualiseLeftTime();
			}
		});
		
		mSeekBar.setOnSeekbarCommitListener(new TimeSeekBar.OnSeekbarCommitListener() {
			
			@Override
			public void commit(int value) {
				
				// Progress uses a 0 to 10000 scale (see actualiseTime), so dividing by 100 gives a
				// percentage. For example, 2500 becomes 25.
				mActivity.onClickSeekBar(mSeekBar.getProgress() / 100);
				// Time info is requested one second after the seek, on a background thread.
				GetTimeInfoDelay timeDelay = new GetTimeInfoDelay();
				timeDelay.start();
				
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.onDisplayClick(null);
	}

	/**
	 * Sets displayed data.
	 * 
	 * @param data
	 *        Map containing a data set related to media track info.
	 */
	public void setDisplayData(Map<String, String> data) {

		// These views are looked up through the activity. If any is missing, the
		// NullPointerException is caught below and the rest of the update is dropped.
		TextView tvTitle = (TextView)mActivity.findViewById(R.id.display_text_title);
		TextView tvAlbumYear = (TextView)mActivity.findViewById(R.id.display_text_albumyear);
		TextView tvArtist = (TextView)mActivity.findViewById(R.id.display_text_artist);
		TextView tvGenre = (TextView)mActivity.findViewById(R.id.display_text_genre);

		try {
			// TODO: change to static
			Typeface urwFont = Typeface.createFromAsset(mActivity.getAssets(), "urw_gothic.ttf");

			tvTitle.setTypeface(urwFont);
			tvAlbumYear.setTypeface(urwFont);
			tvArtist.setTypeface(urwFont);
			tvGenre.setTypeface(urwFont);

			// A value that is missing, blank or "0" shows as empty text.
			String title = isDataEmpty(data.get("title")) ? "" : data.get("title");
			String album = isDataEmpty(data.get("album")) ? "" : data.get("album");
			String artist = isDataEmpty(data.get("artist")) ? "" : data.get("artist");
			String genre = isDataEmpty(data.get("genre")) ? "" : data.get("genre");
			String year = isDataEmpty(data.get("year")) ? "" : data.get("year");
			
			tvTitle.setText(title);
			// When both album and year are empty, this line is a single space.
			tvAlbumYear.setText(album + " " + year);
			tvArtist.setText(artist);
			tvGenre.setText(genre);

			// A missing or non-numeric timeLength ends the update here. The texts are already set,
			// but the seek bar and the playback thread are left untouched.
			long timeLength = Long.parseLong(data.get("timeLength"));
			mSeekBar.setTimeTotal(timeLength);
			PlayingStatus.setTimeLength(timeLength);
			actualiseRightTime();
			actualiseLeftTime();
			resetPlaybackStatus();
		} catch (NullPointerException e) {
			return;
		} catch (NumberFormatException e) {
			return;
		}
	}

	public void setTimeData(Map<String, String> data) {
		try {
			// A missing or non-numeric time leaves the seek bar unchanged and skips the label
			// refresh.
			mSeekBar.setTimeLeft(Long.parseLong(data.get("time")));
		} catch (NullPointerException e) {
			return;
		} catch (NumberFormatException e) {
			return;
		}
		actualiseLeftTime();
	}

	@SuppressWarnings("unused")
	public void clearLeftTime() {
		mSeekBar.setTimeLeft(0);
		actualiseTime(R.id.display_time_left, 0);
	}

	@SuppressWarnings("unused")
	public void clearRightTime() {
		mSeekBar.setTimeTotal(0);
		actualiseTime(R.id.display_time_right, 0);
	}

	void actualiseRightTime() {
		long timeTotal = mSeekBar.getTimeTotal();
		actualiseTime(R.id.display_time_right, timeTotal);
	}

	/**
	 * A method which handles updates of time left indicator.
	 * 
	 * Method calculates the updated time left for the current track and updates
	 * the indicator.
	 */
	void actualiseLeftTime() {

		long timeLeft = mSeekBar.getTimeLeft();
		actualiseTime(R.id.display_time_left, timeLeft);
	}

	private void actualiseTime(int textViewId, long seconds) {

		TextView textViewTime = (TextView)mActivity.findViewById(textViewId);
		long timeTotal = mSeekBar.getTimeTotal();

		// Format displayed data
		String info;
		// Example: 3725 s gives m = 62, which is 60 or more, so the label shows 01:02:05. 125 s
		// shows 02:05.
		int s = (int) (seconds % 60);
		int m = (int) (seconds / 60);

		if (m >= 60) {
			int hours = (int) (seconds / 3600);
			m = m % 60;
			info = String.format("%02d:%02d:%02d", hours, m, s);
		} else {
			info = String.format("%02d:%02d", m, s);
		}

		if (textViewTime != null) {
			textViewTime.setText(info);
		}

		long progressPosition = 0; // current progress position
		try {
			// Progress runs from 0 to 10000. For example, 90 s of 360 s gives 2500. A total of 0
			// makes the long division throw, and progress stays 0.
			progressPosition = seconds * 10000 / timeTotal; // represents how long the progress bar is
		} catch (ArithmeticException e) {
			progressPosition = 0; // no total length known
		}
		mSeekBar.setProgress((int) progressPosition);
	}

	private boolean isDataEmpty(String data) {
		if (data != null) {
			data = data.trim();
		}
		return data == null || data.isEmpty() || data.equals("0");
	}

	/**
	 * Both the UI thread and SeekBarTimer write this flag. Clearing it makes the timer loop end.
	 */
	private boolean seekBarRunning = false;

	class GetTimeInfoDelay extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mActivity.getTimeInfo();
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// This runs on the thread that created the handler, so the timer thread never touches
			// the label directly. The message content is not used.
			actualiseLeftTime();
		}
	};

	/**
	 * Advances the seek bar once per second while playback is running.
	 */
	class SeekBarTimer extends Thread {
		@Override
		public void run() {

			// If the elapsed time is already at or past the total, the loop never starts.
			if (mSeekBar.getTimeLeft() >= mSeekBar.getTimeTotal()) {
				seekBarRunning = false;
			}

			while (seekBarRunning) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The flag is checked again after the sleep, because seekBarStop may have cleared
				// it meanwhile.
				if (seekBarRunning) {
					mSeekBar.incrementTimeLeft();
				}

				// A message is sent on every pass, even when the timer was stopped during the
				// sleep, so the label refreshes once more.
				final Message msg = mHandler.obtainMessage();
				mHandler.sendMessage(msg);

				if (mSeekBar.getTimeLeft() >= mSeekBar.getTimeTotal()) {
					seekBarRunning = false;
				}

			}
			seekBarRunning = false;
		}
	}

	/**
	 * Starts the seek bar thread if it is not running yet.
	 */
	private void seekBarRun() {
		// keep the existing thread running if it is still alive..
		boolean timerAlive = sbTimer != null && sbTimer.isAlive();
		seekBarRunning = true;

		// .. or else start a new one. A timer that has ended by itself counts as none.
		if (!timerAlive) {
			// The flag is set before the start, so the new thread never reads it still false.
			sbTimer = new SeekBarTimer();
			sbTimer.start();
		}
	}

	private void seekBarStop() {
		if (sbTimer != null && seekBarRunning) {
			seekBarRunning = false;
			// The interrupt cuts the current one-second sleep short. The thread then sees the flag
			// is false and exits.
			sbTimer.interrupt();
			sbTimer = null;
		}
	}

	/**
	 * Updates new status of playback given as a parameter.
	 * 
	 * @param dataFirstLevel
	 *        Map containing necessary data of playback status.
	 */
	public void setPlaybackStatus(Map<String, String> dataFirstLevel) {

		// The status is set to stopped before the map is read, so a missing "status" key leaves
		// it at that value.
		PlayingStatus.setPlayingStatus(PlayingStatus.MEDIA_STOPPED);

		if (dataFirstLevel.get("status") != null) {

			PlayingStatus.setPlayingStatus(dataFirstLevel.get("status"));
		}
		updateSeekbarThread();
	}

	public void updateSeekbarThread() {
		// When playing, the ticking thread is started or kept. Any other status stops it.
		if (PlayingStatus.isPlaying()) {
			seekBarRun();
		} else {
			seekBarStop();
		}
	}

	/**
	 * Starts or stops the seek bar thread according to the current playback status.
	 * 
	 * TODO: Check if this method influences playback status when app starts;
	 */
	private void resetPlaybackStatus() {
		updateSeekbarThread();
	}

	public void eraseAllData() {
		// Skipped when the fragment is not added, since getString needs an attached fragment.
		if(this.isAdded()){
			seekBarStop();
			clearLeftTime();
			clearRightTime();
	
			// No timeLength is put in this map, so setDisplayData sets the texts and then stops at
			// parseLong. The time fields keep the zeros set above.
			Map<String, String> displayData = new TreeMap<String, String>();
			displayData.put("title", getString(R.string.app_name ));
			displayData.put("album", getString(R.string.app_description ));
			displayData.put("artist", "");
			displayData.put("genre", "");
			displayData.put("year", "");
	
			setDisplayData(displayData);
		}
	}
}

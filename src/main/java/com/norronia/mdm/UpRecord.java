/*
 * Screen that records microphone audio to the path from MdmHelper.getToken(), plays it back, and
 * ends with RESULT_OK on save or RESULT_CANCELED on cancel, after deleting the file. The recording
 * and playing flags tell the shared timer which progress update to drive. Each timer tick posts to
 * the main-thread handler, which updates the elapsed time and the progress bar until the limit or
 * the end of the clip. Buttons swap visibility between record/stop and play/stop. One
 * MediaRecorder and one MediaPlayer live as long as the activity and are released in onDestroy.
 */
package com.norronia.mdm;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpRecord extends Activity {
	private String logTag = "UpRecord";
	/**녹음기**/
	final MediaRecorder recorder = new MediaRecorder();
	/**재생기**/
	final MediaPlayer player = new MediaPlayer();

	/**타이머 Handler**/
	private final Handler handler = new Handler();
	
	/**경과시간**/
	private int elapsedSeconds = 0;
	/**최대녹음시간**/
	private int maxDuration = 60;
	
	/**
	 * Read by every timer tick and by cancel to decide whether the recorder must be stopped.
	 */
	private Boolean recording = false;
	
	/**
	 * Read by every timer tick to choose the playback progress update.
	 */
	private Boolean playing = false;
	
	Button cancelButton = null;
	
	Button saveButton = null;

	/**녹음버튼**/
	ImageButton recordButton = null;
	
	ImageButton playButton = null;

	/**녹음중지버튼**/
	ImageButton stopRecordButton = null;
	
	ImageButton stopPlayButton = null;
	
	/**
	 * Shown on every tick and hidden whenever recording or playback stops.
	 */
	FrameLayout progressOverlay = null;
	
	LinearLayout recordLayout = null;
	
	ProgressBar progressBar = null;
	
	/**타이머 선언**/
	Timer timer = null;
	
	/**경과시간라벨**/
	TextView timeText = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.up_record);
		
		MdmHelper.logMessage(logTag, "onCreate");
		CoviMobileApp.resetIdleCounter();
		
		recordLayout = findViewById(R.id.recordLayout);
		progressBar = findViewById(R.id.prRec);
		progressOverlay = findViewById(R.id.lyProgressBar);
		timeText = findViewById(R.id.tvTime);
	
		/**
		 * UI - 취소
		 */
		cancelButton = findViewById(R.id.btnCancle);
		cancelButton.setText(getString(R.string.lbl_cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				if(player.isPlaying()) {
					player.stop();
					player.release();
				}
				if(recording) {
					recorder.stop();
					recorder.release();
				}
				
				// The token path is both the recording output and the playback source, so deleting
				// it discards the take.
				File recordedFile = new File(MdmHelper.getToken());
				if (recordedFile.exists()) recordedFile.delete();
				
				recording = false;
				playing = false;
				if (timer != null) timer.cancel();
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});
		
		/**
		 * UI - 확인(저장)
		 */
		saveButton = findViewById(R.id.btnSave);
		saveButton.setText(getString(R.string.lbl_save));
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(player.isPlaying()) {
					CoviMobileApp.resetIdleCounter();
					player.stop();
					player.release();
				}

				// The file at the token path is kept; only the result code reports the outcome,
				// with no data intent attached.
				if (timer != null) timer.cancel();
				setResult(RESULT_OK, null);
				finish();
			}
		});
		
		/**
		 * UI - 레코딩
		 */
		recordButton = findViewById(R.id.ibtRec);
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoviMobileApp.resetIdleCounter();
				recording = true;
				recordButton.setVisibility(View.INVISIBLE);
				stopRecordButton.setVisibility(View.VISIBLE);

				try {
				  // MediaRecorder needs this exact order: source, format, encoder, output file,
				  // prepare, start. Calling them out of order throws IllegalStateException.
				  recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				  recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				  recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				  recorder.setOutputFile(MdmHelper.getToken());
				  recorder.prepare();
				  recorder.start();
				  
				  startTimer();
				  
				} catch(Exception e) {
					// Any setup failure puts the record button back and shows the error in a
					// message screen.
					recording = false;
					recordButton.setVisibility(View.VISIBLE);
					stopRecordButton.setVisibility(View.INVISIBLE);
					MdmHelper.showMsgActivity(getString(R.string.lbl_fail),e.toString(),UpRecord.this); 
				}
				
			}
		});

		/**
		 * UI - 플레이
		 */
		playButton = findViewById(R.id.ibtPlay);
		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoviMobileApp.resetIdleCounter();
				playing = true;
				stopPlayButton.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.INVISIBLE);
				// Save is hidden during playback and restored by stopPlayback.
				saveButton.setVisibility(View.INVISIBLE);

				try {
				  // reset returns the player to idle so setDataSource is accepted again on each
				  // replay.
				  player.reset();
				  player.setDataSource(MdmHelper.getToken());
				  player.prepare();
				  player.start();

				  startTimer();
				  // Natural end of the clip runs the same stop path as the stop button.
				  player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlayback();
						}
					});
				} catch(Exception e) {
					MdmHelper.showMsgActivity(getString(R.string.lbl_fail),e.toString(),UpRecord.this);
				}
			}
		});
		
		/**
		 * UI - 녹음중지
		 */
		stopRecordButton = findViewById(R.id.ibtRecStop);
		stopRecordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoviMobileApp.resetIdleCounter();
				stopRecording();
			}
		});	
		
		/**
		 * UI - 재생중지
		 */
		stopPlayButton = findViewById(R.id.ibtPlayStop);
		stopPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CoviMobileApp.resetIdleCounter();
				stopPlayback();
			}
		});	
		
		// Returning false leaves the touch unconsumed, so it only resets the idle counter.
		recordLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CoviMobileApp.resetIdleCounter();
				return false;
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// The player and the recorder are let go with the screen, whether or not they were used.
		player.release();
		recorder.release();
		super.onDestroy();
	}

	//재생 시간 형식 맞춰주기
	private String formatTime(int seconds) {
		// Minutes are always "00": 7 gives "00:07", 42 gives "00:42".
		return seconds < 10 ? "00" + ":0"  + seconds : "00" + ":" + seconds;
	}

	private void updatePlaybackProgress() {

		handler.post(new Runnable() {
				@Override
				public void run() {
					int max = player.getDuration();
					try {
						// Compares the count before incrementing it against player.getDuration();
						// the bar shows the current position against the duration that startTimer
						// set as its max.
						if(elapsedSeconds++ > max) {
							progressOverlay.setVisibility(View.INVISIBLE);
							stopPlayback();
					  	}
					  	timeText.setText(formatTime(elapsedSeconds));
					  	progressBar.setProgress(player.getCurrentPosition());
					} catch(Exception e) {
						MdmHelper.showMsgActivity(getString(R.string.lbl_fail),e.toString(),UpRecord.this);
					}
			   }
		 });

	}
	
	private void updateRecordProgress() {
	  
	  handler.post(new Runnable() {
		@Override
		public void run() {
			try {
				// The pre-increment count is tested, so with maxDuration 60 recording stops on the
				// 62nd tick, at about 62 × 1024 ms ≈ 63.5 s.
				if(elapsedSeconds++ > maxDuration) {
					progressOverlay.setVisibility(View.INVISIBLE);
					stopRecording();
				}
				timeText.setText(formatTime(elapsedSeconds));
				progressBar.setProgress(elapsedSeconds);
			} catch(Exception e) {
				MdmHelper.showMsgActivity(getString(R.string.lbl_fail),e.toString(),UpRecord.this);
			}
		}
	  });
	  
	}
	
	private void stopPlayback() {
		// Relies on startTimer having run, since timer is assigned only there.
		timer.cancel();
		playing = false;
		stopPlayButton.setVisibility(View.INVISIBLE);
		progressOverlay.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		// Stopping leaves the player in the stopped state; the next play reaches reset before
		// setDataSource.
		player.stop();
	}
	
	private void stopRecording() {
		timer.cancel();
		// stop finalizes the output file and release frees the recorder, so this instance cannot
		// record again.
		recorder.stop();
		recorder.release();
		recording = false;
		stopRecordButton.setVisibility(View.INVISIBLE);
		progressOverlay.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
	}
	
	private void startTimer() {
		try {   
			// A new Timer and a zeroed count on each start, so every recording or playback counts
			// from 0.
			timer = new Timer();
			elapsedSeconds = 0;
			timer.schedule(new TimerTask() {
				   @Override
				   public void run() {
					  // Timer ticks run on a background thread, so all view work is posted to the
					  // main-thread handler.
					  handler.post(new Runnable() {
						@Override
						public void run() {
							if(recording) {
					    		updateRecordProgress();
					    		progressBar.setMax(maxDuration);
   							}
   							if(playing) {
								updatePlaybackProgress();
   								progressBar.setMax(player.getDuration());
   							}	    		
							// The update call above only queues another runnable, so these resets
							// run first and are then overwritten by the new count and progress;
							// the screen ends each tick showing the count.
							progressBar.setProgress(0);
					    	timeText.setText("00:00");
					    	progressOverlay.setVisibility(View.VISIBLE);
						}

					  });
				   }
				  }, 1024, 1024);    
		} catch(Exception e) {
			// A scheduling failure is shown in a message screen, with "TmrReset|" in front of the
			// error.
			MdmHelper.showMsgActivity(getString(R.string.lbl_fail),"TmrReset|" + e.toString(), this);
		}
	}
}

/*
 * A standalone test screen with four buttons, wired to start and stop recording and to play and
 * stop the clip through a single HahaAudioRecord. Recording and playback use that helper's own
 * default file path. Closing the screen stops any recording or playback that is still running.
 */
package com.alvetec.mahjong.tdh;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class RecordActivity extends Activity {

	private Button mRecordButton = null;
	private Button mStopRecordButton = null;
	private Button mPlayButton = null;
	private Button mStopPlayButton = null;
	private HahaAudioRecord mAudioRecord;

	private MediaRecorder mMediaRecorder = null;
	private MediaPlayer mMediaPlayer = null;
	private String mFilePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "test.3gp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide button1 to button4, because each one gets a listener below.
		setContentView(R.layout.activity_record);
		mAudioRecord = new HahaAudioRecord();

		// In order, button1 to button4 are record, stop recording, play and stop playing.
		mRecordButton = findViewById(R.id.button1);
		mStopRecordButton = findViewById(R.id.button2);
		mPlayButton = findViewById(R.id.button3);
		mStopPlayButton = findViewById(R.id.button4);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecord();
			}
		});
		mStopRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecord();
			}
		});
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRecord();
			}
		});
		mStopPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayRecord();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Both stop calls do nothing when nothing is recording or playing, so they can run on
		// every destroy.
		super.onDestroy();
		stopRecord();
		stopPlayRecord();
	}

	/**
	 * A second press while recording is ignored by HahaAudioRecord.
	 */
	private void startRecord(){
		mAudioRecord.startRecord();
	}
	
	private void stopRecord(){
		mAudioRecord.stopRecord();
	}
	
	/**
	 * A press during playback is ignored; after playback ends, a press plays the last recording
	 * again.
	 */
	private void playRecord(){
		mAudioRecord.playRecord();
	}
	
	private void stopPlayRecord(){
		mAudioRecord.stopPlayRecord();
	}
}

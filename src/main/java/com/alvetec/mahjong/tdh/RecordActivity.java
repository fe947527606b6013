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

	private Button mButton1 = null;
	private Button mButton2 = null;
	private Button mButton3 = null;
	private Button mButton4 = null;
	private HahaAudioRecord mAudioRecord;

	private MediaRecorder mMediaRecorder = null;
	private MediaPlayer mMediaPlayer = null;
	private String mFilePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + File.separator + "test.3gp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		mAudioRecord = new HahaAudioRecord();

		mButton1 = findViewById(R.id.button1);
		mButton2 = findViewById(R.id.button2);
		mButton3 = findViewById(R.id.button3);
		mButton4 = findViewById(R.id.button4);
		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecord();
			}
		});
		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecord();
			}
		});
		mButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playRecord();
			}
		});
		mButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayRecord();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRecord();
		stopPlayRecord();
	}

	private void startRecord(){
		mAudioRecord.startRecord();
	}
	
	private void stopRecord(){
		mAudioRecord.stopRecord();
	}
	
	private void playRecord(){
		mAudioRecord.playRecord();
	}
	
	private void stopPlayRecord(){
		mAudioRecord.stopPlayRecord();
	}
}

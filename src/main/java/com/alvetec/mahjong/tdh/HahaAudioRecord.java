/*
 * Records microphone audio to one file and plays that file back, with one MediaRecorder and one
 * MediaPlayer that are each created on demand. mIsStartRecord ties startRecord to stopRecord: a
 * second start is ignored, and stop acts only after a successful start. The recorder is released
 * on every stop and rebuilt on the next start. The player is released either by stopPlayRecord or
 * by the completion listener when playback ends. A path given to SetAudioSavePath is used from the
 * next start or play.
 */
package com.alvetec.mahjong.tdh;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class HahaAudioRecord {
	private MediaRecorder mMediaRecorder = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Default path: a fixed file name at the root of external storage, overwritten by each
	 * recording.
	 */
	private String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "hahamj.3gp";
	private boolean mIsStartRecord = false;
	
	/**
	 * Releases the player once playback ends on its own, so the next playRecord builds a fresh
	 * one.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlayRecord();
        }
    };
	
	public void SetAudioSavePath(String audioPath){
		mFilePath = audioPath;
	}
	
	public void startRecord() {
		// A second start while recording does nothing.
		if(mIsStartRecord == false) {
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}
		// MediaRecorder needs this order: source, then format, then file and encoder, all before
		// prepare.
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setOutputFile(mFilePath);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// The flag stays false, so a later stopRecord will not call stop on an unstarted
			// recorder.
			return;
		}
		mMediaRecorder.start();
		mIsStartRecord = true;
		}
	}
	
	public void stopRecord(){
		if(mIsStartRecord){
			mMediaRecorder.stop();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mIsStartRecord = false;
		}
	}

	public void playRecord() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();

		} else {
			// A play request during playback is ignored rather than restarting the clip.
			if (mMediaPlayer.isPlaying()) {
				return;
			} else {
				mMediaPlayer.reset();
			}
		}
		try {
			mMediaPlayer.setDataSource(mFilePath);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopPlayRecord() {
		if (mMediaPlayer == null)
			return;

		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
		mMediaPlayer = null;
	}
}

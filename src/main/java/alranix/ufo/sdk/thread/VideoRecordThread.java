/*
 * Buffers audio and video frames handed in by other threads and writes them, in arrival order,
 * through an FFRecorder on this thread. The constructor picks an AVI file name for MJPEG and MP4
 * otherwise. run() opens the recorder and sets isPlaying, so record and recordAudio drop
 * everything until the thread has started and again after stopRecordThread. When the loop ends,
 * the recorder is closed and the saved callback gets the file name if opening succeeded.
 */
package alranix.ufo.sdk.thread;

import android.util.Log;

import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.codec.FFRecorder;
import alranix.ufo.sdk.utils.FileUtil;
import alranix.ufo.sdk.utils.VideoUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Audio and video record thread.
 */
public class VideoRecordThread extends Thread {

	FFRecorder mRecorder;
	private boolean isAudio;
	private String mRecordFileName;
	private int mCodecId;
	private String mId;
	private boolean gotFirstIFrame;
	/**
	 * The queue is unbounded, so offer from the producer never blocks or fails, and frames that
	 * arrive faster than the recorder writes them pile up here.
	 */
	private LinkedBlockingQueue<RecordData> recordData = new LinkedBlockingQueue<>();
	private boolean isPlaying;
	protected onVideoSavedCallback mSavedCallback;

	/**
	 * Each poll waits this many milliseconds, so a stop request is noticed within about 20 ms even
	 * when no frames arrive.
	 */
	private final static int TIMEOUT = 20;
	private int mWidth,mHeight;

	public void setVideoFrame(int videoFrame) {
		mRecorder.setVideoFrame(videoFrame);
	}

	public void setAudioFrame(int audioFrame) {
		mRecorder.setAudioFrame(audioFrame);
	}

	public VideoRecordThread(String id, int codec, int width,int height,boolean isAudio) {
		super();
		mCodecId = codec;
		mId = id;
		mWidth = width;
		mHeight = height;
		this.isAudio = isAudio;
		// MJPEG frames need no key frame to start, so the wait in record is skipped.
		if (mCodecId == FFDecoder.AV_CODEC_ID_MJPEG) {
			gotFirstIFrame = true;
			mRecordFileName = FileUtil.createMediaFileName(mId, FileUtil.VIDEO_DIR, VideoUtil.SUFFIX_AVI);
		} else {
			mRecordFileName = FileUtil.createMediaFileName(mId, FileUtil.VIDEO_DIR, VideoUtil.SUFFIX_MP4);
		}
		mRecorder = new FFRecorder();
	}

	public void stopRecordThread() {
		isPlaying = false;
	}

	public void record(byte[] data) {
		if (!isPlaying)
			return;
		if (!gotFirstIFrame) {
			// We start to record video while video is a i frame
			if (data[4] == 65)
				return;
			gotFirstIFrame = true;
		}

		// The array is queued by reference, not copied, so the caller must not refill it
		// afterwards.
		RecordData callData = new RecordData(data, false);
        recordData.offer(callData);
	}

	public boolean isRecordAudio(){
		return isAudio;
	}

	public void recordAudio(byte[] data) {
		if (!isPlaying)
			return;

		RecordData callData = new RecordData(data, true);
		recordData.offer(callData);
	}

	public String getVideoThumbnailName() {
		// Drops the last four characters of the record file name and appends the JPG suffix, so
		// the thumbnail lands in the same directory as the video.
		return mRecordFileName.substring(0, mRecordFileName.length() - 4) + VideoUtil.SUFFIX_JPG;
	}

	@Override
	public void run() {
		isPlaying = true;

		Log.e("SDK_LOG_TAG: ", "start recording audio state: " + isAudio + "codec: " + mCodecId + "path: " + mRecordFileName + " width: " + mWidth);

		// A result above zero counts as success. On failure the loop is skipped, but
		// deinitRecorder still runs.
		boolean initialized = mRecorder.initRecorder(mRecordFileName, mCodecId,mWidth,mHeight, isAudio) > 0;
		if (initialized) {
			isPlaying = true;
		} else isPlaying = false;
		while (isPlaying) {
			try {
				RecordData curRecordData = recordData.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				if (curRecordData != null){
					if (curRecordData.audio) {
						mRecorder.recordAudio(curRecordData.data, curRecordData.data.length);
					}else {					
						mRecorder.recordVideo(curRecordData.data, curRecordData.data.length);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


		// Frames still queued at stop are discarded, not written.
		recordData.clear();
		recordData = null;

		mRecorder.deinitRecorder();
		
		// Only a recording that was started is reported as saved.
		if(mSavedCallback != null && initialized)
			mSavedCallback.onVideoSaved(mRecordFileName);

		Log.e("SDK_LOG_TAG: ", "end recording!!!");
	}

	private class RecordData{
		byte[] data;
		boolean audio;

		public RecordData(byte[] data, boolean audio) {
			this.data = data;
			this.audio = audio;
		}
		
	}

	public interface onVideoSavedCallback {
        void onVideoSaved(String saveName);
    }
	
	public void setSavedCallback(onVideoSavedCallback callback) {
		mSavedCallback = callback;
	}
}

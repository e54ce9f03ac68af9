/*
 * Plays a byte array of PCM data on the music stream through a streaming AudioTrack that a worker
 * thread feeds. Calls go setAudioParam and setDataSource, then prepare, which builds the track,
 * then play, which starts the writer thread. stop and reset end that thread by setting a flag and
 * joining it. Each state change made through setPlayState posts a message to the handler, but
 * reset returns to STATE_UNINIT without one.
 */
package com.yx.extend;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

/**
 * Plays raw PCM data on the music stream. Each change of play state goes to the handler as a
 * message with what STATE_MSG_ID and the state as an Integer in obj.
 */
public class AudioPlayer {

	public static final int STATE_MSG_ID = 16;

	public static final int STATE_UNINIT = 0;
	public static final int STATE_PREPARED = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_STOPPED = 4;
	public static final int STATE_COMPLETED = 5;

	private final Handler mHandler;
	private AudioParam mAudioParam;
	private byte[] mData;
	private AudioTrack mAudioTrack;
	private int mBufferSize;
	private Thread mPlayThread;
	private volatile boolean mStopRequested;
	private volatile int mPlayState = STATE_UNINIT;

	public AudioPlayer(Handler handler) {
		mHandler = handler;
	}

	public void setAudioParam(AudioParam audioParam) {
		mAudioParam = audioParam;
	}

	public void setDataSource(byte[] data) {
		mData = data;
	}

	public boolean prepare() {
		if (mAudioParam == null || mData == null) {
			return false;
		}
		// After a stop or a completion the state is neither UNINIT nor PREPARED, so this returns
		// true while play still refuses to start; reset has to come first.
		if (mPlayState != STATE_UNINIT) {
			return true;
		}
		// getMinBufferSize returns a negative error code for a format it rejects, which is why
		// 4096 bytes is used as a fallback.
		mBufferSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel,
				mAudioParam.mSampBit);
		if (mBufferSize <= 0) {
			mBufferSize = 4096;
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency,
				mAudioParam.mChannel, mAudioParam.mSampBit, mBufferSize * 2, AudioTrack.MODE_STREAM);
		setPlayState(STATE_PREPARED);
		return true;
	}

	public boolean play() {
		if (mPlayState != STATE_PREPARED) {
			return false;
		}
		mStopRequested = false;
		setPlayState(STATE_PLAYING);
		// The thread works on these local copies, so reset or release clearing the fields does not
		// take the track or data away from it.
		final AudioTrack track = mAudioTrack;
		final byte[] data = mData;
		mPlayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				track.play();
				int offset = 0;
				while (!mStopRequested && offset < data.length) {
					// Writes in chunks of at most mBufferSize: 10000 bytes with a 4096-byte buffer
					// go out as 4096, 4096 and 1808.
					int written = track.write(data, offset, Math.min(mBufferSize, data.length - offset));
					if (written <= 0) {
						break;
					}
					offset += written;
				}
				track.stop();
				// A requested stop skips COMPLETED; stop reports STOPPED itself after the join.
				if (!mStopRequested) {
					setPlayState(STATE_COMPLETED);
				}
			}
		});
		mPlayThread.start();
		return true;
	}

	public boolean IsPlaying() {
		return mPlayState == STATE_PLAYING;
	}

	public void stop() {
		if (mPlayState != STATE_PLAYING && mPlayState != STATE_PREPARED) {
			return;
		}
		endPlayThread();
		setPlayState(STATE_STOPPED);
	}

	/** Frees the track so that new data can be prepared; sends no message. */
	public void reset() {
		endPlayThread();
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mPlayState = STATE_UNINIT;
	}

	public void release() {
		reset();
		mData = null;
	}

	private void endPlayThread() {
		mStopRequested = true;
		Thread thread = mPlayThread;
		mPlayThread = null;
		// Skips the join when called from the play thread itself, which would otherwise wait on
		// itself forever.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void setPlayState(int state) {
		mPlayState = state;
		Message.obtain(mHandler, STATE_MSG_ID, Integer.valueOf(state)).sendToTarget();
	}
}

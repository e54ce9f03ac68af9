/*
 * Checks the speech and sound calls. readRecord plays a raw PCM file through AudioTrack at full
 * music volume. OpenListener and checkAndOpenListener drive the recognizer, whose listener
 * callbacks become messages to the game, and showSpeechSynthesizer speaks a text.
 * SpeechRecognizer.getRecognizer() gives the latest recognizer, and what the game gets is read
 * from the "Unity" log tag.
 */
package com.evtenix.sp2.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SpeechSoundTest extends GameTestBase {

	private static final String GAME = "Global.NativeCallBack ";

	/**
	 * Builds the expected speech message from the request time stamp, a status and any extra
	 * fields, which must start with a comma.
	 */
	private static String speek(String time, String status, String more) {
		return GAME + "{\"plat\":\"android_iflytek\", \"time_stamp\":\"" + time
				+ "\", \"cmd\":\"speek\", \"status\":\"" + status + "\"" + more + "}";
	}

	@Test
	public void readRecordPlaysThePcmFileAtFullVolumeThenRestoresIt() throws Exception {
		YxActivity activity = start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		File pcm = new File(activity.getFilesDir(), "voice.pcm");
		FileOutputStream out = new FileOutputStream(pcm);
		// 32000 bytes of silence; the whole count must reach the track exactly once.
		out.write(new byte[32000]);
		out.close();

		final AtomicInteger played = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		// Each write blocks until release, holding playback open so the checks below run mid-play.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.addAndGet(data.length);
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		String call = "{\"method\":\"readRecord\",\"file_path\":\"" + pcm.getPath() + "\"}";
		activity.callNativeJSON(call);
		// While playing, the music volume is raised to its maximum.
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The file is closed once it is read.
		String read = pcm.getCanonicalPath();
		// Scans this process's open descriptors, which needs Linux's /proc.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(read, fd.getCanonicalPath());
		// A second call while playing is ignored: the saved volume stays 3.
		activity.callNativeJSON(call);
		release.countDown();
		long end = System.currentTimeMillis() + 5000;
		// Polls for up to five seconds, idling the main looper, until playback ends and the volume
		// goes back.
		while (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The count is 32000, not 64000, because the second call played nothing.
		assertEquals(32000, played.get());

		// A missing file and a call with no path play nothing and leave the volume alone.
		activity.callNativeJSON("{\"method\":\"readRecord\",\"file_path\":\"" + pcm.getPath() + ".missing\"}");
		activity.callNativeJSON("{\"method\":\"readRecord\"}");
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(32000, played.get());
	}

	@Test
	public void openListenerSendsVolumesAndTheResultWithItsAverage() {
		YxActivity activity = start();
		activity.callNativeJSON("{\"method\":\"OpenListener\",\"req_time\":\"t1\",\"save_path\":\"/sdcard/a.pcm\"}");
		SpeechRecognizer first = SpeechRecognizer.getRecognizer();
		assertTrue(first.isListening());
		assertEquals("iat", first.getParameter("domain"));
		assertEquals("16000", first.getParameter("sample_rate"));
		assertEquals("6000", first.getParameter("timeout"));
		assertEquals("/sdcard/a.pcm", first.getParameter("asr_audio_path"));

		// A second open stops the first session and starts a new recognizer; the array form gives
		// no save path.
		activity.callNative("OpenListener", new String[] { "t2" });
		SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
		assertNotSame(first, recognizer);
		assertFalse(first.isListening());
		assertTrue(recognizer.isListening());
		assertNull(recognizer.getParameter("asr_audio_path"));

		RecognizerListener service = recognizer.getListener();
		service.onVolumeChanged(10);
		service.onVolumeChanged(0);
		service.onVolumeChanged(21);
		// A non-final result with no words sends nothing. The final result is joined from the
		// first candidate of each word, so yellow is dropped.
		service.onResult(new RecognizerResult("{\"sn\":1,\"ls\":false,\"ws\":[]}"), false);
		service.onResult(new RecognizerResult("{\"sn\":2,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":\"hello\"},"
				+ "{\"w\":\"yellow\"}]},{\"cw\":[{\"w\":\" world\"}]}]}"), true);
		// An avgVolume of 15 matches the nonzero volumes: (10 + 21) / 2 = 15.5, cut to 15.
		// Averaging all three would give 10.
		assertEquals(Arrays.asList(
				GAME + "{\"plat\":\"android_iflytek\", \"volume\":\"10\", \"cmd\":\"volumeChange\"}",
				GAME + "{\"plat\":\"android_iflytek\", \"volume\":\"0\", \"cmd\":\"volumeChange\"}",
				GAME + "{\"plat\":\"android_iflytek\", \"volume\":\"21\", \"cmd\":\"volumeChange\"}",
				speek("t2", "0", ", \"text\":\"hello world\", \"avgVolume\":\"15\"")), sent());
	}

	@Test
	public void closeCheckAndCancelTheSession() {
		YxActivity activity = start();
		activity.checkAndOpenListener(new String[] { "t1" });
		SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
		assertTrue(recognizer.isListening());
		// A check while a session listens starts nothing new and sends the game a check message.
		activity.checkAndOpenListener(new String[] { "t2" });
		assertEquals(recognizer, SpeechRecognizer.getRecognizer());
		// Closing stops listening and reports the t1 session with status 1.
		activity.callNativeJSON("{\"method\":\"closeSpeeck\"}");
		assertFalse(recognizer.isListening());
		assertEquals(Arrays.asList(GAME + "{\"plat\":\"android_iflytek\",\"cmd\":\"check\"}",
				speek("t1", "1", "")), sent());

		// The failed session has returned, so a check starts a new one.
		activity.checkAndOpenListener(new String[] { "t3" });
		recognizer = SpeechRecognizer.getRecognizer();
		assertTrue(recognizer.isListening());
		// Cancelling stops listening without sending anything.
		activity.callNative("cancelSpeeck", new String[0]);
		assertFalse(recognizer.isListening());
		assertEquals(2, sent().size());
	}

	@Test
	public void showSpeechSynthesizerSpeaksTheText() {
		YxActivity activity = start();
		activity.callNativeJSON("{\"method\":\"showSpeechSynthesizer\",\"sound_key\":\"hello\"}");
		activity.callNative("showSpeechSynthesizer", new String[] { "again" });
		activity.callNative("showSpeechSynthesizer", new String[0]);
		activity.callNativeJSON("{\"method\":\"showSpeechSynthesizer\"}");
		// The entries after the first must be exactly the two texts: an empty array or a call
		// without sound_key speaks nothing.
		assertEquals(Arrays.asList("startSpeaking hello", "startSpeaking again"),
				messages("iFlytek").subList(1, messages("iFlytek").size()));
		assertEquals(Collections.emptyList(), sent());
	}
}

/*
 * Drives CallActivity end to end against the doorbell host at DOORBELL, and tests the UDP ask, the
 * IMA4 coder and RTP handling directly. Most call tests read the doorbell's status counters before
 * and after an action and compare the two, because the counters keep growing across tests. Before
 * each test the static call flags are reset and a shadow listener adds every byte written to an
 * AudioTrack into played. After each test any call still holding port 50400 is ended, and both
 * ports must come free within 15 seconds so the next test can bind them.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvovik.activities.CallActivity;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.DeviceInfoActivity;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.services.GcmIntentService;
import com.welritra.iDoorCam.udpnetworking.IMA4Player;
import com.welritra.iDoorCam.udpnetworking.UDPNetworking;
import com.welritra.iDoorCam.udpnetworking.UDPServerAsk;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import standin.Doorbell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Calls to the doorbell stand-in and the rules the call rests on. */
public class CallTest extends AppTestBase {

	/**
	 * The call screen a test started. The after hook ends it when a failed test left it holding
	 * its port.
	 */
	private CallActivity call;
	private final AtomicInteger played = new AtomicInteger();
	/**
	 * The listener counts bytes written to any AudioTrack, so audio tests can assert exact totals.
	 * In the RTP test a 34-byte packet adds 136, four times its size.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> played.addAndGet(data.length);

	@Before
	public void quietCall() throws Exception {
		// These flags are static, so a call an earlier test left open would otherwise still have
		// them set.
		resetCallFlags();
		ShadowAudioTrack.addAudioDataListener(counter);
		// a microphone that delivers 512 bytes of a tone every 64 ms, as AudioRecord does at 8 kHz
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// Returning 0 on interrupt gives the reading thread no data once it is
				// interrupted.
				try { Thread.sleep(64); } catch (InterruptedException e) { return 0; }
				// Only the odd bytes are written. These are the high bytes of 16-bit little-endian
				// samples. For example, i=2 puts (byte)(40·sin 0.667) = 24 into buf[off+3].
				for (int i = 0; i + 1 < len; i += 2) buf[off + i + 1] = (byte) (40 * Math.sin(i / 3.0));
				return len;
			}
		});
		// Robolectric's MediaPlayer reads no file: the snapshot's click.wav (a silent placeholder) needs its media info
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void callPortsFree() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(counter);
		// If port 50400 is still bound, the call is still up, so it is ended before waiting.
		if (call != null && !free(50400)) call.onBackPressed(); // a failed test still ends its call
		// One 15-second deadline covers both ports together, not each port on its own.
		long end = System.currentTimeMillis() + 15000;
		for (int port : new int[]{50100, 50400}) {
			while (!free(port)) {
				assertTrue("port " + port + " still bound", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
		resetCallFlags();
	}

	@Test
	public void callFromDeviceInfoShowsVideoPlaysAudioTalksAndEnds() throws Exception {
		String email = newLoggedInUser();
		String mac = newMac("0102");
		assertEquals(0, SKBAccountManager.getInstance().registerDevice(context(), email, "secret1", mac, "Front door", "Home"));
		DashBoardActivity dash = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
		assertTrue(shadowOf((ListView) dash.findViewById(R.id.list)).performItemClick(0));
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
		Map<String, String> before = status();

		info.findViewById(R.id.start_call_button).performClick();
		AtomicReference<Intent> started = new AtomicReference<>();
		// getNextStartedActivity consumes the intent, so the first non-null one is kept in
		// started. compareAndSet stops a later poll that returns null from replacing it.
		waitFor(() -> started.get() != null || started.compareAndSet(null, shadowOf(info).getNextStartedActivity()) && started.get() != null);
		assertEquals(CallActivity.class.getName(), started.get().getComponent().getClassName());
		call = Robolectric.buildActivity(CallActivity.class, started.get()).setup().get();

		ImageView door = call.findViewById(R.id.frontDoorView);
		waitFor(() -> door.getVisibility() == View.VISIBLE && door.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) door.getDrawable()).getBitmap() != null);
		// Exactly one ask for a call started from the device screen. An unchanged badhash count
		// shows the doorbell accepted the ask's hash.
		assertEquals(count(before, "asks") + 1, count(status(), "asks"));
		assertEquals(count(before, "badhash"), count(status(), "badhash"));
		assertEquals("up", status().get("call"));
		// The doorbell's audio has reached an AudioTrack.
		waitFor(() -> played.get() > 0);

		View talk = call.findViewById(R.id.mute_button);
		// The talk button acts on touch down and touch up, not on a click. Speech is sent only
		// while it is held, and the doorbell counts it as speak.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> count(status(), "speak") > count(before, "speak"));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

		assertEquals(View.VISIBLE, call.findViewById(R.id.contrast_button).getVisibility());
		call.findViewById(R.id.contrast_button).performClick();
		// The doorbell reports brightness 0,0,0 once it has received the contrast command.
		waitFor(() -> "0,0,0".equals(status().get("brightness")));

		call.findViewById(R.id.camera_icon_btn).performClick();
		// The snapshot counts as saved once the content resolver records an insert into the
		// external images table.
		waitFor(() -> !shadowOf(call.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(call.getContentResolver()).getInsertStatements().get(0).getUri());

		call.findViewById(R.id.end_call_button).performClick();
		// Ending the call returns to the dashboard at once. The doorbell's cancel count rises
		// later, so the test waits for it.
		assertEquals(DashBoardActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> count(status(), "cancels") > count(before, "cancels"));
		assertEquals("down", status().get("call"));
	}

	@Test
	public void ringPushNotifiesAndItsIntentStartsTheCallWithTheStoredContrastSetting() throws Exception {
		String email = newLoggedInUser();
		String mac = newMac("0103");
		SKBAccountManager.getInstance().registerDevice(context(), email, "secret1", mac, "Back door", "Home");
		Robolectric.buildActivity(DashBoardActivity.class).setup(); // keeps the devices in Realm
		Map<String, String> before = status();

		// Returns null if the receiver and service posted no notification.
		Notification ring = ring(mac);
		assertTrue(ring.extras.getString(Notification.EXTRA_TITLE).startsWith("Incoming PelvoVik Call"));
		Intent answer = shadowOf(ring.contentIntent).getSavedIntent();
		assertEquals(CallActivity.class.getName(), answer.getComponent().getClassName());
		call = Robolectric.buildActivity(CallActivity.class, answer).setup().get();

		assertEquals(View.VISIBLE, call.findViewById(R.id.contrast_button).getVisibility());
		// The call must be up and the doorbell's connects count must have risen before the call is
		// ended.
		waitFor(() -> "up".equals(status().get("call")) && count(status(), "connects") > count(before, "connects"));
		assertEquals(count(before, "asks"), count(status(), "asks")); // a ring connects directly
		call.findViewById(R.id.end_call_button).performClick();
		waitFor(() -> count(status(), "cancels") > count(before, "cancels"));
	}

	@Test
	public void ringErrorPaths() throws Exception {
		String email = newLoggedInUser();
		// push notifications off: the ring is dropped
		SKBAccountManager.getInstance().setPushNotification(context(), config(), false);
		// The notification manager was cleared inside ring, so null means this ring posted
		// nothing.
		assertNull(ring("0A0B0C0D0E0F"));
		// push on, a device not stored on this phone: no contrast button
		SKBAccountManager.getInstance().setPushNotification(context(), config(), true);
		Intent answer = shadowOf(ring("0A0B0C0D0E0F").contentIntent).getSavedIntent();
		// create() runs only onCreate, which is enough to decide whether the contrast button
		// shows.
		CallActivity unknown = Robolectric.buildActivity(CallActivity.class, answer).create().get();
		assertEquals(View.GONE, unknown.findViewById(R.id.contrast_button).getVisibility());
		// an account setting saved between ring and answer: the call still knows the ringing device
		String mac = newMac("0104");
		SKBAccountManager.getInstance().registerDevice(context(), email, "secret1", mac, "Side door", "Home");
		Robolectric.buildActivity(DashBoardActivity.class).setup(); // keeps the devices in Realm
		answer = shadowOf(ring(mac).contentIntent).getSavedIntent();
		// Saved after the ring and before the answer; the intent must still carry the ringing
		// device.
		SKBAccountManager.getInstance().setAutoLogin(context(), config(), true);
		CallActivity known = Robolectric.buildActivity(CallActivity.class, answer).create().get();
		assertEquals(View.VISIBLE, known.findViewById(R.id.contrast_button).getVisibility());
	}

	@Test
	public void anAskSentBeforeTheListenerRunsIsAnswered() throws Exception {
		AtomicInteger answer = new AtomicInteger();
		// The listener keeps byte 1 of each reply, and the test waits until it reads 13.
		UDPServerAsk ask = new UDPServerAsk((m, l) -> answer.set(m[1]), DOORBELL, 50300, "0A1B2C3D4E5F", 7);
		// The ask goes out before run starts on its own thread, so the reply has to survive until
		// the listener reads it.
		ask.askServer("0A1B2C3D4E5F");
		new Thread(ask::run).start();
		waitFor(() -> answer.get() == 13);
		ask.close();
	}

	/** A ring as the push service delivers it, through the receiver and the service it starts. */
	private static Notification ring(String mac) throws Exception {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means getNotification returns only this ring's notification.
		nm.cancelAll();
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.pelvovik")
				.putExtra("message", "[{\"ServerAddress\":\"" + DOORBELL + "\",\"ServerPort\":\"50400\",\"DeviceId\":\""
						+ mac + "\",\"PelvoVikName\":\"Back door\"}]"));
		// Idling delivers the broadcast, and the receiver then starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().get();
		// onHandleIntent is protected, so it is called by reflection on the test thread rather
		// than on the service's worker thread.
		Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);
		return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void ima4RoundTripReturnsTheSpeechApproximately() {
		byte[] pcm = new byte[2048]; // 1024 samples, 16 bit little-endian, as AudioRecord gives them
		for (int i = 0; i < 1024; i++) {
			// A 440 Hz tone at 8 kHz plus a faster component. The peak stays under 8000, well
			// inside a short.
			int s = (int) (6000 * Math.sin(i * 2 * Math.PI * 440 / 8000) + 2000 * Math.sin(i * 0.9));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		byte[] ima = new byte[1024];
		// The assertion expects 16 blocks of 34 bytes (544 in all) for 1024 samples, so each block
		// holds 64 samples.
		int len = new IMA4Player().encodeIMA4mono(pcm, 0, ima, 0, pcm.length, 0, 32);
		assertEquals(16 * 34, len);
		byte[] out = new byte[2048];
		// Decoding the 544 bytes must give back all 2048 PCM bytes.
		assertEquals(2048, new IMA4Player().decodeIMA4mono(ima, out, len, len * 4, 32));
		for (int i = 64; i < 1024; i++) { // after the coder has found the step size
			// Masking the low byte stops sign extension, and the short cast restores the sample's
			// sign. The tolerance of 800 is a tenth of the 8000 peak.
			int in = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			int back = (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8));
			assertTrue("sample " + i + ": " + in + " came back as " + back, Math.abs(in - back) < 800);
		}
	}

	@Test
	public void askHashIsTheFirmwareCrc32OfMacAndCallId() throws Exception {
		// makeHash is private, so it is called by reflection.
		Method makeHash = UDPServerAsk.class.getDeclaredMethod("makeHash", int.class, int.class, byte[].class);
		makeHash.setAccessible(true);
		UDPServerAsk ask = new UDPServerAsk((m, l) -> { }, "127.0.0.1", 9, "0A1B2C3D4E5F", 0);
		byte[] mac = {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f};
		int callId = 0x01020304;
		// the firmware hashes mac0^id3, mac2^id2, mac1^id1, mac3^id0, mac4^mac5 with a raw CRC-32 register
		// seeded 0x62af3bc1; such a register differs from zip's CRC-32 only by a constant for 5 bytes
		byte[] mixed = {0x0a ^ 0x01, 0x2c ^ 0x02, 0x1b ^ 0x03, 0x3d ^ 0x04, 0x4e ^ 0x5f};
		// Both hashes use the same seed and equal lengths, and CRC is linear over XOR. XORing with
		// the all-zero hash cancels the seed and the constant. What remains must equal zip's CRC
		// of the mixed bytes {0x0b,0x2e,0x18,0x39,0x11} XOR zip's CRC of five zero bytes.
		int hash = (int) makeHash.invoke(ask, 0x62af3bc1, callId, mac);
		int zero = (int) makeHash.invoke(ask, 0x62af3bc1, 0, new byte[6]);
		assertEquals(zipCrc(mixed) ^ zipCrc(new byte[5]), hash ^ zero);
		ask.close();
	}

	private static int zipCrc(byte[] b) {
		CRC32 crc = new CRC32();
		crc.update(b);
		return (int) crc.getValue();
	}

	@Test
	public void brokenFramesAndLostAudioAreNotShownOrPlayed() throws Exception {
		// Only created, not started. Packets are fed straight into handleRtp, with no socket
		// involved.
		CallActivity screen = Robolectric.buildActivity(CallActivity.class).create().get();
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 1600, AudioTrack.MODE_STREAM);
		set(screen, "track", track);
		set(screen, "audioPlayer", new IMA4Player());
		// connectTask is an inner class, so it needs the screen as its outer instance.
		CallActivity.connectTask task = screen.new connectTask();
		byte[] jpeg = jpeg();
		int half = jpeg.length / 2;

		// a frame whose middle packet was lost is not shown
		task.handleRtp(Doorbell.rtp(0, 10, jpeg, 0, 100), 114);
		task.handleRtp(Doorbell.rtp(1, 12, jpeg, 200, half - 200), 14 + half - 200);
		task.handleRtp(Doorbell.rtp(2, 13, jpeg, half, jpeg.length - half), 14 + jpeg.length - half);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView door = screen.findViewById(R.id.frontDoorView);
		assertNull(door.getDrawable());
		// the next whole frame is
		task.handleRtp(Doorbell.rtp(0, 14, jpeg, 0, half), 14 + half);
		task.handleRtp(Doorbell.rtp(2, 15, jpeg, half, jpeg.length - half), 14 + jpeg.length - half);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((BitmapDrawable) door.getDrawable()).getBitmap() != null);

		// audio: in sequence played, after a gap dropped, then played again
		byte[] ima = new byte[34];
		task.handleRtp(Doorbell.rtp(3, 1, ima, 0, 34), 48);
		assertEquals(136, played.get());
		// Sequence 2 is skipped, so this packet is dropped and the total stays at 136.
		task.handleRtp(Doorbell.rtp(3, 3, ima, 0, 34), 48);
		assertEquals(136, played.get());
		// Sequence 4 follows 3, so playback resumes and adds another 136.
		task.handleRtp(Doorbell.rtp(3, 4, ima, 0, 34), 48);
		assertEquals(272, played.get());
	}

	@Test
	public void endingACallReleasesItsAudioTrack() throws Exception {
		CallActivity screen = Robolectric.buildActivity(CallActivity.class).create().get();
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 1600, AudioTrack.MODE_STREAM);
		set(screen, "track", track); // as startTheCall makes it
		screen.onBackPressed();
		// An AudioTrack becomes STATE_UNINITIALIZED once released.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = CallActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static int count(Map<String, String> status, String key) {
		// A missing key makes parseInt throw, which fails the test.
		return Integer.parseInt(status.get(key));
	}

	static boolean free(int port) {
		// Binding succeeds only when no socket holds the port. try-with-resources then releases it
		// at once.
		try (DatagramSocket s = new DatagramSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A MAC no other test used, ending in the given four hex digits. */
	static String newMac(String tail) {
		// The lower 32 bits of nanoTime>>8 give eight hex digits. Adding the four-digit tail makes
		// a twelve-digit MAC, such as 1A2B3C4D0102.
		return String.format("%08X", (int) (System.nanoTime() >> 8)) + tail;
	}

	/** What the doorbell stand-in saw, from its status port. */
	static Map<String, String> status() throws Exception {
		// With the 3-second timeout, a doorbell that does not answer throws instead of blocking
		// the test.
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			byte[] q = "STATUS".getBytes();
			s.send(new DatagramPacket(q, q.length, InetAddress.getByName(DOORBELL), 50500));
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			s.receive(p);
			Map<String, String> m = new HashMap<>();
			for (String kv : new String(p.getData(), 0, p.getLength()).trim().split(" ")) {
				// The reply is space-separated key=value pairs, split at the first '='. "call=up
				// asks=3" becomes {call=up, asks=3}.
				m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			return m;
		}
	}

	private static void resetCallFlags() throws Exception {
		// These static flags outlive an activity, so a test starts with all three false.
		for (String flag : new String[]{"is_active", "is_asking", "is_connecting"}) {
			Field f = CallActivity.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.set(null, false);
		}
		Field muted = CallActivity.class.getDeclaredField("muted");
		muted.setAccessible(true);
		muted.set(null, (byte) 1);
		// UDPNetworking keeps its connected state statically too, so it is cleared as well.
		Field connected = UDPNetworking.class.getDeclaredField("connected");
		connected.setAccessible(true);
		connected.set(null, false);
	}
}

/*
 * Robolectric tests that drive serv1 in three ways: through the main activity, through its
 * broadcast receiver, and by calling its subs directly. Wifi DHCP is shadowed to loopback, so
 * serv1's broadcasts to port 2010 come back to its own socket. Everything shared lives in serv1's
 * static fields, so start() clears processBA, runs the start command by hand and records every
 * AudioTrack write in played. Packets are read on the socket's thread and posted to the main
 * looper, and timer ticks are delayed tasks on that looper. For that reason tests wait with await,
 * which sleeps and drains the looper, and with idleFor, which advances its clock.
 */
package selvefen.com.ver1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import anywheresoftware.b4a.objects.SocketWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class Serv1Test {
	/**
	 * The list is static because BA invokes subs with no instance, so arrived() must be static to
	 * record into it. It persists across tests, so tests clear it before use.
	 */
	static final List<byte[]> arrived = new ArrayList<byte[]>();
	/**
	 * JUnit makes a new instance for each test, so this holds only the current test's playback.
	 */
	final ByteArrayOutputStream played = new ByteArrayOutputStream();

	/** Starts serv1 as a new process would, with the wifi network on loopback (broadcast 127.255.255.255). */
	ServiceController<serv1> start(Intent intent) {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
		serv1.processBA = null;
		ServiceController<serv1> controller = Robolectric.buildService(serv1.class, intent).create();
		// Robolectric's create() only runs onCreate, so the start command is delivered by hand.
		controller.get().onStartCommand(intent, 0, 1);
		// Running these packets now, before the listener below is added, keeps their playback out
		// of played.
		idleFor(0); // what the last test's socket had received
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		return controller;
	}

	static void send(byte[] data) throws IOException {
		// The sender binds an ephemeral port and is closed once the packet has been sent.
		try (DatagramSocket peer = new DatagramSocket()) {
			peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 2010));
		}
	}

	/** Runs the main thread until the condition holds, packets from the socket's thread included. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// This tries at most 100 rounds of 20 ms, about 2 s in all. Each sleep gives the receiver
		// thread time to post, and each idle runs what it posted. With a condition of false, the
		// method serves as a fixed wait that drains the looper.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	static void idleFor(long ms) {
		// The main looper is paused, so only tasks due within the advanced time run; this is how
		// timer ticks fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(Button button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	/** Sees each packet that arrives, then hands it to serv1. */
	public static String arrived(SocketWrapper.UDPSocket.UDPPacket packet) throws Exception {
		// The receive buffer is larger than the packet, so only the received range is copied.
		// serv1's return value goes back to BA.raiseEvent.
		arrived.add(java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
		return serv1._udp_packetarrived(packet);
	}

	@Test
	@Config(qualifiers = "w640dp-h960dp")
	public void mainShowsScaledTalkButtonStartsServ1AndTalksWhileHeld() throws Exception {
		main activity = Robolectric.buildActivity(main.class).setup().get();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(serv1.class.getName(), started.getComponent().getClassName());
		Button talk = activity.findViewById(R.id.talk);
		assertEquals("Talk", talk.getText().toString());
		// This mirrors LayoutBuilder.scaleAll at rate 0.3: (640 + 960) / 800 = 2, so the scale is
		// 1 + 0.3 × 1 = 1.3 and 160 becomes 208.
		assertEquals((int) (160 * (1 + 0.3 * ((640 + 960) / (320.0 + 480) - 1))), talk.getLayoutParams().width);
		start(started);
		byte[] voice = serv1._voicedata;
		touch(talk, MotionEvent.ACTION_DOWN);
		idleFor(500);
		assertTrue(serv1._talking);
		// The check compares references, so a tick that reads the mic passes even when the bytes
		// are equal.
		assertNotSame("a tick read the mic", voice, serv1._voicedata);
		touch(talk, MotionEvent.ACTION_UP);
		voice = serv1._voicedata;
		idleFor(1000);
		assertFalse(serv1._talking);
		// A whole second with the same array shows that _talk_up turned the timer off.
		assertSame("no tick after letting go", voice, serv1._voicedata);
	}

	@Test
	public void broadcastStartsServ1InTheForegroundWithItsSocketOpen() {
		new serv1.serv1_BR().onReceive(RuntimeEnvironment.getApplication(), new Intent("selvefen.test.WAKE"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(serv1.class.getName(), started.getComponent().getClassName());
		// The receiver passes the broadcast it got to serv1 inside the extra
		// "b4a_internal_intent".
		assertEquals("selvefen.test.WAKE", ((Intent) started.getParcelableExtra("b4a_internal_intent")).getAction());
		Notification notification = shadowOf(start(started).get()).getLastForegroundNotification();
		assertEquals("WalkieTalkie Wifi", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertEquals("127.255.255.255", serv1._broadcast_ip_add);
		// Binding port 2010 fails, which shows that serv1's socket already holds it.
		assertThrows(BindException.class, () -> new DatagramSocket(2010));
	}

	@Test
	public void nullStartIntentStillStartsTheService() {
		assertNotNull(shadowOf(start(null).get()).getLastForegroundNotification());
	}

	@Test
	public void afterDestroyNoTickOrPacketReachesASub() throws Exception {
		start(new Intent()).destroy();
		byte[] voice = serv1._voicedata;
		// The tick sub would replace _voicedata and the packet sub would set _voicereceived, so
		// both are checked after the waits below.
		serv1._voicereceived = false;
		serv1._timer1.setEnabled(true);
		send(new byte[] {1, 2, 3});
		// This wait, about 2 s, gives the packet's post time to arrive and run.
		await(() -> false);
		idleFor(1000);
		// The timer is turned off again so no tick stays queued.
		serv1._timer1.setEnabled(false);
		assertSame(voice, serv1._voicedata);
		assertFalse(serv1._voicereceived);
	}

	@Test
	public void talkSendsMicBytesToTheBroadcastAddressAndDoesNotPlayThem() throws Exception {
		byte[] mic = new byte[8000];
		for (int i = 0; i < mic.length; i++)
			mic[i] = (byte) (i % 100 + 1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				System.arraycopy(mic, 0, data, offset, size);
				return size;
			}
		});
		start(new Intent());
		arrived.clear();
		// BA lowercases the event name before looking it up, so this key must be lowercase for the
		// hook to receive each packet.
		serv1.processBA.htSubs.put("udp_packetarrived", Serv1Test.class.getMethod("arrived", SocketWrapper.UDPSocket.UDPPacket.class));
		serv1._talk_down();
		idleFor(500);
		assertTrue(await(() -> !arrived.isEmpty()));
		assertArrayEquals(mic, arrived.get(0));
		// The echoed packet still reaches the packet sub, which sets this flag, but the sub does
		// not play it while talking.
		assertTrue(serv1._voicereceived);
		assertEquals("not played while talking", 0, played.size());
		serv1._talk_up();
		arrived.clear();
		idleFor(1000);
		await(() -> false);
		assertTrue("no tick sends after talk_up", arrived.isEmpty());
	}

	@Test
	public void packetIsPlayedWhileNotTalking() throws Exception {
		start(new Intent());
		serv1._talk_down();
		serv1._talk_up();
		send("voice".getBytes());
		assertTrue(await(() -> played.size() > 0));
		// Only the packet's 5 bytes are written to the track, not the rest of the receive buffer.
		assertEquals("only the packet's bytes", "voice", played.toString());
		assertTrue(serv1._voicereceived);
	}

	@Test
	public void sendAndSocketFailuresAreRecordedAndTalkUpStillStops() throws Exception {
		start(new Intent());
		serv1._talk_down();
		serv1._voicedata = new byte[70000]; // longer than a UDP datagram can be
		idleFor(500);
		// The failed send is recorded through setLastException instead of stopping the tick.
		assertTrue(serv1.processBA.lastException instanceof IOException);
		byte[] voice = serv1._voicedata;
		idleFor(500);
		assertNotSame("the ticks go on", voice, serv1._voicedata);
		// Called directly rather than from a tick, the oversized send throws.
		assertThrows(IOException.class, serv1::_voice_process);
		// port 2010 held by the socket that serv1 had
		SocketWrapper.UDPSocket held = serv1._udpsocket;
		// The new object has no socket, so _talk_up binding it to 2010 fails with BindException
		// while the held socket keeps the port.
		serv1._udpsocket = new SocketWrapper.UDPSocket();
		try {
			serv1._talk_up();
			assertTrue(serv1.processBA.lastException instanceof BindException);
			assertFalse(serv1._talking);
			voice = serv1._voicedata;
			idleFor(1000);
			assertSame("the timer is off", voice, serv1._voicedata);
		} finally {
			// This hands back to serv1 the object that owns port 2010. SocketWrapper's Initialize
			// closes only that object's own socket before binding again.
			serv1._udpsocket = held;
		}
	}

	@Test
	public void startAndStopRecordingReadTheMicThenStop() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				return size;
			}
		});
		// The process globals are set up here because these subs are called without starting the
		// activity or the service.
		main.initializeProcessGlobals();
		serv1._start_recording();
		assertTrue(await(() -> reads.get() > 0));
		serv1._stop_recording();
		// The reading thread may finish one last read after the stop, so the baseline is taken 100
		// ms later. No read may follow in the next 200 ms.
		Thread.sleep(100);
		int count = reads.get();
		Thread.sleep(200);
		assertEquals(count, reads.get());
	}
}

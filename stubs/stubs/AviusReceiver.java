/*
 * Stand-in for the AVIUS VHF-BT receiver: the radio box that hears the dogs' collars and passes
 * them to the phone over Bluetooth, as a classic SPP device (the app's app/bluetooth RfcommClient)
 * or an LE device with the transparent-UART characteristics (the app's app/ble BleTransport). It
 * lives on Robolectric's Bluetooth shadows: a ShadowBluetoothDevice named "AVIUS-..." that answers
 * the phone's inquiry, an SPP socket (ShadowBluetoothSocket's pipes; tests on the classic path add
 * @Config(shadows = AviusReceiver.Radio.class), since Robolectric leaves the insecure SPP socket
 * unshadowed) or a GATT link (ShadowBluetoothGatt). It reads what the app writes: the keep-alive
 * "&di=<id>,255,,,,<tag>#" (the selected collar), collar commands "@<pin>,<op>,<args>#", the
 * region initialisation "2A455443...23" and the binary firmware frames (FWSTART, FWDA). It sends
 * what the app's Packet, ChannelInfo and FrameData read, '*' + hex + '#': channel info (type FA)
 * that shows its firmware version, battery, radio and data channels and region, collar reports
 * (type 00) computed from the collars it keeps (position moved by speed and course, time now UTC,
 * battery draining) every interval, and, during a firmware upload, requests for each chunk
 * (type FF) until the app marks the last one.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AviusReceiver {
	static final Map<String, AviusReceiver> inRange = new ConcurrentHashMap<>();
	static final UUID UART = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
			TX = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"),
			RX = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3"),
			CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** A collar the receiver hears: where it is, how it moves and what it reports. */
	public static class Collar {
		public final int serial, pin;
		public volatile double lat, lon;
		public volatile int course, knots, interval = 5, barks, treed, battery = 140, led, power;
		long due, last;

		Collar(int serial, int pin, double lat, double lon, int course, int knots) {
			this.serial = serial;
			this.pin = pin;
			this.lat = lat;
			this.lon = lon;
			this.course = course;
			this.knots = knots;
		}
	}

	public final BluetoothDevice device;
	public final List<Collar> collars = new CopyOnWriteArrayList<>();
	/** Every text frame the app wrote, in order. */
	public final List<String> heard = new CopyOnWriteArrayList<>();
	public volatile int region = 0xFF, channel = 5, major = 7, selectedId = -1, action;
	/** The receiver's own battery reading (above 132 is full, 1 to 59 is low) and its data channel, one of its region's. */
	public volatile int battery = 140, dataChannel = 1;
	/** The firmware image as the chunks put it together, once the app sent the last one. */
	public volatile byte[] firmware;
	final boolean le;
	final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
	final List<byte[]> toApp = new ArrayList<>();
	ByteArrayOutputStream chunks;
	int fwKind, fwNumber, fwSerial, chunkSize = 128;

	/** A receiver in range of the phone, classic (dual mode) or LE only. */
	public AviusReceiver(String name, String address, boolean le) {
		this.le = le;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setType(le ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_DUAL);
		if (le)
			shadow.setGattConnectionInterceptor(this::acceptGatt);
		inRange.put(address, this);
	}

	public Collar collar(int serial, int pin, double lat, double lon, int course, int knots) {
		Collar c = new Collar(serial, pin, lat, lon, course, knots);
		collars.add(c);
		return c;
	}

	/** The phone's side: Bluetooth there (classic and LE) and switched on or off; no receiver in range yet. */
	public static void phone(Context context, boolean on) {
		inRange.clear();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** The receivers in range answer a running inquiry, as the adapter reports them. */
	public static void answerInquiry(Context context) {
		if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
			return;
		for (AviusReceiver r : inRange.values())
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, r.device)
					.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** Robolectric leaves createInsecureRfcommSocketToServiceRecord to the framework; here the receiver answers it. */
	@Implements(BluetoothDevice.class)
	public static class Radio extends ShadowBluetoothDevice {
		@RealObject BluetoothDevice real;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			AviusReceiver r = inRange.get(real.getAddress());
			if (r == null || r.le || !uuid.toString().startsWith("00001101"))
				shadowOf(socket).setConnectException(new IOException("no SPP service"));
			else
				r.acceptSpp(socket);
			return socket;
		}
	}

	void acceptSpp(BluetoothSocket socket) {
		start(() -> socket.isConnected(), () -> {
			InputStream in = shadowOf(socket).getOutputStreamSink();
			byte[] b = new byte[Math.min(in.available(), 1024)];
			fromApp(b, in.read(b, 0, b.length));
		}, () -> {
			// Frames go in one burst once the app has read the last.
			if (socket.getInputStream().available() == 0) {
				OutputStream out = shadowOf(socket).getInputStreamFeeder();
				for (byte[] frame : takeToApp())
					out.write(frame);
				out.flush();
			}
		});
	}

	void acceptGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(tx);
		uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(uart);
		shadow.allowCharacteristicNotification(tx);
		BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			// The receiver takes each write and does not pass it on: the app's own
			// onCharacteristicWrite is never called here, unlike Android, which reports each
			// write's completion to the app's callback.
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				fromApp(c.getValue(), c.getValue().length);
			}
		});
		new Thread(() -> {
			sleep(50);
			app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		}).start();
		start(() -> !shadow.isClosed(), () -> {
		}, () -> {
			// Notifications of at most 20 bytes, the ATT payload at the default MTU.
			for (byte[] frame : takeToApp())
				for (int i = 0; i < frame.length; i += 20) {
					tx.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
					app.onCharacteristicChanged(gatt, tx);
				}
		});
	}

	interface Step {
		void run() throws IOException;
	}

	interface Check {
		boolean ok() throws IOException;
	}

	/** The receiver's own loop for one link: read the app's frames, answer, report the collars when due. */
	void start(Check open, Step read, Step write) {
		Thread loop = new Thread(() -> {
			try {
				for (int i = 0; i < 250 && !open.ok(); i++)
					sleep(20);
				long status = System.currentTimeMillis() + 200;
				for (Collar c : collars)
					c.due = status + 300;
				while (open.ok() && inRange.get(device.getAddress()) == this) {
					read.run();
					for (byte[] frame; (frame = nextFrame()) != null;)
						handle(frame);
					long now = System.currentTimeMillis();
					if (now >= status) {
						send(channelInfo());
						status = now + 120000;
					}
					for (Collar c : collars)
						if (now >= c.due) {
							send(report(c, now));
							c.due = now + c.interval * 1000L;
						}
					write.run();
					sleep(20);
				}
			} catch (IOException e) {
				// the phone went away
			}
		}, "AVIUS " + device.getAddress());
		loop.setDaemon(true);
		loop.start();
	}

	synchronized void fromApp(byte[] b, int n) {
		if (n > 0)
			fromApp.write(b, 0, n);
	}

	synchronized void send(String frame) {
		toApp.add(("*" + frame + "#").getBytes());
	}

	synchronized List<byte[]> takeToApp() {
		List<byte[]> out = new ArrayList<>(toApp);
		toApp.clear();
		return out;
	}

	/**
	 * One whole frame from the app: binary firmware frames by their length field, the region
	 * initialisation (hex text of 43 bytes, its own '#' written as "23") by that length, other text up to '#'.
	 */
	synchronized byte[] nextFrame() {
		byte[] b = fromApp.toByteArray();
		int end = -1;
		if (b.length >= 2 && b[0] == '*' && b[1] < 0x20) {
			if (b.length >= 13)
				end = 14 + ((b[11] & 0xFF) << 8 | (b[12] & 0xFF));
			if (end > b.length)
				end = -1;
		} else if (new String(b, 0, Math.min(b.length, 8)).equals("2A455443"))
			end = b.length >= 86 ? 86 : -1;
		else
			for (int i = 0; i < b.length && end < 0; i++)
				if (b[i] == '#')
					end = i + 1;
		if (end < 0)
			return null;
		fromApp.reset();
		fromApp.write(b, end, b.length - end);
		return Arrays.copyOf(b, end);
	}

	void handle(byte[] f) {
		if (f[0] == '*' && f[1] < 0x20) {
			firmwareFrame(f);
			return;
		}
		String text = new String(f, 0, f[f.length - 1] == '#' ? f.length - 1 : f.length);
		heard.add(text);
		String[] a = text.substring(1).split(",", -1);
		if (text.startsWith("&di="))
			selectedId = Integer.parseInt(text.substring(4, text.indexOf(',')));
		else if (text.matches("2A455443([0-9A-F]{2})+23")) {
			region = Integer.parseInt(text.substring(80, 82), 16);
			action = Integer.parseInt(text.substring(82, 84), 16);
			send(channelInfo());
		} else if (text.startsWith("@"))
			for (Collar c : collars)
				if (a[0].equals(String.valueOf(c.pin)) && a.length > 1)
					command(c, a);
	}

	static void command(Collar c, String[] a) {
		switch (a[1]) {
			case "G":
				c.interval = Integer.parseInt(a[2]);
				break;
			case "1":
				c.barks = c.treed = 0;
				break;
			case "/":
				c.led = Integer.parseInt(a[2]);
				break;
			case "P":
				c.power = Integer.parseInt(a[2]);
				break;
		}
	}

	/** FWSTART opens an upload; each FWDA is kept and answered with a request for the next chunk. */
	void firmwareFrame(byte[] f) {
		int serial = (f[2] & 0xFF) << 8 | (f[3] & 0xFF), channel = f[4] & 0xFF;
		int number = (f[6] & 0xFF) << 24 | (f[7] & 0xFF) << 16 | (f[8] & 0xFF) << 8 | (f[9] & 0xFF);
		if (serial == 0 && channel == 0x10) {
			fwKind = f[1];
			fwNumber = number;
			fwSerial = 0;
			chunks = new ByteArrayOutputStream();
		} else if (chunks == null || serial != fwSerial) {
			send(String.format("%02X%04XE010%08XFF%04X", fwKind, fwSerial, fwNumber, chunkSize));
			return;
		} else {
			chunks.write(f, 13, f.length - 14);
			if (channel == 0xA0) {
				firmware = chunks.toByteArray();
				chunks = null;
				major++;
				send(channelInfo());
				return;
			}
		}
		send(String.format("%02X%04X1410%08XFF%04X", fwKind, ++fwSerial, fwNumber, chunkSize));
	}

	String channelInfo() {
		return String.format("%02X%02X%02X%02X%02X00000000FA", major, battery, channel, dataChannel, region);
	}

	/** A type-00 report of the collar as it is now: moved on since the last one, with this minute's time. */
	String report(Collar c, long now) {
		double hours = c.last == 0 ? 0 : (now - c.last) / 3600000.0;
		c.last = now;
		c.lat += Math.cos(Math.toRadians(c.course)) * c.knots * hours / 60;
		c.lon += Math.sin(Math.toRadians(c.course)) * c.knots * hours / 60 / Math.cos(Math.toRadians(c.lat));
		c.battery = Math.max(30, c.battery - 1);
		ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
		return String.format("%02X0000%02X00%08X00%08X%08X%02X%02X00%02X%02X%02X000000%04X%04X%02X%02X00%04X%04X00%02X00%02X00%02X%02X%02X",
				80, (int) 'A', c.serial, coordinate(c.lat), coordinate(c.lon), c.course / 2, c.knots,
				t.getHour(), t.getMinute(), t.getSecond(), c.interval / 10, c.pin, 1, c.battery, c.barks, c.treed,
				0x14, channel, t.getYear() - 2000, t.getMonthValue(), t.getDayOfMonth());
	}

	static int coordinate(double degrees) {
		int units = (int) Math.round(Math.abs(degrees) * 600000);
		return degrees < 0 ? units | 0x80000000 : units;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

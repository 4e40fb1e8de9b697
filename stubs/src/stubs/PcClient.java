/*
 * Plays the PC end of the phone's protocol over sockets. A received broadcast gives the phone's
 * TCP address. Connecting starts daemon reader threads for TCP and UDP, which decode, print and
 * queue every message for expect. Command lines are encoded as 17-byte-header packets and written
 * to the TCP socket. Request-view messages are answered at once with solid-colour BMP images of
 * the buttons configured for that view.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PC client program (a host that commands the phone; not rebuilt here).
 * It does the PC's part of the protocol, written from the phone's side of the code: it finds the
 * phone by its UDP broadcast, connects to its TCP server, prints every message it receives (TCP and
 * UDP) decoded by type, answers the phone's request view with solid BMP images, and sends the PC's
 * commands, one a line: pin, view, remove, vibrate, frequency, stringmode, merge, merge2, udpport,
 * keyconfirm, sensitivity, close. Run alone it reads the commands from standard input.
 */
public class PcClient {
	public static final int BROADCAST_PORT = 48375;
	public static final int DEFAULT_UDP_PORT = 54322;
	public static final int HEADER_LENGTH = 17;

	/** The phone's message types, by their ordinal on the wire (BaseMessage.MessageTypes). */
	public static final String[] TYPES = { "UDID", "PIN", "CONNECT", "CONFIGUREVIEW", "ACCELEROMETER", "TOUCH",
			"KEYMAP", "KEYCONFIRM", "FREQUENCY", "VIBRATION", "QUALITY", "SENSITIVITY", "REQUESTVIEW", "RETURNVIEW",
			"KEYBOARD", "SWITCHVIEW", "REMOVEVIEW", "UDPTCPCOUNTER", "UDPCHANGEPORT", "SCREENRESOLUTION", "EXTINFO",
			"MOTION", "MERGE_MOTION", "STRING", "STRING_MODE", "SENSOR_LIST", "MERGE_MOTION_V2", "MOTION_ACC",
			"MOTION_ALL" };

	/** A message received from the phone: its type name, payload and decoded text. */
	public static class Received {
		public final String type;
		public final ByteBuffer data;
		public final String text;
		public final boolean udp;

		Received(String type, byte[] data, String text, boolean udp) {
			this.type = type;
			this.data = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
			this.text = text;
			this.udp = udp;
		}
	}

	/** The phone's broadcast: where its TCP server is and whether a PC is connected. */
	public static class Broadcast {
		public final InetAddress address;
		public final int tcpPort;
		public final int state;
		public final String name;

		Broadcast(InetAddress address, int tcpPort, int state, String name) {
			this.address = address;
			this.tcpPort = tcpPort;
			this.state = state;
			this.name = name;
		}
	}

	/** A game button the PC configured: its id, date number, type and position. */
	static class ButtonSpec {
		int id, date, type, x, y;
	}

	private final PrintStream out;
	private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();
	private final Map<Integer, ButtonSpec[]> configuredButtons = new HashMap<>();
	private final Map<Integer, Integer> configuredDates = new HashMap<>();
	private DatagramSocket broadcastSocket;
	private DatagramSocket udpSocket;
	private Socket socket;
	private int messageId = 0;
	private int lastConfiguredView = 0;

	public PcClient(PrintStream out) {
		this.out = out;
	}

	/** Waits for one broadcast packet of the phone (128 bytes) and prints it. */
	public synchronized Broadcast receiveBroadcast(int timeoutMillis) throws IOException {
		if (broadcastSocket == null) {
			broadcastSocket = new DatagramSocket(null);
			broadcastSocket.setReuseAddress(true);
			broadcastSocket.bind(new java.net.InetSocketAddress(BROADCAST_PORT));
		}
		broadcastSocket.setSoTimeout(timeoutMillis);
		byte[] buffer = new byte[128];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		broadcastSocket.receive(packet);
		int port = ((buffer[5] & 0xff) << 8) | (buffer[6] & 0xff);
		int end = 8;
		while (end < buffer.length && buffer[end] != 0)
			end++;
		Broadcast found = new Broadcast(packet.getAddress(), port, buffer[7],
				new String(buffer, 8, end - 8, StandardCharsets.UTF_8));
		out.printf("BROADCAST from %s: protocol %02x%02x%02x%02x v%d, tcp port %d, state %d, device %s%n",
				found.address.getHostAddress(), buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], found.tcpPort,
				found.state, found.name);
		return found;
	}

	/** Opens the UDP receiver, then connects to the phone's TCP server and starts reading. */
	public void connect(InetAddress host, int tcpPort) throws IOException {
		openUdp(DEFAULT_UDP_PORT);
		socket = new Socket(host, tcpPort);
		out.println("CONNECTED to " + host.getHostAddress() + ":" + tcpPort);
		Thread reader = new Thread(this::readTcp, "PC TCP reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void openUdp(int port) throws SocketException {
		final DatagramSocket udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new java.net.InetSocketAddress(port));
		DatagramSocket old = udpSocket;
		udpSocket = udp;
		if (old != null)
			old.close();
		Thread reader = new Thread(() -> readUdp(udp), "PC UDP reader " + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void readTcp() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[HEADER_LENGTH];
			while (true) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
				byte[] data = new byte[h.getInt(13)];
				in.readFully(data);
				Received message = decode(header[4], data, false);
				if ("REQUESTVIEW".equals(message.type))
					returnView(message.data);
			}
		} catch (IOException e) {
			out.println("DISCONNECTED: " + e.getMessage());
		}
	}

	private void readUdp(DatagramSocket udp) {
		byte[] buffer = new byte[65536];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				ByteBuffer b = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).order(ByteOrder.nativeOrder());
				int type = b.get(4);
				if (TYPES[type].equals("MOTION_ACC") || TYPES[type].equals("MOTION_ALL")) {
					// merged motion v2: the datagram holds whole messages one after another
					int count = 0;
					StringBuilder text = new StringBuilder();
					while (b.remaining() >= HEADER_LENGTH) {
						int length = b.getInt(b.position() + 13);
						byte[] item = new byte[length];
						b.position(b.position() + HEADER_LENGTH);
						b.get(item);
						text.append(count++ == 0 ? "" : " | ").append(motionV2(item));
					}
					record(new Received(TYPES[type], new byte[count], "list of " + count + ": " + text, true));
				} else {
					byte[] data = new byte[b.getInt(13)];
					b.position(HEADER_LENGTH);
					b.get(data, 0, Math.min(data.length, b.remaining()));
					decode(b.get(4), data, true);
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private static String motionV2(byte[] item) {
		StringBuilder s = new StringBuilder("acc " + (item[0] & 0xff) + "," + (item[1] & 0xff) + "," + (item[2] & 0xff));
		if (item.length >= 15) {
			ByteBuffer b = ByteBuffer.wrap(item).order(ByteOrder.LITTLE_ENDIAN);
			s.append(" gyro");
			for (int i = 3; i < 15; i += 2)
				s.append(i == 9 ? " mag " : i == 3 ? " " : ",").append(b.getShort(i) & 0xffff);
		}
		return s.toString();
	}

	private Received decode(int type, byte[] data, boolean udp) {
		String name = type >= 0 && type < TYPES.length ? TYPES[type] : "UNKNOWN(" + type + ")";
		ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		String text;
		switch (name) {
		case "UDID":
			text = "udid " + ascii(data, 0, 64) + ", protocol 0x" + Integer.toHexString(b.getShort(64))
					+ ", oem " + b.getShort(66);
			break;
		case "CONNECT":
			text = "pin correct " + (data[0] == 1);
			break;
		case "SENSOR_LIST":
		case "EXTINFO":
			text = ascii(data, 0, data.length);
			break;
		case "SCREENRESOLUTION":
			text = b.getInt(0) + "x" + b.getInt(4);
			break;
		case "REQUESTVIEW": {
			StringBuilder s = new StringBuilder("view " + b.getShort(1) + ", date " + b.getInt(3) + ", buttons");
			for (int i = 0; i < 12; i++)
				if (b.getInt(7 + 4 * i) == 1)
					s.append(' ').append(i);
			text = s.toString();
			break;
		}
		case "KEYBOARD":
			text = "key " + (data[0] & 0xff) + " '" + (char) (data[0] & 0xff) + "'";
			break;
		case "SWITCHVIEW":
			text = "view " + b.getShort(0) + ", ok " + data[2];
			break;
		case "UDPCHANGEPORT":
			text = "port " + (b.getShort(0) & 0xffff);
			break;
		case "ACCELEROMETER":
			text = String.format("x %.3f, y %.3f, z %.3f", b.getDouble(0), b.getDouble(8), b.getDouble(16));
			break;
		case "TOUCH": {
			StringBuilder s = new StringBuilder("count " + data[0]);
			for (int i = 0; i < data[0] && 1 + 18 * (i + 1) <= data.length; i++) {
				int o = 1 + 18 * i;
				s.append(String.format(" [id %d at %d,%d phase %d taps %d]", b.getInt(o), b.getShort(o + 12),
						b.getShort(o + 14), data[o + 16], data[o + 17]));
			}
			text = s.toString();
			break;
		}
		case "KEYMAP": {
			StringBuilder s = new StringBuilder("view " + b.getShort(8) + ", button " + data[22] + " "
					+ (data[23] == 1 ? "down" : "up") + ", states ");
			for (int i = 0; i < 12; i++)
				s.append(data[10 + i]);
			text = s.toString();
			break;
		}
		case "STRING": {
			int count = b.getShort(0);
			char[] chars = new char[count];
			for (int i = 0; i < count; i++)
				chars[i] = (char) b.getShort(2 + 2 * i);
			text = "\"" + new String(chars) + "\"";
			break;
		}
		case "MOTION": {
			int count = data.length / 89;
			StringBuilder s = new StringBuilder("list of " + count + ":");
			for (int i = 0; i < count; i++)
				s.append(String.format(" [acc %.3f,%.3f,%.3f]", b.getDouble(89 * i), b.getDouble(89 * i + 8),
						b.getDouble(89 * i + 16)));
			text = s.toString();
			break;
		}
		default:
			text = data.length + " bytes";
		}
		return record(new Received(name, data, text, udp));
	}

	private Received record(Received message) {
		out.println((message.udp ? "UDP " : "TCP ") + message.type + ": " + message.text);
		received.add(message);
		return message;
	}

	private static String ascii(byte[] data, int from, int length) {
		int end = from;
		while (end < from + length && end < data.length && data[end] != 0)
			end++;
		return new String(data, from, end - from, StandardCharsets.ISO_8859_1);
	}

	/** Takes received messages until one of the given type arrives; null when none came in time. */
	public Received expect(String type, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			Received message = received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (message == null || message.type.equals(type))
				return message;
		}
	}

	/** Drops what was received so far. */
	public void clearReceived() {
		received.clear();
	}

	private synchronized void send(int type, ByteBuffer data) throws IOException {
		byte[] payload = data.array();
		write(packet(++messageId, type, payload));
		out.println("SENT " + TYPES[type] + " (" + payload.length + " bytes)");
	}

	/** One message as it goes on the wire: the 17-byte header (id, type, interval 0, length) and the payload. */
	public static byte[] packet(int id, int type, byte[] payload) {
		return ByteBuffer.allocate(HEADER_LENGTH + payload.length).order(ByteOrder.nativeOrder())
				.putInt(id).put((byte) type).putDouble(0).putInt(payload.length).put(payload).array();
	}

	/** Writes bytes onto the TCP connection as they are: a whole message, or a piece of one. */
	public synchronized void write(byte[] bytes) throws IOException {
		OutputStream os = socket.getOutputStream();
		os.write(bytes);
		os.flush();
	}

	private static ByteBuffer data(int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.nativeOrder());
	}

	public static int type(String name) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equals(name))
				return i;
		throw new IllegalArgumentException(name);
	}

	/** Runs one PC command line, e.g. "pin 0000", "view 2 1 3", "vibrate 2". */
	public void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		switch (w[0]) {
		case "pin":
			send(type("PIN"), data(2).putShort(0, Short.parseShort(w[1])));
			break;
		case "view": // view ID [DATE [BUTTONS [force]]]
			configureView(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1,
					w.length > 3 ? Integer.parseInt(w[3]) : 2, w.length > 4);
			break;
		case "remove":
			send(type("REMOVEVIEW"), data(2).putShort(0, Short.parseShort(w[1])));
			break;
		case "vibrate":
			send(type("VIBRATION"), data(1).put(0, Byte.parseByte(w[1])));
			break;
		case "frequency":
			send(type("FREQUENCY"), data(1).put(0, (byte) Integer.parseInt(w[1])));
			break;
		case "stringmode":
			send(type("STRING_MODE"), data(1).put(0, (byte) (w[1].equals("on") ? 1 : 0)));
			break;
		case "merge":
			send(type("MERGE_MOTION"), data(1).put(0, Byte.parseByte(w[1])));
			break;
		case "merge2": // merge2 COUNT acc|all
			send(type("MERGE_MOTION_V2"), data(2).put(0, Byte.parseByte(w[1])).put(1, (byte) (w[2].equals("all") ? 1 : 0)));
			break;
		case "udpport": {
			int port = Integer.parseInt(w[1]);
			openUdp(port);
			send(type("UDPCHANGEPORT"), data(2).putShort(0, (short) port));
			break;
		}
		case "keyconfirm":
			send(type("KEYCONFIRM"), data(8).putDouble(0, System.currentTimeMillis()));
			break;
		case "sensitivity":
			send(type("SENSITIVITY"), data(1).put(0, Byte.parseByte(w[1])));
			break;
		case "close":
			close();
			break;
		default:
			out.println("unknown command: " + line);
		}
	}

	/** Sends configure view: view id, date number and that many buttons (ids 100*view+slot). */
	public void configureView(int viewId, int date, int buttonCount, boolean force) throws IOException {
		ByteBuffer b = data(8 + 12 * 13);
		b.putShort(0, (short) viewId).putInt(2, date).put(6, (byte) buttonCount).put(7, (byte) (force ? 1 : 0));
		ButtonSpec[] buttons = new ButtonSpec[12];
		for (int i = 0; i < buttonCount; i++) {
			ButtonSpec button = new ButtonSpec();
			button.id = viewId * 100 + i;
			button.date = date;
			button.type = 2; // BUTTON_TYPE_TWO: off and on images
			button.x = 20 + (i % 3) * 100;
			button.y = 60 + (i / 3) * 100;
			buttons[i] = button;
			int o = 8 + 13 * i;
			b.putInt(o, button.id).putInt(o + 4, button.date).put(o + 8, (byte) button.type)
					.putShort(o + 9, (short) button.x).putShort(o + 11, (short) button.y);
		}
		configuredButtons.put(viewId, buttons);
		lastConfiguredView = viewId;
		configuredDates.put(viewId, date);
		send(type("CONFIGUREVIEW"), b);
	}

	/**
	 * Answers a request view with the view's background and the requested buttons' images. View id
	 * 0 asks for buttons only, of the view configured last.
	 */
	private void returnView(ByteBuffer request) throws IOException {
		int viewId = request.getShort(1);
		ButtonSpec[] buttons = configuredButtons.getOrDefault(viewId != 0 ? viewId : lastConfiguredView, new ButtonSpec[12]);
		ByteArrayOutputStream images = new ByteArrayOutputStream();
		ByteBuffer info = data(214);
		info.putShort(0, (short) viewId).putInt(2, configuredDates.getOrDefault(viewId, 0));
		if (viewId != 0) {
			byte[] background = solidBmp(320, 480, 0x20, 0x40, 0x20);
			info.putInt(6, background.length);
			images.write(background);
		}
		for (int i = 0; i < 12; i++) {
			ButtonSpec button = buttons[i];
			if (button == null || request.getInt(7 + 4 * i) != 1)
				continue;
			byte[] off = solidBmp(60, 60, 0x60, 0x60, 0xc0);
			byte[] on = solidBmp(60, 60, 0xff, 0xa0, 0x00);
			info.putInt(10 + 4 * i, button.id).putInt(58 + 4 * i, button.date).put(106 + i, (byte) button.type)
					.putInt(118 + 4 * i, off.length).putInt(166 + 4 * i, on.length);
			images.write(off);
			images.write(on);
		}
		ByteBuffer all = data(214 + images.size());
		all.put(info.array()).put(images.toByteArray());
		send(type("RETURNVIEW"), all);
	}

	/** A 24-bit BMP of one colour. */
	public static byte[] solidBmp(int width, int height, int r, int g, int b) {
		int row = (width * 3 + 3) & ~3;
		ByteBuffer bmp = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(row * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				bmp.put((byte) b).put((byte) g).put((byte) r);
			bmp.position(bmp.position() + row - width * 3);
		}
		return bmp.array();
	}

	public void close() throws IOException {
		if (socket != null)
			socket.close();
		if (udpSocket != null)
			udpSocket.close();
		if (broadcastSocket != null)
			broadcastSocket.close();
		broadcastSocket = null;
		out.println("CLOSED");
	}

	/** Finds the phone, connects, then runs the commands read from standard input. */
	public static void main(String[] args) throws Exception {
		PcClient pc = new PcClient(System.out);
		Broadcast phone = pc.receiveBroadcast(60000);
		pc.connect(phone.address, phone.tcpPort);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.isBlank())
				pc.command(line);
		}
		pc.close();
	}
}

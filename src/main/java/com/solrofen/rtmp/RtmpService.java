/*
 * connect runs the setup on one socket in strict order, each step waiting in waitFor for the
 * server's answer before the next is sent. After that, the two writers wrap each frame in a
 * one-byte FLV tag header and push it through writeMessage. The socket is written only from
 * synchronized methods, so one message's chunks leave together. readMessage keeps per-chunk-stream
 * state in inChunks and the server's chunk size in inChunkSize, both used only while connect
 * waits. A write failure clears publishing and closes the socket, after which the writers return
 * at once.
 */
package com.solrofen.rtmp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Publishes one live stream over RTMP: handshake, connect to the application, createStream,
 * publish the file name, then FLV video (Sorenson H.263) and audio (Nellymoser 8 kHz mono)
 * messages with the caller's millisecond timestamps. A host may carry ":port", 1935 otherwise.
 */
public class RtmpService {
	private static final String TAG = "RtmpService";
	/**
	 * C1, S1 and S2 each have this fixed size in the RTMP handshake.
	 */
	private static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Chunk size announced to the server in connect; writeMessage splits payloads at this size, so
	 * the two must stay equal.
	 */
	private static final int OUT_CHUNK_SIZE = 4096;
	/**
	 * RTMP message type ids: 1 set chunk size, 8 audio, 9 video, 20 AMF0 command.
	 */
	private static final int MSG_SET_CHUNK_SIZE = 1;
	private static final int MSG_AUDIO = 8;
	private static final int MSG_VIDEO = 9;
	private static final int MSG_COMMAND = 20;
	/**
	 * Chunk stream ids; each must stay below 64 because writeMessage writes only the one-byte
	 * basic header form, and 2 is the stream RTMP reserves for protocol control messages.
	 */
	private static final int CSID_CONTROL = 2;
	private static final int CSID_COMMAND = 3;
	private static final int CSID_STREAM = 4;
	private static final int CSID_AUDIO = 5;
	private static final int CSID_VIDEO = 6;
	/** Audio tag header: Nellymoser 8 kHz mono (5), 16-bit samples, one channel. */
	private static final int AUDIO_TAG_NELLYMOSER_8K = 0x52;
	/**
	 * Codec id in the low nibble of the FLV video tag byte.
	 */
	private static final int VIDEO_CODEC_SORENSON = 2;

	private final String host;
	private final int port;
	private final String app;
	private final String file;

	private Socket socket;
	private OutputStream out;
	private DataInputStream in;
	/**
	 * RTMP default chunk size for incoming data until the server sends Set Chunk Size.
	 */
	private int inChunkSize = 128;
	/**
	 * Message stream id returned by createStream; publish and all media go on it.
	 */
	private int streamId;
	/**
	 * Set only after the server confirms publishing; the writers drop frames while it is false.
	 */
	private volatile boolean publishing;
	/**
	 * Per chunk stream id, the length, type and partial payload of the message being received,
	 * since later chunks of a message may carry only a one-byte header.
	 */
	private final Map<Integer, InChunk> inChunks = new HashMap<Integer, InChunk>();

	public RtmpService(String host, String app, String file) {
		// Example: "srv:1940" gives host "srv" and port 1940; a string with no colon keeps port
		// 1935.
		int colon = host.lastIndexOf(':');
		this.host = colon < 0 ? host : host.substring(0, colon);
		this.port = colon < 0 ? 1935 : Integer.parseInt(host.substring(colon + 1));
		this.app = app;
		this.file = file;
	}

	/** Connects and starts publishing; false (and closed) when any step fails. */
	public synchronized boolean connect() {
		try {
			socket = new Socket();
			// Connecting and each later read give up after 10 seconds, so a server that never
			// answers makes waitFor throw SocketTimeoutException and connect return false.
			socket.connect(new InetSocketAddress(host, port), 10000);
			socket.setSoTimeout(10000);
			// Disables Nagle's algorithm so small audio and command messages go out without
			// waiting to be merged.
			socket.setTcpNoDelay(true);
			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());
			handshake();

			// Big-endian 4-byte size: 4096 becomes 0, 0, 0x10, 0. It must go out before any
			// message longer than the default 128 bytes, since the server splits our chunks by the
			// size it knows.
			byte[] chunkSize = { 0, 0, (byte) (OUT_CHUNK_SIZE >> 8), (byte) OUT_CHUNK_SIZE };
			writeMessage(CSID_CONTROL, MSG_SET_CHUNK_SIZE, 0, 0, chunkSize, chunkSize.length);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("app", app);
			params.put("type", "nonprivate");
			params.put("flashVer", "FMLE/3.0 (compatible; plbv5)");
			params.put("tcUrl", "rtmp://" + host + ":" + port + "/" + app);
			sendCommand(CSID_COMMAND, 0, "connect", 1, params);
			waitFor("_result", 1);

			sendCommand(CSID_COMMAND, 0, "createStream", 2, null);
			// The _result for createStream holds the name, the transaction, a null command object
			// and then the new stream id as an AMF0 number at index 3.
			streamId = ((Double) waitFor("_result", 2).get(3)).intValue();

			// publish is the first command on the new message stream: a null object, the stream
			// name, then "live". The server answers with onStatus rather than _result, so waitFor
			// matches its code.
			sendCommand(CSID_STREAM, streamId, "publish", 0, null, file, "live");
			waitFor("NetStream.Publish.Start", 0);
			publishing = true;
			Log.i(TAG, "publishing " + file + " on stream " + streamId);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "connect failed: " + e);
			// Closing here leaves socket null, so a later disconnect only closes again.
			close();
			return false;
		}
	}

	/** Ends the stream and closes the connection. */
	public synchronized void disconnect() {
		// deleteStream goes out only when connect fully succeeded; the stream id is boxed as
		// Double because Amf0.write encodes numbers only from Double.
		if (publishing) {
			publishing = false;
			try {
				sendCommand(CSID_COMMAND, 0, "deleteStream", 0, null, (double) streamId);
			} catch (IOException e) {
				Log.e(TAG, "deleteStream failed: " + e);
			}
		}
		close();
	}

	/** Sends one encoded Sorenson H.263 frame as an FLV video message. */
	public synchronized void writeFlvVideo(byte[] data, int length, long timestamp) {
		// Frames arriving before connect finishes or after a write failure are dropped here.
		if (!publishing || length <= 0) {
			return;
		}
		// Payload is one FLV tag byte followed by the frame; a key frame starts with 0x12, an
		// inter frame with 0x22.
		byte[] payload = new byte[length + 1];
		payload[0] = (byte) ((frameType(data, length) << 4) | VIDEO_CODEC_SORENSON);
		System.arraycopy(data, 0, payload, 1, length);
		writeMedia(CSID_VIDEO, MSG_VIDEO, timestamp, payload);
	}

	/** Sends one encoded Nellymoser frame as an FLV audio message. */
	public synchronized void writeAudioTag(byte[] data, int length, long timestamp) {
		if (!publishing || length <= 0) {
			return;
		}
		byte[] payload = new byte[length + 1];
		// 0x52 splits as format 5 in the high nibble, then 0, 1, 0 in the rate, size and channel
		// fields of the low nibble.
		payload[0] = (byte) AUDIO_TAG_NELLYMOSER_8K;
		System.arraycopy(data, 0, payload, 1, length);
		writeMedia(CSID_AUDIO, MSG_AUDIO, timestamp, payload);
	}

	/**
	 * Shared by both writers; once an IOException clears publishing, later frames return early in
	 * the writers instead of reaching the closed socket.
	 */
	private void writeMedia(int csid, int type, long timestamp, byte[] payload) {
		try {
			writeMessage(csid, type, streamId, timestamp, payload, payload.length);
		} catch (IOException e) {
			Log.e(TAG, "write failed, publishing stops: " + e);
			publishing = false;
			close();
		}
	}

	/**
	 * The FLV frame type of a Sorenson H.263 picture: 1 key frame, 2 inter frame, 3 disposable.
	 * The picture type follows the start code (17 bits), version (5), temporal reference (8) and
	 * size code (3), after a custom width and height when the size code is 0 or 1.
	 */
	static int frameType(byte[] data, int length) {
		// Too short to hold a picture header, so it is treated as an inter frame.
		if (length < 8) {
			return 2;
		}
		// Bits 30 to 32 hold the size code; with size code 2, for example, the picture type sits
		// at bits 33 and 34.
		int pos = 30;
		int size = bits(data, pos, 3);
		pos += 3;
		// Size code 0 carries an 8-bit width and height, code 1 a 16-bit width and height.
		if (size == 0) {
			pos += 16;
		} else if (size == 1) {
			pos += 32;
		}
		// H.263 picture types 0 intra, 1 inter and 2 disposable map to FLV frame types 1, 2 and 3.
		return bits(data, pos, 2) + 1;
	}

	/**
	 * Reads count bits, most significant first, from bit offset pos; pos 30 is bit 1 counting from
	 * the low end of byte 3.
	 */
	private static int bits(byte[] data, int pos, int count) {
		int value = 0;
		for (int i = 0; i < count; i++, pos++) {
			value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
		}
		return value;
	}

	/**
	 * Only the socket is closed; closing it also closes the streams taken from it.
	 */
	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed: " + e);
		}
		socket = null;
	}

	private void handshake() throws IOException {
		byte[] c1 = new byte[HANDSHAKE_SIZE];
		// C1 is random apart from an 8-byte header of a zero time field and a zero field.
		new Random().nextBytes(c1);
		for (int i = 0; i < 8; i++) {
			c1[i] = 0; // time and zero fields
		}
		// C0 is the version byte 3, sent together with C1 before anything is read.
		out.write(3);
		out.write(c1);
		out.flush();
		if (in.readUnsignedByte() != 3) {
			throw new IOException("server is not RTMP version 3");
		}
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		in.readFully(s1);
		// C2 echoes S1 back unchanged; S2, read next, is discarded.
		out.write(s1);
		out.flush();
		in.readFully(new byte[HANDSHAKE_SIZE]);
	}

	/**
	 * The body is the command name, the transaction number, the command object (null writes AMF0
	 * null) and any further arguments, in that order; numbers must be passed as Double.
	 */
	private void sendCommand(int csid, int msgStreamId, String name, double transaction,
			Map<String, Object> object, Object... args) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Amf0.write(body, name);
		Amf0.write(body, transaction);
		Amf0.write(body, object);
		for (Object arg : args) {
			Amf0.write(body, arg);
		}
		writeMessage(csid, MSG_COMMAND, msgStreamId, 0, body.toByteArray(), body.size());
	}

	/** Writes a whole message: a type 0 chunk header, then type 3 headers between chunks. */
	private void writeMessage(int csid, int type, int msgStreamId, long timestamp, byte[] payload, int length)
			throws IOException {
		// Timestamps at or above 0xFFFFFF put 0xFFFFFF in the 3-byte field and the real value in 4
		// extra bytes after the header and again after each continuation header.
		boolean extended = timestamp >= 0xFFFFFF;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(length + 32);
		// A csid below 64 with format bits 00 makes this the one-byte basic header of a type 0
		// chunk.
		buf.write(csid);
		writeInt(buf, extended ? 0xFFFFFF : (int) timestamp, 3);
		writeInt(buf, length, 3);
		buf.write(type);
		// The message stream id is the only little-endian field of the header.
		for (int i = 0; i < 4; i++) {
			buf.write(msgStreamId >> (8 * i)); // little endian
		}
		if (extended) {
			writeInt(buf, (int) timestamp, 4);
		}
		// Example: a 10000-byte payload goes out as 4096, 4096 and 1808 bytes, with a one-byte
		// 0xC0|csid header before the second and third.
		for (int offset = 0; offset < length; offset += OUT_CHUNK_SIZE) {
			if (offset > 0) {
				buf.write(0xC0 | csid);
				if (extended) {
					writeInt(buf, (int) timestamp, 4);
				}
			}
			buf.write(payload, offset, Math.min(OUT_CHUNK_SIZE, length - offset));
		}
		// The whole message is buffered and written at once, which, with the synchronized callers,
		// keeps other messages' chunks from landing between its chunks.
		buf.writeTo(out);
		out.flush();
	}

	/**
	 * Writes the low 'bytes' bytes of value big-endian; writeInt(buf, 300, 3) gives 0, 1, 0x2C.
	 */
	private static void writeInt(ByteArrayOutputStream buf, int value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) {
			buf.write(value >> (8 * i));
		}
	}

	/**
	 * Reads messages until the command "expected" with this transaction id arrives, or an
	 * onStatus whose code is "expected". An _error or a failing onStatus ends the wait.
	 */
	private List<Object> waitFor(String expected, double transaction) throws IOException {
		// Message types other than Set Chunk Size and commands are read and dropped.
		while (true) {
			InChunk message = readMessage();
			if (message.type == MSG_SET_CHUNK_SIZE) {
				// From here on, readMessage splits incoming chunks by the server's size.
				inChunkSize = (int) readInt(message.payload, 0, 4);
			} else if (message.type == MSG_COMMAND) {
				List<Object> command = Amf0.readAll(message.payload);
				String name = (String) command.get(0);
				Log.i(TAG, "server says " + command);
				// A reply matches only with the transaction number sent, so answers to other
				// transactions are skipped.
				if (name.equals(expected) && ((Double) command.get(1)) == transaction) {
					return command;
				}
				if (name.equals("_error")) {
					throw new IOException("server refused: " + command);
				}
				// onStatus carries its info object at index 3, after the name, the transaction and
				// a null object.
				if (name.equals("onStatus") && command.size() > 3 && command.get(3) instanceof Map) {
					Object code = ((Map<?, ?>) command.get(3)).get("code");
					if (expected.equals(code)) {
						return command;
					}
					// Any onStatus whose level is "error" ends the wait, whichever code was
					// expected.
					if ("error".equals(((Map<?, ?>) command.get(3)).get("level"))) {
						throw new IOException("server refused: " + code);
					}
				}
			}
		}
	}

	/**
	 * Big-endian unsigned read of up to 8 bytes; the 4 bytes 0, 0, 0x10, 0 give 4096.
	 */
	private static long readInt(byte[] data, int offset, int bytes) {
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/** The state of one incoming chunk stream. */
	private static class InChunk {
		/**
		 * length and type come from the last type 0 or 1 header on this chunk stream; read counts
		 * the payload bytes received so far.
		 */
		int length;
		int type;
		byte[] payload;
		int read;
	}

	private InChunk readMessage() throws IOException {
		while (true) {
			int first = in.readUnsignedByte();
			// The top two bits give the header format 0 to 3 and the low six the chunk stream id,
			// where 0 and 1 announce a 2- or 3-byte form.
			int fmt = first >> 6;
			int csid = first & 0x3F;
			if (csid == 0) {
				csid = 64 + in.readUnsignedByte();
			} else if (csid == 1) {
				// Example: bytes 1, 0x10, 0x02 give csid 64 + 16 + 512 = 592.
				csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
			}
			InChunk chunk = inChunks.get(csid);
			if (chunk == null) {
				chunk = new InChunk();
				inChunks.put(csid, chunk);
			}
			if (fmt <= 2) {
				// Formats 0, 1 and 2 carry 11, 7 and 3 header bytes; format 3 carries none and
				// reuses the stored length and type. The message stream id in a format 0 header is
				// not used.
				byte[] header = new byte[fmt == 0 ? 11 : fmt == 1 ? 7 : 3];
				in.readFully(header);
				long time = readInt(header, 0, 3);
				if (fmt <= 1) {
					chunk.length = (int) readInt(header, 3, 3);
					chunk.type = header[6] & 0xFF;
				}
				// An extended timestamp follows; it is read and dropped, since incoming timestamps
				// are not used.
				if (time == 0xFFFFFF) {
					in.readInt();
				}
			}
			// A finished or first message on this chunk stream starts a new buffer, leaving the
			// array returned earlier to its caller.
			if (chunk.payload == null || chunk.read == chunk.payload.length) {
				chunk.payload = new byte[chunk.length];
				chunk.read = 0;
			}
			// Example: a 300-byte message at chunk size 128 arrives as 128, 128 and 44 bytes, and
			// this loop returns only after the third.
			int count = Math.min(inChunkSize, chunk.length - chunk.read);
			in.readFully(chunk.payload, chunk.read, count);
			chunk.read += count;
			if (chunk.read == chunk.length) {
				return chunk;
			}
		}
	}

	/** AMF0, the encoding of RTMP command messages. */
	static class Amf0 {
		/**
		 * Only null, Double, String and Map values are written; any other value reaches the Map
		 * cast.
		 */
		static void write(ByteArrayOutputStream buf, Object value) throws IOException {
			if (value == null) {
				buf.write(5);
			} else if (value instanceof Double) {
				buf.write(0);
				long bits = Double.doubleToLongBits((Double) value);
				for (int i = 7; i >= 0; i--) {
					buf.write((int) (bits >> (8 * i)));
				}
			} else if (value instanceof String) {
				buf.write(2);
				writeKey(buf, (String) value);
			} else {
				buf.write(3);
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					writeKey(buf, (String) entry.getKey());
					write(buf, entry.getValue());
				}
				// An empty key followed by marker 9 ends the object.
				writeKey(buf, "");
				buf.write(9);
			}
		}

		private static void writeKey(ByteArrayOutputStream buf, String key) throws IOException {
			byte[] bytes = key.getBytes("UTF-8");
			buf.write(bytes.length >> 8);
			buf.write(bytes.length);
			buf.write(bytes, 0, bytes.length);
		}

		static List<Object> readAll(byte[] data) throws IOException {
			List<Object> values = new ArrayList<Object>();
			// A one-element array lets the nested read calls advance one shared position.
			int[] pos = { 0 };
			while (pos[0] < data.length) {
				values.add(read(data, pos));
			}
			return values;
		}

		private static Object read(byte[] data, int[] pos) throws IOException {
			int marker = data[pos[0]++] & 0xFF;
			switch (marker) {
			case 0:
				pos[0] += 8;
				// Marker 0 is eight big-endian bytes of an IEEE 754 double.
				return Double.longBitsToDouble(readInt(data, pos[0] - 8, 8));
			case 1:
				return data[pos[0]++] != 0;
			case 2:
				return readKey(data, pos);
			case 3:
			// Markers 3 (object) and 8 (ECMA array) share the key-value loop.
			case 8:
				if (marker == 8) {
					pos[0] += 4; // the array's count; its end marker is what counts
				}
				Map<String, Object> object = new HashMap<String, Object>();
				while (true) {
					String key = readKey(data, pos);
					// The end is an empty key directly followed by marker 9; an empty key followed
					// by any other value is stored like any other.
					if (key.length() == 0 && data[pos[0]] == 9) {
						pos[0]++;
						return object;
					}
					object.put(key, read(data, pos));
				}
			case 5:
			case 6:
				// Null and undefined both read as null.
				return null;
			default:
				throw new IOException("AMF0 type " + marker + " is not read here");
			}
		}

		private static String readKey(byte[] data, int[] pos) throws IOException {
			// String and key lengths are a 2-byte big-endian count of UTF-8 bytes.
			int length = (int) readInt(data, pos[0], 2);
			String key = new String(data, pos[0] + 2, length, "UTF-8");
			pos[0] += 2 + length;
			return key;
		}
	}
}

/*
 * Outgoing messages are built with Writer and marshalled into byte arrays. Incoming ones wrap the
 * array in a little-endian reader and unmarshall fields in a fixed order. Both sides must
 * therefore agree on field order, and reading stops at the last field without looking at any
 * leftover bytes.
 */
package io.galtalio.voiceengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Messages between AgoraAudio and the native engine. Byte layout, little-endian, the fields in the
 * order each class lists them:
 *   int     4 bytes
 *   String  an int length, then that many UTF-8 bytes (length -1: null)
 *   array   an int count, then each element
 *   message an int 1, then its fields; an int 0 for none
 */
public class MediaNativeReq {

	static class Writer {
		/**
		 * A message must fit in 256 bytes; ByteBuffer throws BufferOverflowException past that.
		 * The little-endian order set here must match reader.
		 */
		private ByteBuffer buf = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

		Writer putInt(int v) {
			buf.putInt(v);
			return this;
		}

		/**
		 * The length counts UTF-8 bytes, not chars: "ab" takes 4 + 2 = 6 bytes, and each Chinese
		 * character adds 3. null writes only the -1.
		 */
		Writer putString(String s) {
			if (s == null)
				return putInt(-1);
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			putInt(b.length);
			buf.put(b);
			return this;
		}

		byte[] toBytes() {
			// Copies only the written prefix, because the backing array is always 256 bytes long.
			byte[] out = new byte[buf.position()];
			System.arraycopy(buf.array(), 0, out, 0, out.length);
			return out;
		}
	}

	static ByteBuffer reader(byte[] data) {
		// Wraps without copying; the byte order must match Writer's, or every int comes out
		// byte-reversed.
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	static String getString(ByteBuffer in) {
		int length = in.getInt();
		// Any negative length means null, the inverse of putString's -1.
		if (length < 0)
			return null;
		byte[] b = new byte[length];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** This device's network: type (Connectivity), subtype, ssid, bssid, rssi, signalLevel, asu. */
	public static class MediaNetworkInfo {
		public int networkType, networkSubtype;
		public String ssid, bssid;
		public int rssi, signalLevel, asu;

		/**
		 * Kept apart from marshall so MediaAppContext can write these fields after its own
		 * presence flag.
		 */
		void writeTo(Writer w) {
			w.putInt(networkType).putInt(networkSubtype).putString(ssid).putString(bssid).putInt(rssi)
					.putInt(signalLevel).putInt(asu);
		}

		public byte[] marshall() {
			Writer w = new Writer();
			writeTo(w);
			return w.toBytes();
		}
	}

	/** What the app hands the engine on a join: networkInfo (a message). */
	public static class MediaAppContext {
		public MediaNetworkInfo networkInfo;

		public byte[] marshall() {
			Writer w = new Writer();
			// The flag tells the reader whether fields follow; a null networkInfo gives just four
			// zero bytes.
			w.putInt(networkInfo == null ? 0 : 1);
			if (networkInfo != null)
				networkInfo.writeTo(w);
			return w.toBytes();
		}
	}

	/** Engine loaded: codec. */
	public static class MediaCallParameters {
		public String codec;

		public void unmarshall(byte[] data) {
			codec = getString(reader(data));
		}
	}

	/** A setup step took elapsed ms. */
	public static class MediaResSetupTime {
		public int elapsed;

		public void unmarshall(byte[] data) {
			elapsed = reader(data).getInt();
		}
	}

	/** Audio from a peer: peer_uid, quality, delay, jitter, lost, lost2. */
	public static class PMediaResAudioQuality {
		public int peer_uid, quality, delay, jitter, lost, lost2;

		public void unmarshall(byte[] data) {
			ByteBuffer in = reader(data);
			peer_uid = in.getInt();
			quality = in.getInt();
			delay = in.getInt();
			jitter = in.getInt();
			lost = in.getInt();
			lost2 = in.getInt();
		}
	}

	/** Joined: sid (session id), uid, elapsed. */
	public static class PMediaResJoinMedia {
		public String sid;
		public int uid, elapsed;

		public void unmarshall(byte[] data) {
			ByteBuffer in = reader(data);
			// sid is a length-prefixed string, so uid begins right after its bytes.
			sid = getString(in);
			uid = in.getInt();
			elapsed = in.getInt();
		}
	}

	/** quality. */
	public static class PMediaResNetworkQuality {
		public int quality;

		public void unmarshall(byte[] data) {
			quality = reader(data).getInt();
		}
	}

	/** uid. */
	public static class PMediaResUserOffline {
		public int uid;

		public void unmarshall(byte[] data) {
			uid = reader(data).getInt();
		}
	}

	/**
	 * totalDuration (s), totalTxBytes, totalRxBytes, txKBitRate, rxKBitRate, networkQuality,
	 * avgDelay, avgLost, cpuTotalUsage, cpuAppUsage (both in 1/100 %).
	 */
	public static class PMediaResUpdateSessionStats {
		public int totalDuration, totalTxBytes, totalRxBytes, txKBitRate, rxKBitRate;
		public int networkQuality, avgDelay, avgLost, cpuTotalUsage, cpuAppUsage;

		public void unmarshall(byte[] data) {
			ByteBuffer in = reader(data);
			// Ten ints in order, 40 bytes in all; a shorter array makes getInt throw
			// BufferUnderflowException.
			totalDuration = in.getInt();
			totalTxBytes = in.getInt();
			totalRxBytes = in.getInt();
			txKBitRate = in.getInt();
			rxKBitRate = in.getInt();
			networkQuality = in.getInt();
			avgDelay = in.getInt();
			avgLost = in.getInt();
			cpuTotalUsage = in.getInt();
			cpuAppUsage = in.getInt();
		}
	}

	/** speakers (an array of uid, volume), mixVolume. */
	public static class PMediaResSpeakersReport {
		public static class Speaker {
			public int uid, volume;
		}

		public Speaker[] speakers;
		public int mixVolume;

		public void unmarshall(byte[] data) {
			ByteBuffer in = reader(data);
			// The count comes first and sizes the array: 2 speakers take 4 + 2 × 8 + 4 = 24 bytes,
			// with mixVolume last.
			speakers = new Speaker[in.getInt()];
			for (int i = 0; i < speakers.length; i++) {
				speakers[i] = new Speaker();
				speakers[i].uid = in.getInt();
				speakers[i].volume = in.getInt();
			}
			mixVolume = in.getInt();
		}
	}
}

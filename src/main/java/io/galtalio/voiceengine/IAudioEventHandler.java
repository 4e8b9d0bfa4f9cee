/*
 * All event methods are empty, so a subclass overrides only what it needs. SessionStats and
 * SpeakerInfo are plain public-field holders handed to onLeaveChannel, onUpdateSessionStats and
 * onSpeakersReport.
 */
package io.galtalio.voiceengine;

/**
 * What the voice engine tells its caller. The caller overrides the events it wants; calls come on
 * the engine's own thread.
 */
public abstract class IAudioEventHandler {

	/** Statistics of the current (or just left) call. */
	public static class SessionStats {
		public String codec;
		public int rtDelay, rtJitter, rtLost;
		public int avgDelay, avgLost;
		public int totalDuration;
		public int totalBytes;
		public int KBitRate;
		public double cpuAppUsage, cpuTotalUsage;
		public int networkQuality;
		public int callSetupTime;
	}

	/** The volume of one speaker. */
	public static class SpeakerInfo {
		public int uid;
		public int volume;
	}

	public void onLogEvent(int level, String message) {
	}

	public void onError(int error) {
	}

	public void onLoadAudioEngineSuccess() {
	}

	/**
	 * The parameters follow the order of the fields in MediaNativeReq.PMediaResAudioQuality.
	 */
	public void onAudioQuality(int uid, int quality, int delay, int jitter, int lost, int lost2) {
	}

	public void onJoinSuccess(String sid, int uid, int elapsed) {
	}

	public void onLeaveChannel(SessionStats stats) {
	}

	public void onNetworkQuality(int quality) {
	}

	public void onUserOffline(int uid) {
	}

	public void onUpdateSessionStats(SessionStats stats) {
	}

	public void onPeerConnected(int elapsed) {
	}

	public void onRecapStat(byte[] recap) {
	}

	/**
	 * speakers pairs each uid with a volume, like PMediaResSpeakersReport.Speaker.
	 */
	public void onSpeakersReport(SpeakerInfo[] speakers, int mixVolume) {
	}
}

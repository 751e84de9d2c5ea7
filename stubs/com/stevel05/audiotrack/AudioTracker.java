// Stand-in for an audio track library that no registry serves: android.media.AudioTrack.
package com.stevel05.audiotrack;

import android.media.AudioTrack;

import anywheresoftware.b4a.BA;

public class AudioTracker {
	private AudioTrack track;

	public int GetMinBuffersize(int sampleRate, int channelConfig, int audioFormat) {
		return AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	}

	public void Initialize(BA ba, int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize,
			int mode) {
		track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}

	public void SetPlaybackRate(int rate) {
		track.setPlaybackRate(rate);
	}

	public int GetState() {
		return track.getState();
	}

	public void Play() {
		track.play();
	}

	public int WriteByte(byte[] data, int offset, int length) {
		return track.write(data, offset, length);
	}

	public void Stop() {
		track.stop();
	}
}

// Stand-in for an audio record library that no registry serves: android.media.AudioRecord.
package stevel05.audiorecord;

import android.media.AudioRecord;

import anywheresoftware.b4a.BA;

public class AudioRecording {
	private AudioRecord record;

	public int GetMinBufferSize(int sampleRate, int channelConfig, int audioFormat) {
		return AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
	}

	public void Initialize(BA ba, int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
		record = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
	}

	public int GetState() {
		return record.getState();
	}

	public void StartRecording() {
		record.startRecording();
	}

	public void Stop() {
		record.stop();
	}

	public void release() {
		record.release();
	}

	/** A new array of length bytes, read from the microphone from offset on. */
	public byte[] ReadBytes(int offset, int length) {
		byte[] data = new byte[length];
		record.read(data, offset, length - offset);
		return data;
	}
}

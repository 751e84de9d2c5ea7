// Stand-in for the app runtime's audio streamer, which no registry serves: it reads the microphone
// on a thread, at 44100 Hz mono 16 bit, the format every device has. Nothing in this app asks it
// for an event, so what it reads goes to none.
package anywheresoftware.b4a.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioStreamer {
	private volatile AudioRecord record;

	public void StartRecording() {
		final int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		r.startRecording();
		record = r;
		new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[size];
				while (record == r && r.read(buffer, 0, size) >= 0) {
				}
				r.release();
			}
		}.start();
	}

	public void StopRecording() {
		AudioRecord r = record;
		record = null;
		if (r != null)
			r.stop();
	}
}

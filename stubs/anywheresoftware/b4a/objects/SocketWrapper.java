// Stand-in for the app runtime's network library, which no registry serves: a UDP socket over
// java.net.DatagramSocket.
package anywheresoftware.b4a.objects;

import android.os.Handler;
import android.os.Looper;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SocketWrapper {
	public static class UDPSocket {
		private DatagramSocket socket;
		private Thread receiver;

		/** Opens the socket on the port and raises prefix_packetarrived, on the main thread, for each packet received. */
		public void Initialize(final BA ba, String eventPrefix, int port, final int bufferSize) throws Exception {
			if (socket != null) {
				// the port is free once the receiving thread has let go of the socket
				Close();
				receiver.join();
			}
			final DatagramSocket s = new DatagramSocket(port);
			s.setBroadcast(true);
			socket = s;
			final String event = eventPrefix + "_packetarrived";
			final Handler main = new Handler(Looper.getMainLooper());
			receiver = new Thread() {
				@Override
				public void run() {
					try {
						while (true) {
							final UDPPacket packet = new UDPPacket();
							packet.packet = new DatagramPacket(new byte[bufferSize], bufferSize);
							s.receive(packet.packet);
							main.post(new Runnable() {
								@Override
								public void run() {
									ba.raiseEvent(UDPSocket.this, event, packet);
								}
							});
						}
					} catch (IOException closed) {
						// the socket was closed
					}
				}
			};
			receiver.start();
		}

		/** Does nothing when no socket was opened, as when the port was taken. */
		public void Close() {
			if (socket != null)
				socket.close();
		}

		public void Send(UDPPacket packet) throws IOException {
			socket.send(packet.packet);
		}

		public static class UDPPacket {
			private DatagramPacket packet;

			public void Initialize(byte[] data, String host, int port) throws IOException {
				packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
			}

			public byte[] getData() {
				return packet.getData();
			}

			public int getOffset() {
				return packet.getOffset();
			}

			public int getLength() {
				return packet.getLength();
			}
		}
	}
}

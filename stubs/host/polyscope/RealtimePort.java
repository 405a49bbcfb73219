// Stand-in for the robot controller's real-time port 30003: one packet per connection with the robot's current pose.
package polyscope;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Answers each connection with a length int and 138 doubles, in the controller's layout: actual joint
 * positions from double 31, actual TCP pose from double 55; the rest are 0.
 */
public class RealtimePort extends Thread {

	private static final int DOUBLES = 138;
	private final ServerSocket server;
	private volatile double[] packet = new double[DOUBLES];

	public RealtimePort() throws IOException {
		server = new ServerSocket(30003, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	/** The robot's current TCP pose (m, rad) and joints (rad). */
	public void set(double[] tcp, double[] joints) {
		double[] packet = new double[DOUBLES];
		System.arraycopy(joints, 0, packet, 31, 6);
		System.arraycopy(tcp, 0, packet, 55, 6);
		this.packet = packet;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(4 + 8 * DOUBLES);
				for (double value : packet) {
					out.writeDouble(value);
				}
				out.flush();
			} catch (IOException e) {
				// closed, or the reader went away
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}

/*
 * Unit tests for two network clients, run without the host. GetRobotRealtimeData reads one packet
 * that a local thread writes as the controller on loopback port 30003. YouRingXmlRpcInterface is
 * pointed at a port where nothing listens, to check the values each call returns on failure.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RobotAndDaemonLinksTest {

	@Test
	public void realtimeReaderTakesOnePacketApart() throws Exception {
		double[] joints = {0.1, -1.2, 1.3, -1.4, -1.5, 0.6};
		double[] tcp = {0.25, -0.4, 0.3, 0.01, 3.14, -0.02};
		double[] temperatures = {31, 32, 33, 34, 35, 36};
		// 1220 bytes, as newer controllers send: only the first 138 doubles are kept
		double[] packet = new double[152];
		// Indices count doubles after the 4-byte length. The reader is expected to take joints
		// from 31, TCP pose from 55, temperatures from 86, joint modes from 95 and speed scaling
		// from 117.
		System.arraycopy(joints, 0, packet, 31, 6);
		System.arraycopy(tcp, 0, packet, 55, 6);
		System.arraycopy(temperatures, 0, packet, 86, 6);
		// Per the assertion below, these codes map to RUNNING, IDLE, SHUTTING_DOWN, FAULT and
		// POWER_OFF, and 7 to UNKNOWN_CODE.
		System.arraycopy(new double[] {253, 255, 236, 252, 239, 7}, 0, packet, 95, 6);
		packet[117] = 0.5;
		GetRobotRealtimeData data = new GetRobotRealtimeData();
		// Binding fails if port 30003 is already taken on this machine; the backlog of 1 is enough
		// for the single connection readNow makes.
		try (ServerSocket server = new ServerSocket(30003, 1, InetAddress.getLoopbackAddress())) {
			Thread controller = new Thread(() -> {
				try (Socket socket = server.accept()) {
					DataOutputStream out = new DataOutputStream(socket.getOutputStream());
					// The length counts itself: 4 + 8 * 152 = 1220 bytes.
					out.writeInt(4 + 8 * packet.length);
					for (double value : packet) {
						out.writeDouble(value);
					}
				} catch (Exception e) {
					// This only ends the writer thread; a failed write shows up in the assertions
					// below.
					throw new IllegalStateException(e);
				}
			});
			controller.start();
			data.readNow();
			// join waits until the writer has finished before the server socket is closed.
			controller.join();
		}
		assertArrayEquals(joints, data.getActualJointPose(), 0);
		assertArrayEquals(tcp, data.getActualTcpPose(), 0);
		assertArrayEquals(temperatures, data.getJointTemperatures(), 0);
		assertArrayEquals(new String[] {"RUNNING", "IDLE", "SHUTTING_DOWN", "FAULT", "POWER_OFF", "UNKNOWN_CODE"}, data.getJointStatus());
		// The 0.5 written at index 117 is expected back as 50.0, a percentage.
		assertEquals(50.0, data.getSpeedScaling(), 1e-9);
	}

	@Test
	public void ringButtonReadsNotPressedWhileTheDaemonIsDown() throws Exception {
		int freePort;
		// Port 0 makes the system pick a free port, which is closed again right away so that
		// nothing listens on it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = server.getLocalPort();
		}
		YouRingXmlRpcInterface daemon = new YouRingXmlRpcInterface("127.0.0.1", Integer.toString(freePort));
		assertFalse(daemon.getIsBlueButtonPressed());
		// Failed calls are expected to give -1, false or null instead of throwing, and the
		// teach-mode setters below must not throw either.
		assertEquals(-1, daemon.intReturnMethod("get_daemon_state"));
		assertEquals(-1, daemon.intReturnMethod("set_leds_test_flag", 0));
		assertEquals(-1, daemon.intReturnMethod("set_buzzer_test_flag", 0, 0));
		assertFalse(daemon.boolReturnMethod("get_teach_mode"));
		assertNull(daemon.stringArrayReturnMethod("get_bluetooth_infos"));
		daemon.setTeachModeOn();
		daemon.setTeachModeOff();
	}
}

package com.ur.urcap.uring.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one packet from the controller's real-time interface on the local port. Getters return
 * values from the last read, so call readNow first.
 */
public class GetRobotRealtimeData {
	private String TCP_IP = "127.0.0.1";
	private int TCP_port = 30003; // 30003 = real-time data socket
	
	/**
	 * Slot 0 holds the length word and doubles start at slot 1. That gives room for 138 doubles,
	 * i.e. the first 4 + 138*8 = 1108 bytes of a packet; doubles after those are not read.
	 */
	private double RealtimeMessage[] = new double[139]; // the message content is Double type
	
	public void readNow(){
		readSocket();
	} 
	
	private void readSocket(){
		try (Socket socket = new Socket(TCP_IP, TCP_port)) {
			if (socket.isConnected()){
				
			}

			double data_available;
			int length;
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
		  
			// The leading int is the total packet length including itself. Integer division drops
			// any partial trailing bytes, e.g. 1108 -> (1108-4)/8 = 138 doubles.
			length = in.readInt();
			RealtimeMessage[0] = length;
			data_available = (length - 4)/8;
			
			for(int i=1;i<=data_available && i<RealtimeMessage.length;i++){
				RealtimeMessage[i] = in.readDouble();
			}

			in.close();
		  
			socket.close();
			} catch (IOException e) {
			  	// On failure, entries read before the error keep their new values and the rest
			  	// keep earlier ones, which are zeros before any successful read.
			  	System.out.println(e);
			}
	}
	  
	/**
	 * Indexes are slots in RealtimeMessage, which is shifted by one from the packet's double order
	 * because slot 0 holds the length.
	 */
	private enum RTinfo {
		// 2 components: index into RealtimeMessage, number of data values
		q_target(2, 6), 							// Target joint positions
		qd_target(8, 6),							// Target joint velocities
		qdd_target(14, 6),							// Target joint accelerations
		q_actual(32, 6),							// Actual joint positions
		qd_actual(38, 6),							// Actual joint velocities
		TCP_actual(56,6),							// Actual TCP pose (x,y,z rx,ry,rz)
		TCPd_actual(62, 6),							// Actual TCP speed
		TCP_force(68, 6), 							// Generalized forces in the TCP
		TCP_target(74, 6),							// Target TCP pose
		TCPd_target(80, 6),							// Target TCP speed
		temp_joint(87, 6),							// Temperature of each joint in degrees
		
		robotmode(95, 1),							// Current mode of the robot
		jointmode(96, 6),							// Joint control modes
		safetymode(97, 1),							// Current Safety mode of the robot
		tcp_accel(109, 3),
		
		speedscaling(118, 1),
		prgstate(132, 1); // Execution state of program
		
		private final int mIndex;
		private final int mCount;
		
		private RTinfo(int index, int count){
			mIndex = index;
			mCount = count;
		}

		private int index() {
			return mIndex;
		}

		private int count() {
			return mCount;
		}
	}

	public double[] getActualJointPose() {
		double[] val = new double[RTinfo.q_actual.count()];
		for (int i = 0; i < RTinfo.q_actual.count(); i++) {
			val[i] = RealtimeMessage[RTinfo.q_actual.index()+i];
		}
		return val;
	}
	
	public double[] getActualTcpPose() {
		double[] val = new double[RTinfo.TCP_actual.count()];
		for (int i = 0; i < RTinfo.TCP_actual.count(); i++) {
			val[i] = RealtimeMessage[RTinfo.TCP_actual.index()+i];
		}
		return val;
	}
	
	public double[] getJointTemperatures() {
		double[] val = new double[RTinfo.temp_joint.count()];
		for (int i = 0; i < RTinfo.temp_joint.count(); i++) {
			val[i] = RealtimeMessage[RTinfo.temp_joint.index()+i];
		}
		return val;
	}
	
	public String[] getJointStatus() {
		// Codes are matched as exact double keys. Anything unlisted maps to "UNKNOWN_CODE".
		Map<Double,String> jointStates = new HashMap<Double, String>(); 
			jointStates.put(236.0,"SHUTTING_DOWN"); 
			jointStates.put(237.0,"DUAL_CALIB_MODE"); 
			jointStates.put(238.0,"BACKDRIVE");
			jointStates.put(239.0,"POWER_OFF");
			jointStates.put(245.0,"NOT_RESPONDING");
			jointStates.put(246.0,"MOTOR_INIT");
			jointStates.put(247.0,"BOOTING");
			jointStates.put(248.0,"DUAL_CALIB_ERROR");
			jointStates.put(249.0,"BOOTLOADER");
			jointStates.put(250.0,"CALIBRATION_MODE");
			jointStates.put(252.0,"FAULT");
			jointStates.put(253.0,"RUNNING");
			jointStates.put(255.0,"IDLE");
		
		String[] val = new String[RTinfo.jointmode.count()];
		for (int i = 0; i < RTinfo.jointmode.count(); i++) {
			double code = RealtimeMessage[RTinfo.jointmode.index()+i];
			if (jointStates.containsKey(code)) {
				val[i] = jointStates.get(code);
			}
			else {
				val[i] = "UNKNOWN_CODE";
			}
		}
		return val;
	}
	
	public double getSpeedScaling() {
		double scaling = RealtimeMessage[RTinfo.speedscaling.index()];
		// Multiplied by 100, e.g. 0.5 -> 50.0.
		return scaling*100.0;
	}

}

/*
 * Turns presses of a ring-mounted button into a recorded robot path inside this program node.
 * While the view is open and the installation node is defined, a daemon timer polls the button
 * over XML-RPC every 100 ms and passes each check to the Swing event thread. On a rising edge, the
 * first press builds a locked MoveJ child holding the current pose, and each later press appends
 * another fixed waypoint to it. Closing the view stops the polling and turns teach mode off.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.nodes.builtin.MoveNode;
import com.ur.urcap.api.domain.program.nodes.builtin.WaypointNode;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveJMotionParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.BlendParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointMotionParameters;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointNodeConfig;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode.WaypointNodeConfigFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;
import com.ur.urcap.api.domain.program.structure.TreeStructureException;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.validation.ErrorHandler;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.AngularAcceleration;
import com.ur.urcap.api.domain.value.simple.AngularSpeed;
import com.ur.urcap.api.domain.value.simple.Length;
import com.ur.urcap.api.domain.value.simple.SimpleValueFactory;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

public class YouTeachNodeContribution implements ProgramNodeContribution {

	private final URCapAPI api;

	private boolean viewIsOpen = false;
	
	//Checkdaemon
	
	private Timer  checkDaemonTimer;
	
	// xml rpc client for the local YouRing server
	private YouRingXmlRpcInterface xmlRpc;
	
	// actual button state
	private boolean actButtonState;

	// previous button state
	private boolean prevButtonState;

	/**
	 * Set only by createSubtree, so addWaypoint depends on that having run first.
	 */
	private ProgramNodeFactory programNodeFactory;
	
	/**
	 * Null until the first press builds the MoveJ subtree, and it is how buttonPressed picks
	 * between creating the subtree and appending a waypoint.
	 */
	private TreeNode moveTreeNode;
	
	private GetRobotRealtimeData getRobotRealtimeData;
	
	private static final double SHARED_TOOL_SPEED = 250;
    private static final double SHARED_TOOL_ACCELERATION = 1200;

    private static final double SHARED_BLEND_RADIUS_IN_MM = 23;

	
	

	public YouTeachNodeContribution(URCapAPI api, DataModel model) {
		
		this.api = api;
		

	}

	@Override
	// Set the title which is displayed in the header on the GUI
	public String getTitle() {
		return "YouTeach";
	}

	@Override

	// Called when the view of this node is opened in PolyScope
	public void openView() {
		
		// The client and timer are created only when the installation node is defined; closeView
		// checks for null for that reason.
		if (isDefined()){
			getRobotRealtimeData = new GetRobotRealtimeData();
		
			// The button server is reached on the local host, port 7937, through the XML-RPC
			// wrapper.
			xmlRpc = new YouRingXmlRpcInterface("127.0.0.1", "7937");
			
			xmlRpc.setTeachModeOn();
		 
		// timer polls the button state every 100 ms
		checkDaemonTimer = new Timer(true);
		 
		// A delay of 0 makes the first check run at once, and the period repeats it every 100 ms.
		// invokeLater moves each check onto the event thread, so tree edits never run on the timer
		// thread. isDefined is checked again on every tick.
		checkDaemonTimer.schedule(new TimerTask() { 
				
				@Override
				public void run() {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							if(isDefined()){
								checkYouRingButton();
							}
						}
					});
				}
			}, 0, 100);

		 viewIsOpen = true;
		}
	}

	private void checkYouRingButton() {
		
			
			// Fires only on a rising edge. For the readings false, true, true, false, true,
			// buttonPressed runs twice. prevButtonState starts false, so a button already held
			// down when the view opens counts as a press on the first tick.
			actButtonState = xmlRpc.getIsBlueButtonPressed();
		 

			// check if button state changed to pressed
			if (actButtonState && actButtonState!= prevButtonState){
				
				buttonPressed();
			}
		
			// save previous button state
			prevButtonState = actButtonState;
				
	}

	
	//
	// called when button is pressed
	//
	
	private void buttonPressed() {

		if (moveTreeNode == null){
			
			// If adding the MoveJ fails, moveTreeNode stays null, so the next press tries to
			// create the subtree again.
			createSubtree();
			
		} else {
			
			addWaypoint();
		}
		
	}
	
	private void createSubtree(){
		
		ProgramModel programModel = api.getProgramModel();
		programNodeFactory = programModel.getProgramNodeFactory();
		TreeNode rootNode =  programModel.getRootTreeNode(this);
		// Locking the child sequence stops the user from reordering or removing the generated
		// children by hand.
		rootNode.setChildSequenceLocked(true);
		try {
			
			//
			//  setup nodeconfiguration
			//
			
			// create shared moveJ command
			MoveNode moveNode = programNodeFactory.createMoveNode();
			SimpleValueFactory valueFactory = api.getValueFactoryProvider().getSimpleValueFactory();
			// The MoveJ uses a joint speed of 60 deg/s and a joint acceleration of 80 deg/s², and
			// errors in either value are auto-corrected.
			AngularSpeed jointSpeed = valueFactory.createAngularSpeed(60.0, AngularSpeed.Unit.DEG_S);
			AngularAcceleration jointAcc = valueFactory.createAngularAcceleration(80, AngularAcceleration.Unit.DEG_S2);
			MoveJMotionParameters motionParameters = moveNode.getConfigFactory().createMoveJMotionParameters(jointSpeed, ErrorHandler.AUTO_CORRECT, jointAcc, ErrorHandler.AUTO_CORRECT);	     
			moveNode.setConfig(moveNode.getConfigFactory().createMoveJConfig(motionParameters));
			
			// Adding the MoveJ also gives it a first waypoint child, which the next step reads at
			// index 0 and overwrites with the current pose.
			moveTreeNode = rootNode.addChild(moveNode);

			// configure the first waypoint of the moveJ with the current pose
			WaypointNode waypointNode = (WaypointNode)moveTreeNode.getChildren().get(0).getProgramNode();    
		    
			
	        WaypointNodeConfigFactory waypointNodeConfigFactory = waypointNode.getConfigFactory();
	        
				
				// readNow comes before both getters so that the TCP pose and the joint values come
				// from the same sample. Elements 0 to 5 are read as metres and radians.
				getRobotRealtimeData.readNow();
				double[] tcp = getRobotRealtimeData.getActualTcpPose();
				double[] joints = getRobotRealtimeData.getActualJointPose();
				
				Pose actPose = api
						.getValueFactoryProvider()
						.getPoseFactory()
						.createPose(tcp[0], tcp[1], tcp[2], tcp[3], tcp[4], tcp[5], Length.Unit.M, Angle.Unit.RAD);
			
			
				JointPositions actJoints = api
						.getValueFactoryProvider()
						.getJointPositionFactory()
						.createJointPositions(joints[0], joints[1], joints[2], joints[3], joints[4], joints[5], Angle.Unit.RAD);
			
			// The waypoint has no blend and uses the shared motion parameters of its MoveJ.
			BlendParameters blendParameters = waypointNodeConfigFactory.createNoBlendParameters();
			WaypointMotionParameters wpMotionParameters = waypointNodeConfigFactory.createSharedMotionParameters();
			WaypointNodeConfig newWaypointNodeConfig = waypointNodeConfigFactory.createFixedPositionConfig(actPose, actJoints, blendParameters, wpMotionParameters);
		
			waypointNode.setConfig(newWaypointNodeConfig);
		
		} catch (TreeStructureException e) {
			
		}
	}
	
	private void addWaypoint(){
		
		// Builds the waypoint the same way as createSubtree does: a fresh real-time sample, a
		// fixed position, no blend and shared motion.
		WaypointNode waypointNode = programNodeFactory.createWaypointNode();   
	    
		
        WaypointNodeConfigFactory waypointNodeConfigFactory = waypointNode.getConfigFactory();
        
			
			getRobotRealtimeData.readNow();
			
			double[] tcp = getRobotRealtimeData.getActualTcpPose();
			double[] joints = getRobotRealtimeData.getActualJointPose();
			Pose actPose = api
				.getValueFactoryProvider()
				.getPoseFactory()
				.createPose(tcp[0], tcp[1], tcp[2], tcp[3], tcp[4], tcp[5], Length.Unit.M, Angle.Unit.RAD);
			
			
			JointPositions actJoints = api
				.getValueFactoryProvider()
				.getJointPositionFactory()
				.createJointPositions(joints[0], joints[1], joints[2], joints[3], joints[4], joints[5], Angle.Unit.RAD);
			
			
		BlendParameters blendParameters = waypointNodeConfigFactory.createNoBlendParameters();
    	WaypointMotionParameters wpMotionParameters = waypointNodeConfigFactory.createSharedMotionParameters();
        WaypointNodeConfig newWaypointNodeConfig = waypointNodeConfigFactory.createFixedPositionConfig(actPose, actJoints, blendParameters, wpMotionParameters);
		
		waypointNode.setConfig(newWaypointNodeConfig);
		
		// If the tree rejects the waypoint with no blend, it is rebuilt with shared blend
		// parameters and added again. A second failure only prints the stack trace, and that
		// waypoint is dropped.
		try {
			
			moveTreeNode.addChild(waypointNode);
			
		} catch (TreeStructureException e) {
			
			//			
			// set blend radius and try again
			//
			
        	blendParameters = waypointNodeConfigFactory.createSharedBlendParameters();
        	newWaypointNodeConfig = waypointNodeConfigFactory.createFixedPositionConfig(actPose, actJoints, blendParameters, wpMotionParameters);
			
			waypointNode.setConfig(newWaypointNodeConfig);
			
			try {
				
				moveTreeNode.addChild(waypointNode);
				
			} catch (TreeStructureException s) {
				
				s.printStackTrace();	
				
			}

		}

	}

	@Override
	// Called when the view of this node is closed in PolyScope
	public void closeView() {
		// Both fields are null if openView ran while the node was undefined, so each is checked
		// before use.
		if (checkDaemonTimer != null) {
			checkDaemonTimer.cancel();
		}
		 
		if (xmlRpc != null) {
			xmlRpc.setTeachModeOff();
		}

		viewIsOpen = false;

	}

	@Override
	// The node is defined when the YouRing installation node is defined.
	public boolean isDefined() {

		// Definition is taken from the YouRing installation node, so this node and its polling
		// follow that installation's state.
		UringInstallationNodeContribution uringInst = (UringInstallationNodeContribution) api
				.getInstallationNode(UringInstallationNodeContribution.class);

		return uringInst.isDefined();
	}

	@Override
	// This method is called when a program is generated to UR Script.
	public void generateScript(ScriptWriter writer) {

		// Generate all children
		writer.writeChildren();
	}

}

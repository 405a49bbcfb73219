// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.nodes.builtin.configurations.waypointnode;

import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;

public interface WaypointNodeConfigFactory {
	BlendParameters createNoBlendParameters();

	BlendParameters createSharedBlendParameters();

	WaypointMotionParameters createSharedMotionParameters();

	WaypointNodeConfig createFixedPositionConfig(Pose pose, JointPositions jointPositions,
			BlendParameters blendParameters, WaypointMotionParameters motionParameters);
}

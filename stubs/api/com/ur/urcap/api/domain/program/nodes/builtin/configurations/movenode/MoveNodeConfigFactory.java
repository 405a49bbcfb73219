// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode;

import com.ur.urcap.api.domain.validation.ErrorHandler;
import com.ur.urcap.api.domain.value.simple.AngularAcceleration;
import com.ur.urcap.api.domain.value.simple.AngularSpeed;

public interface MoveNodeConfigFactory {
	MoveJMotionParameters createMoveJMotionParameters(AngularSpeed jointSpeed, ErrorHandler speedErrorHandler,
			AngularAcceleration jointAcceleration, ErrorHandler accelerationErrorHandler);

	MoveNodeConfig createMoveJConfig(MoveJMotionParameters motionParameters);
}

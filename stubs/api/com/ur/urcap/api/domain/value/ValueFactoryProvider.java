// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.value;

import com.ur.urcap.api.domain.value.jointposition.JointPositionFactory;
import com.ur.urcap.api.domain.value.simple.SimpleValueFactory;

public interface ValueFactoryProvider {
	SimpleValueFactory getSimpleValueFactory();

	PoseFactory getPoseFactory();

	JointPositionFactory getJointPositionFactory();
}

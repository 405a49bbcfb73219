// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.nodes;

import com.ur.urcap.api.domain.program.nodes.builtin.MoveNode;
import com.ur.urcap.api.domain.program.nodes.builtin.WaypointNode;

public interface ProgramNodeFactory {
	MoveNode createMoveNode();

	WaypointNode createWaypointNode();
}

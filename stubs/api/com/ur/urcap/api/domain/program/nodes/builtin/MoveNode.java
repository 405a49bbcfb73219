// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.nodes.builtin;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveNodeConfig;
import com.ur.urcap.api.domain.program.nodes.builtin.configurations.movenode.MoveNodeConfigFactory;

public interface MoveNode extends ProgramNode {
	MoveNodeConfigFactory getConfigFactory();

	void setConfig(MoveNodeConfig config);
}

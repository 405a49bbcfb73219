// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.structure;

import com.ur.urcap.api.domain.program.nodes.ProgramNode;

import java.util.List;

public interface TreeNode {
	void setChildSequenceLocked(boolean locked);

	TreeNode addChild(ProgramNode programNode) throws TreeStructureException;

	List<TreeNode> getChildren();

	ProgramNode getProgramNode();
}

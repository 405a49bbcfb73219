// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.program.nodes.ProgramNodeFactory;
import com.ur.urcap.api.domain.program.structure.TreeNode;

public interface ProgramModel {
	ProgramNodeFactory getProgramNodeFactory();

	TreeNode getRootTreeNode(ProgramNodeContribution node);
}

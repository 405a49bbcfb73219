// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.script.ScriptWriter;

public interface ProgramNodeContribution {
	String getTitle();

	void openView();

	void closeView();

	boolean isDefined();

	void generateScript(ScriptWriter writer);
}

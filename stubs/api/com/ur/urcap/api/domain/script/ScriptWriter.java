// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.script;

public interface ScriptWriter {
	void appendLine(String line);

	void appendRaw(String text);

	void writeChildren();
}

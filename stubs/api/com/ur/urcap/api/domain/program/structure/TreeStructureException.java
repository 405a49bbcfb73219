// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.program.structure;

@SuppressWarnings("serial")
public class TreeStructureException extends Exception {
	public TreeStructureException(String message) {
		super(message);
	}
}

// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.validation;

public enum ErrorHandler {
	AUTO_CORRECT
}

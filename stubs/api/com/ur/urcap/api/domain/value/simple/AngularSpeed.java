// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.value.simple;

public interface AngularSpeed {
	enum Unit { DEG_S }
}

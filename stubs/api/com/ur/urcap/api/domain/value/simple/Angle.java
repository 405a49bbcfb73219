// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.value.simple;

public interface Angle {
	enum Unit { RAD }
}

// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain.value.simple;

public interface SimpleValueFactory {
	AngularSpeed createAngularSpeed(double value, AngularSpeed.Unit unit);

	AngularAcceleration createAngularAcceleration(double value, AngularAcceleration.Unit unit);
}

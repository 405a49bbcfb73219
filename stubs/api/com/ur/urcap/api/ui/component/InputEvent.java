// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputEvent {
	enum EventType { ON_PRESSED, ON_CHANGE }

	EventType getEventType();
}

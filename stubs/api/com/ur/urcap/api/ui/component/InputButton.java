// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputButton {
	void setText(String text);

	void setEnabled(boolean enabled);

	void setVisible(boolean visible);
}

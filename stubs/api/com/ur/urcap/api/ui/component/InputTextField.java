// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputTextField {
	String getText();

	void setText(String text);

	void setVisible(boolean visible);
}

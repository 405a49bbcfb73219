// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

public interface InputRadioButton {
	boolean isSelected();

	void setSelected();
}

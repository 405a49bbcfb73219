// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

public interface SelectDropDownList {
	void addItem(Object item);

	int getItemCount();

	int getSelectedIndex();

	void removeAllItems();

	void selectItemAtIndex(int index);

	void setEnabled(boolean enabled);
}

// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.ui.component;

import java.awt.image.BufferedImage;

public interface LabelComponent {
	void setText(String text);

	void setImage(BufferedImage image);

	void setVisible(boolean visible);
}

// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.contribution;

import java.net.URL;

public interface DaemonService {
	void init(DaemonContribution daemonContribution);

	URL getExecutable();
}

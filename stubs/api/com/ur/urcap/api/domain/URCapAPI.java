// Stand-in for PolyScope's URCap API: only what this plug-in calls.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.value.ValueFactoryProvider;

public interface URCapAPI {
	InstallationNodeContribution getInstallationNode(Class<? extends InstallationNodeContribution> type);

	ProgramModel getProgramModel();

	ValueFactoryProvider getValueFactoryProvider();
}

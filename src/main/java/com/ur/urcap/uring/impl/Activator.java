/*
 * Registers this URCap's services with the OSGi framework when the bundle starts: one installation
 * node service, three program node services and one daemon service. The daemon service object is
 * created first because the installation node service takes it in its constructor. Stopping the
 * bundle does nothing.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {

		UringDaemonService uringDaemonService = new UringDaemonService();
		// This installation node service holds the same daemon object that is registered as the
		// DaemonService below, so both refer to one instance.
		UringInstallationNodeService uringInstallationNodeService = new UringInstallationNodeService(uringDaemonService);

		context.registerService(InstallationNodeService.class, uringInstallationNodeService, null);
		context.registerService(ProgramNodeService.class, new UringProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new UringButtonsNodeService(), null);
		context.registerService(ProgramNodeService.class, new YouTeachNodeService(), null);
		context.registerService(DaemonService.class, uringDaemonService, null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// nothing to clean up
	}

}

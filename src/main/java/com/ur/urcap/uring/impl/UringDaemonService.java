/*
 * Describes the ring's helper daemon to the framework. init keeps the DaemonContribution and
 * installs the bundled daemon folder through it. getExecutable names main.py in that same folder
 * as the program to start, and getDaemon returns the stored contribution so callers can control
 * the daemon.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

public class UringDaemonService implements DaemonService {

	private DaemonContribution daemonContribution;

	@Override
	public void init(DaemonContribution daemonContribution) {
		System.out.println("Init Daemon Contribution");
		this.daemonContribution = daemonContribution;   
		try {
			// A MalformedURLException is only logged, so the folder stays uninstalled while init
			// returns normally.
			daemonContribution.installResource(new URL("file:com/ur/urcap/uring/impl/daemon/"));
			System.out.println("Install Resource Completed");
		} catch (MalformedURLException e) {
		    System.out.println("Exception, some problem with install resource");
		}
	}

	@Override
	public URL getExecutable() {
		try {
			// Points into the folder installed by init; the path must stay in step with the one in
			// init.
			return new URL("file:com/ur/urcap/uring/impl/daemon/main.py");
		} catch (MalformedURLException e) {
			System.out.println("Going to return null, some problem with UringDaemonService.getExecutable()");
		}
		// Reached only when the URL cannot be built.
		return null;
	}

	public DaemonContribution getDaemon() {
		return daemonContribution;
	}
}

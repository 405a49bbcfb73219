/*
 * Checks the built bundle jar named by the bundle.jar system property in two stages: first the
 * jar's manifest and packaged resources, then the services its activator registers once
 * BundleLoader has loaded it. The loader is stopped in a finally block, so a failed assertion does
 * not leave the bundle running for later tests.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Test;

import polyscope.BundleLoader;

public class BundleIT {

	/**
	 * Resolved when the class loads. If bundle.jar is unset, new File(null) throws
	 * NullPointerException and every test using this field fails to initialize, including those in
	 * OnHost.
	 */
	static final File JAR = new File(System.getProperty("bundle.jar"));

	@Test
	public void activatorRegistersTheNodesAndTheDaemon() throws Exception {
		try (JarFile jar = new JarFile(JAR)) {
			assertEquals(Activator.class.getName(), jar.getManifest().getMainAttributes().getValue("Bundle-Activator"));
			for (String name : new String[] {"installation.html", "programnode.html", "buttonsprogramnode.html",
					"youteach_program_node.html", "gray_led_24.png", "uring_robot.png", "buzzer.png", "daemon/main.py"}) {
				assertNotNull(name, jar.getEntry("com/ur/urcap/uring/impl/" + name));
			}
			// No class under com/ur/urcap/api may be packed into the bundle, so those types must
			// come from outside the jar at run time.
			assertFalse(Collections.list(jar.entries()).stream().anyMatch(e -> e.getName().startsWith("com/ur/urcap/api")));
		}
		BundleLoader loader = new BundleLoader(JAR);
		try {
			assertEquals("YouRing", loader.services(InstallationNodeService.class).get(0).getTitle());
			List<String> ids = new ArrayList<String>();
			for (ProgramNodeService service : loader.services(ProgramNodeService.class)) {
				ids.add(service.getId());
			}
			// The comparison is order-sensitive, so the loader must return the program node
			// services in exactly this order.
			assertEquals(Arrays.asList("YouRingNode", "YouRingButtonsNode", "YouTeach"), ids);
			assertTrue(loader.services(DaemonService.class).get(0).getExecutable().getPath().endsWith("daemon/main.py"));
		} finally {
			loader.stop();
		}
	}
}

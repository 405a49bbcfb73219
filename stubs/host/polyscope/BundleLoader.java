// Stand-in for PolyScope: the part that loads a plug-in bundle, in the real Felix framework.
package polyscope;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts a framework whose system bundle exports the Java platform and the URCap API packages,
 * installs and starts the bundle jar, and hands back the services it registered.
 */
public class BundleLoader {

	private static final String[] API_PACKAGES = {"contribution", "domain", "domain.data", "domain.program",
			"domain.program.nodes", "domain.program.nodes.builtin",
			"domain.program.nodes.builtin.configurations.movenode",
			"domain.program.nodes.builtin.configurations.waypointnode", "domain.program.structure",
			"domain.script", "domain.validation", "domain.value", "domain.value.jointposition",
			"domain.value.simple", "ui.annotation", "ui.component"};

	private final Framework framework;
	public final Bundle bundle;

	public BundleLoader(File jar) throws Exception {
		StringBuilder extra = new StringBuilder();
		for (String name : API_PACKAGES) {
			extra.append(extra.length() == 0 ? "" : ",").append("com.ur.urcap.api.").append(name);
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, extra.toString());
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		bundle = framework.getBundleContext().installBundle(jar.toURI().toString());
		bundle.start();
	}

	/** The services of this type that the bundle registered, in the order it registered them. */
	public <T> List<T> services(Class<T> type) throws Exception {
		BundleContext context = framework.getBundleContext();
		List<T> services = new ArrayList<T>();
		List<ServiceReference<T>> references = new ArrayList<ServiceReference<T>>(context.getServiceReferences(type, null));
		references.sort((a, b) -> Long.compare((Long) a.getProperty(Constants.SERVICE_ID), (Long) b.getProperty(Constants.SERVICE_ID)));
		for (ServiceReference<T> reference : references) {
			services.add(context.getService(reference));
		}
		return services;
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(5000);
	}
}

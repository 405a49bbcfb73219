/*
 * Base for the host-level tests. Before each test it writes ../programs/hello.script and starts a
 * PolyScope over the bundle at BundleIT.JAR; after each test it quits that host. Helpers send text
 * commands to the host, read widgets of the open view and daemon files, press ring buttons over
 * XML-RPC on port 7937, and poll conditions for up to 10 seconds.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Before;

import polyscope.BundleLoader;
import polyscope.PolyScope;
import polyscope.Widget;

/** Each test runs on a new host stand-in over the built bundle, with one script in ../programs. */
public abstract class OnHost {

	/**
	 * The tests expect this line at the head of script output; it points at the same XML-RPC port
	 * that pressRingButton calls.
	 */
	static final String RPC_LINE = "uring = rpc_factory(\"xmlrpc\",\"http://127.0.0.1:7937\")\n";
	protected PolyScope host;

	@Before
	public void startHost() throws Exception {
		File programs = new File("../programs");
		// mkdirs returns false if the folder already exists, which is harmless here. Files.write
		// then creates or truncates hello.script, so each test sees the same two lines.
		programs.mkdirs();
		Files.write(new File(programs, "hello.script").toPath(), "textmsg(\"hello\")\npopup(\"ring\")\n".getBytes());
		host = new PolyScope(new BundleLoader(BundleIT.JAR));
	}

	@After
	public void stopHost() throws Exception {
		host.quit();
	}

	/** Runs the commands and hands back what the last one printed. */
	protected String run(String... commands) throws Exception {
		// Only the last command's output is kept; with no commands the result is "".
		String out = "";
		for (String command : commands) {
			out = host.run(command);
		}
		return out;
	}

	protected Widget widget(String id) {
		return host.open.widgets.get(id);
	}

	protected String title() throws Exception {
		// The split takes a regex, so the parenthesis is escaped. For example, "YouRing: Led Off
		// (defined: true)" gives "YouRing: Led Off"; text without " (defined" comes back whole.
		return run("show").split(" \\(defined")[0];
	}

	protected void enableDaemon() throws Exception {
		run("open installation", "press btnEnableDaemon");
		// Blocks until the status label reads Running, failing after 10 seconds.
		waitFor(() -> widget("lblDaemonStatus").text.equals("YouRing: Running"));
	}

	protected String daemonLog() throws Exception {
		// The tests search this log for the daemon calls it records, such as set_leds_mode(...) ->
		// 0.
		return read(new File(host.daemon.folder, "output.log"));
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static void pressRingButton(String name) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:7937"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// Calls press_button with a name such as "blue" on the daemon. If nothing listens on 7937
		// this throws, failing the calling test.
		client.execute("press_button", new Object[] {name});
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so it runs at least once. Exceptions it
		// throws propagate, and fail ends the loop with an AssertionError after about 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(100);
		}
	}
}

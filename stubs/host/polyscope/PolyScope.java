// Stand-in for PolyScope, the robot's teach-pendant program: it loads the plug-in bundle and runs its nodes by typed commands.
package polyscope;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.program.ProgramModel;
import com.ur.urcap.api.domain.value.ValueFactoryProvider;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inits the daemon service with its own daemon runner, creates the installation node, creates each
 * program node the first time its view is opened and adds it to the program. Commands run on the
 * AWT event thread, as the user's input does in PolyScope.
 */
public class PolyScope implements URCapAPI {

	private static final String COMMANDS = "Commands: open installation|<program node id>, close, press <id>, "
			+ "select <id> <index>, type <id> <text>, show, script, tree, pose <x> <y> <z> <rx> <ry> <rz> <q1> ... <q6>, "
			+ "wait <ms>, quit";

	private final BundleLoader loader;
	public final Daemon daemon;
	private final InstallationNodeService installationService;
	public final View installation;
	private final Map<String, ProgramNodeService> services = new LinkedHashMap<String, ProgramNodeService>();
	public final Map<String, View> nodes = new LinkedHashMap<String, View>();
	public final Program program = new Program();
	private final RealtimePort port = new RealtimePort();
	public View open;

	public PolyScope(BundleLoader loader) throws Exception {
		this.loader = loader;
		// Only the first daemon service and the first installation node service the bundle
		// registered are used; PolyScope takes every service a bundle registers.
		DaemonService daemonService = loader.services(DaemonService.class).get(0);
		daemon = new Daemon(loader.bundle, daemonService);
		daemonService.init(daemon);
		installationService = loader.services(InstallationNodeService.class).get(0);
		Model model = new Model();
		installation = new View("installation", installationService.createInstallationNode(this, model), model,
				installationService.getHTML());
		for (ProgramNodeService service : loader.services(ProgramNodeService.class)) {
			services.put(service.getId(), service);
		}
	}

	public static void main(String[] args) throws Exception {
		PolyScope polyScope = new PolyScope(new BundleLoader(new File(args[0])));
		System.out.println("Installation node " + polyScope.installationService.getTitle() + ", program nodes "
				+ polyScope.services.keySet() + ". " + COMMANDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String result = line.trim().isEmpty() ? "" : polyScope.run(line);
			if (!result.isEmpty()) {
				System.out.println(result);
			}
		}
		polyScope.quit();
		System.exit(0);
	}

	/** Runs one command and hands back what it prints. */
	public String run(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("wait") && words.length == 2) {
			Thread.sleep(Long.parseLong(words[1]));
			return "";
		}
		String[] result = new String[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = command(words, line.trim());
			} catch (IllegalArgumentException e) {
				result[0] = e.getMessage();
			} catch (RuntimeException e) {
				e.printStackTrace();
				result[0] = "Error: " + e.getMessage();
			}
		});
		return result[0];
	}

	private String command(String[] words, String line) {
		String id = words.length > 1 ? words[1] : "";
		if (Arrays.asList("close", "press", "select", "type", "show").contains(words[0]) && open == null) {
			return "No view is open. " + COMMANDS;
		}
		switch (words[0] + " " + words.length) {
		case "open 2":
			return open(id);
		case "close 1":
			open.close();
			open = null;
			return "";
		case "press 2":
			open.press(id);
			return show();
		case "select 3":
			open.select(id, Integer.parseInt(words[2]));
			return show();
		case "show 1":
			return show();
		case "script 1":
			return script();
		case "tree 1":
			return tree();
		case "pose 13":
			double[] values = new double[12];
			for (int i = 0; i < 12; i++) {
				values[i] = Double.parseDouble(words[i + 1]);
			}
			port.set(Arrays.copyOfRange(values, 0, 6), Arrays.copyOfRange(values, 6, 12));
			return "";
		default:
			if (words[0].equals("type") && words.length >= 2) {
				open.type(id, line.substring(line.indexOf(id) + id.length()).trim());
				return show();
			}
			return "Unknown command: " + line + ". " + COMMANDS;
		}
	}

	private String open(String id) {
		// Each service gets at most one node, made on its first open and put at the end of the
		// program, while PolyScope lets the user insert any number of nodes anywhere in the tree.
		View view = id.equals("installation") ? installation : nodes.get(id);
		if (view == null) {
			ProgramNodeService service = services.get(id);
			if (service == null) {
				return "No node " + id + ". Known: installation, " + services.keySet();
			}
			try {
				Model model = new Model();
				ProgramNodeContribution node = service.createNode(this, model);
				view = new View(id, node, model, service.getHTML());
				program.add(node, service.isChildrenAllowed());
				nodes.put(id, view);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		if (open != null) {
			open.close();
		}
		open = view;
		view.open();
		return show();
	}

	/** The open node's title and isDefined, then its components. */
	private String show() {
		StringBuilder out = new StringBuilder();
		if (open.node instanceof ProgramNodeContribution) {
			ProgramNodeContribution node = (ProgramNodeContribution) open.node;
			out.append(node.getTitle()).append(" (defined: ").append(node.isDefined()).append(")\n");
		} else {
			out.append(installationService.getTitle()).append(" (defined: ").append(installationDefined()).append(")\n");
		}
		for (Widget widget : open.widgets.values()) {
			out.append(widget).append('\n');
		}
		return out.toString();
	}

	public boolean installationDefined() {
		try {
			return (Boolean) installation.node.getClass().getMethod("isDefined").invoke(installation.node);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The installation node's script, then each program node's in program order. */
	public String script() {
		Program.Script script = new Program.Script();
		((InstallationNodeContribution) installation.node).generateScript(script);
		for (View view : nodes.values()) {
			script.tree = program.getRootTreeNode((ProgramNodeContribution) view.node);
			((ProgramNodeContribution) view.node).generateScript(script);
		}
		return script.toString();
	}

	public String tree() {
		StringBuilder out = new StringBuilder();
		for (View view : nodes.values()) {
			out.append(((ProgramNodeContribution) view.node).getTitle()).append('\n');
			program.getRootTreeNode((ProgramNodeContribution) view.node).print(out, "  ");
		}
		return out.toString();
	}

	/** Closes the open view, stops the daemon, the real-time port and the framework. */
	public void quit() throws Exception {
		EventQueue.invokeAndWait(() -> {
			if (open != null) {
				open.close();
				open = null;
			}
		});
		daemon.stop();
		port.close();
		loader.stop();
	}

	@Override
	public InstallationNodeContribution getInstallationNode(Class<? extends InstallationNodeContribution> type) {
		return type.isInstance(installation.node) ? (InstallationNodeContribution) installation.node : null;
	}

	@Override
	public ProgramModel getProgramModel() {
		return program;
	}

	@Override
	public ValueFactoryProvider getValueFactoryProvider() {
		return program;
	}
}

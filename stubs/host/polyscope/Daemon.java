// Stand-in for PolyScope: the daemon runner that a DaemonService is given.
package polyscope;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * Copies the bundle folder it is told to install into a folder of its own and runs the service's
 * executable from there as a child process, its output going to output.log beside it.
 */
public class Daemon implements DaemonContribution {

	private final Bundle bundle;
	private final DaemonService service;
	public final File folder;
	private Process process;
	private boolean stopped;

	public Daemon(Bundle bundle, DaemonService service) throws IOException {
		this.bundle = bundle;
		this.service = service;
		this.folder = Files.createTempDirectory("daemon").toFile();
	}

	@Override
	public void installResource(URL url) {
		Enumeration<URL> entries = bundle.findEntries(url.getPath(), "*", true);
		while (entries != null && entries.hasMoreElements()) {
			URL entry = entries.nextElement();
			File file = new File(folder, entry.getPath());
			if (entry.getPath().endsWith("/")) {
				continue;
			}
			try (InputStream in = entry.openStream()) {
				file.getParentFile().mkdirs();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file.setExecutable(true);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot install " + entry, e);
			}
		}
	}

	/** The executable's path, resolved in this folder. */
	public File executable() {
		return new File(folder, service.getExecutable().getPath());
	}

	@Override
	public synchronized void start() {
		if (getState() == State.RUNNING) {
			return;
		}
		File executable = executable();
		try {
			process = new ProcessBuilder(executable.getPath()).directory(executable.getParentFile())
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(folder, "output.log")))
					.start();
			stopped = false;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start " + executable, e);
		}
	}

	@Override
	public synchronized void stop() {
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		stopped = true;
	}

	@Override
	public synchronized State getState() {
		if (process == null || stopped) {
			return State.STOPPED;
		}
		return process.isAlive() ? State.RUNNING : State.ERROR;
	}
}

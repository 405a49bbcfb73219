/*
 * Drives the installation node through text commands on the host from OnHost. The tests check the
 * files that enabling writes, the daemon state, which settings widgets are locked, the unpair
 * password prompt and the bluetooth status table. Each test starts with the daemon stopped. Status
 * texts are polled with waitFor rather than asserted once.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.contribution.DaemonContribution.State;

import java.io.File;

import org.junit.Test;

import polyscope.Widget;

public class InstallationNodeIT extends OnHost {

	@Test
	public void enableWritesTheSettingsAndStartsTheDaemon() throws Exception {
		// Per the expected XML, index 1 of color_mode_1, blink_1 and buzzer_1 yields r=255 g=0
		// b=0, Slow and On. custom_btn index 1 picks hello.script, which OnHost writes before each
		// test.
		run("open installation", "select color_mode_1 1", "select blink_1 1", "select buzzer_1 1", "select custom_btn 1",
				"press btnEnableDaemon");
		String config = read(new File("/root/uring_daemon_cfg.xml"));
		assertTrue(config, config.contains("<safety_mode mode_index=\"1\" r=\"255\" g=\"0\" b=\"0\" blink=\"Slow\" buzzer=\"On\"/>"));
		// The script file wraps hello.script's two lines in a def named
		// uring_custom_button_script, followed by an empty line, end and a blank line.
		assertEquals("def uring_custom_button_script():\ntextmsg(\"hello\")\npopup(\"ring\")\n\nend\n\n",
				read(new File("/root/uring_custom_button_script.script")));
		assertEquals(State.RUNNING, host.daemon.getState());
		// Once enabled, the settings and custom button widgets are disabled while the daemon runs.
		assertFalse(widget("color_mode_1").enabled);
		assertFalse(widget("custom_btn").enabled);
		waitFor(() -> widget("lblDaemonStatus").text.equals("YouRing: Running"));
		assertTrue(host.installationDefined());
	}

	@Test
	public void disableStopsTheDaemonAndUnlocksTheSettings() throws Exception {
		enableDaemon();
		// Unpair is pressed before disabling, and afterwards the password field must be hidden, so
		// disabling also dismisses the unpair prompt.
		run("press btnUnpair", "press btnDisableDaemon");
		assertEquals(State.STOPPED, host.daemon.getState());
		assertTrue(widget("color_mode_1").enabled);
		assertFalse(widget("txfPassword").visible);
		waitFor(() -> widget("lblDaemonStatus").text.equals("YouRing: Stopped"));
		assertFalse(host.installationDefined());
	}

	@Test
	public void statusTableShowsTheRing() throws Exception {
		enableDaemon();
		String table = Widget.plain(widget("bluetooth").text);
		assertTrue(table, table.contains("Driver infos: Ok, no errors to report Bluetooth infos: Paired and connected. "
				+ "No errors to report Ring MAC: 0.26.125.218.113.19 Signal Level: 71% Software version: 1.1.0 Firmware version: 1.2.5"));
	}

	@Test
	public void updateLogsReachesTheDaemon() throws Exception {
		enableDaemon();
		run("press btnLogs");
		// This log sits next to the daemon executable, not in the output.log that daemonLog reads.
		assertTrue(read(new File(host.daemon.executable().getParentFile(), "uring_daemon.log")).contains("get_daemon_state() -> 0"));
	}

	@Test
	public void unpairTakesOnlyThePassword() throws Exception {
		enableDaemon();
		// A wrong password must show the retry message, clear the field and send no
		// set_unpair_request to the daemon.
		run("press btnUnpair", "type txfPassword wrong", "press btnOk");
		assertEquals("Wrong password! Retry!", widget("lblPasswordMsg").text);
		assertEquals("", widget("txfPassword").text);
		assertFalse(daemonLog().contains("set_unpair_request"));
		// After the right password, the unpair button is disabled once the ring reports not
		// paired.
		run("type txfPassword PASSWORD_PLACEHOLDER", "press btnOk");
		waitFor(() -> !widget("btnUnpair").enabled);
		assertTrue(Widget.plain(widget("bluetooth").text).contains("Bluetooth infos: Not paired"));
		assertFalse(widget("txfPassword").visible);
	}

	@Test
	public void installationScriptAndProgramNodesUndefinedWhileStopped() throws Exception {
		// With the daemon stopped, the installation script is only the RPC line, and each program
		// node reports itself as not defined.
		assertEquals(RPC_LINE, run("script"));
		for (String id : new String[] {"YouRingNode", "YouRingButtonsNode", "YouTeach"}) {
			assertTrue(id, run("open " + id).contains("(defined: false)"));
		}
	}
}

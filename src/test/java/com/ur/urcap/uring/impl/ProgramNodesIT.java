/*
 * Tests the three program nodes through the host. It covers how the YouRingNode model maps to
 * script and its on/off toggle, and the node's Swing dialog with the numeric keypad for the
 * duration. It also covers the wait-button node's script and YouTeach adding waypoints on ring
 * button presses. Windows are found by title and components by type plus text or border title.
 * Every Swing access goes through onEdt, which runs the action on the event dispatch thread and
 * rethrows its exception in the test.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.Test;

import polyscope.Model;
import polyscope.Program;
import polyscope.Widget;

public class ProgramNodesIT extends OnHost {

	@Test
	public void youRingNodeWritesItsModelAndTogglesOnOff() throws Exception {
		run("open YouRingNode");
		// Setting values on the open node's model directly bypasses the view, so the script
		// reflects exactly these values.
		Model model = host.open.model;
		model.set("ledMode", 1);
		model.set("modeName", "Led Selector");
		model.set("isClockWise", false);
		model.set("flashFreq", 30);
		model.set("rotSpeed", 40);
		model.set("trail", 20);
		model.set("redRGB", 255);
		model.set("greenRGB", 128);
		model.set("blueRGB", 0);
		model.set("ledArray", 5);
		model.set("isDurContinuous", false);
		model.set("waitSeconds", 1500);
		model.set("isBuzzerOff", false);
		String buzzer = "uring.set_buzzer_mode(1,50,50,30,20)\n";
		// The set values appear in order as flashFreq 30, rotSpeed 40, trail 20, RGB 255,128,0,
		// ledArray 5 and waitSeconds 1500, since isDurContinuous is false.
		assertEquals(RPC_LINE + "uring.set_leds_mode(1,1,30,40,20,255,128,0,5,1500)\n" + buzzer, run("script"));

		// Switching off sends zeros with a duration of -1, retitles the node "Led Off" and
		// relabels the button On.
		run("press b_on_off");
		assertEquals("YouRing: Led Off", title());
		assertEquals("On", widget("b_on_off").text);
		assertTrue(Widget.plain(widget("cur_infos").text).startsWith("Ring Mode: Led Off"));
		assertEquals(RPC_LINE + "uring.set_leds_mode(1,0,0,0,0,0,0,0,0,-1)\n" + buzzer, run("script"));

		// Switching on again restores the model values, so off did not overwrite them; with
		// isDurContinuous true the duration becomes -1.
		model.set("isDurContinuous", true);
		run("press b_on_off");
		assertEquals("YouRing: Led Selector", title());
		assertTrue(Widget.plain(widget("cur_infos").text).startsWith("Ring Mode: Led Selector Total Slices: 1 Starting Led: 1"));
		assertEquals(RPC_LINE + "uring.set_leds_mode(1,1,30,40,20,255,128,0,5,-1)\n" + buzzer, run("script"));
	}

	@Test
	public void dialogTestsOnTheRingAndSavesWithBack() throws Exception {
		// The dialog's Test it! button calls the daemon, so this test starts it first.
		enableDaemon();
		JFrame dialog = openDialog();
		onEdt(() -> {
			find(dialog, AbstractButton.class, b -> "Led Selector".equals(b.getText())).doClick();
			find(dialog, JColorChooser.class, c -> true).setColor(new Color(255, 128, 0));
			find(dialog, JSlider.class, s -> title(s).equals("Beep Volume")).setValue(50);
			find(dialog, AbstractButton.class, b -> "Stop after:".equals(b.getText())).doClick();
			return null;
		});
		JTextField duration = enterOnKeypad(dialog, "1", "5", "0", "0", "Enter");
		waitFor(() -> duration.getText().equals("1500"));

		click(dialog, "Test it!");
		waitFor(() -> daemonLog().contains("set_leds_test_flag(1, 1) -> 0"));
		// 1073741823 = 2^30 - 1, all 30 LED bits set, the same as leds(0, 29) in GraphicRingTest;
		// 255,128,0 is the colour chosen above.
		waitFor(() -> daemonLog().contains("set_leds_mode(1, 0, 100, 50, 0, 255, 128, 0, 1073741823, 1500) -> 0"));
		click(dialog, "Stop it!");
		// Searching from the first test-on call means only a test-off logged after it counts. That
		// call is already known to be in the log, so indexOf is not -1.
		waitFor(() -> daemonLog().substring(daemonLog().indexOf("set_leds_test_flag(1, 1)")).contains("set_leds_test_flag(0, 0)"));

		// Back disposes the dialog, and the assertions below show it copies the settings into the
		// node's model.
		click(dialog, "Back");
		waitFor(() -> !dialog.isDisplayable());
		Model model = host.open.model;
		assertEquals(1, model.get("ledMode", -1));
		assertEquals(128, model.get("greenRGB", -1));
		assertEquals(1500, model.get("waitSeconds", -1));
		// The Beep Volume slider was set to 50; the expected stored duty cycle is 73 and the
		// summary shows 51%.
		assertEquals(73, model.get("buzzerDutyCycle", -1));
		assertEquals("YouRing: Led Selector", title());
		String summary = widget("cur_infos").text;
		// #ff8000 is hex for the chosen 255,128,0.
		assertTrue(summary, summary.contains("background-color:#ff8000"));
		assertTrue(summary, Widget.plain(summary).contains("Beep Volume: 51% Beep Frequency: 20% Beep Duration: 30% Duration [ms]: 1500"));
	}

	@Test
	public void dialogTestTakesTheStoredDurationForTextAndStopsOnTheEventThread() throws Exception {
		enableDaemon();
		run("open YouRingNode");
		host.open.model.set("waitSeconds", 700);
		JFrame dialog = openDialog();
		// Records one entry per action event of the Test it! button; two are expected, the click
		// and the stop that the tab switch brings, both on the dispatch thread.
		List<Boolean> clicksOnEventThread = new ArrayList<Boolean>();
		onEdt(() -> {
			find(dialog, AbstractButton.class, b -> "Led Selector".equals(b.getText())).doClick();
			find(dialog, AbstractButton.class, b -> "Stop after:".equals(b.getText())).doClick();
			// "1s" is not a number, so the test expects the node's stored 700 to be sent instead.
			durationField(dialog).setText("1s");
			find(dialog, AbstractButton.class, b -> "Test it!".equals(b.getText()))
					.addActionListener(e -> clicksOnEventThread.add(EventQueue.isDispatchThread()));
			return null;
		});
		click(dialog, "Test it!");
		// (?s) lets . cross newlines, so matches() can span the whole log; the last argument must
		// be 700.
		waitFor(() -> daemonLog().matches("(?s).*set_leds_mode\\(1, [^)]*, 700\\) -> 0.*"));
		onEdt(() -> {
			// Switching away from the first tab must stop the running test, which the next wait
			// checks in the log.
			find(dialog, JTabbedPane.class, t -> true).setSelectedIndex(1);
			return null;
		});
		waitFor(() -> daemonLog().substring(daemonLog().indexOf("set_leds_test_flag(1, 1)")).contains("set_leds_test_flag(0, 0)"));
		assertEquals("[true, true]", clicksOnEventThread.toString());
		click(dialog, "Back");
		waitFor(() -> !dialog.isDisplayable());
		// The unparsable text must not replace the stored duration.
		assertEquals(700, host.open.model.get("waitSeconds", -1));
	}

	@Test
	public void keypadCapsLargeNumbersAndClears() throws Exception {
		JFrame dialog = openDialog();
		// 3000000000 exceeds Integer.MAX_VALUE, 2147483647, and is expected to show as 2000000000.
		JTextField duration = enterOnKeypad(dialog, "3", "0", "0", "0", "0", "0", "0", "0", "0", "0", "Enter");
		waitFor(() -> duration.getText().equals("2000000000"));
		// CE clears the 5 just typed to 0, and Back stores that 0 in the model.
		enterOnKeypad(dialog, "5", "CE", "Enter");
		waitFor(() -> duration.getText().equals("0"));
		click(dialog, "Back");
		waitFor(() -> host.open.model.get("waitSeconds", -1) == 0);
	}

	@Test
	public void waitButtonNodeWaitsThenRunsTheChosenScript() throws Exception {
		// script_list index 1 is hello.script, written by OnHost; index 0 leaves only the wait
		// loop.
		run("open YouRingButtonsNode", "press rb_black_btn", "select script_list 1");
		assertEquals("YouRing: Wait black button", title());
		// The loop polls the daemon every 0.1 seconds until the black button reads pressed.
		String loop = RPC_LINE + "while (uring.get_black_btn_pressed() == 0):\n  sleep(0.1)\nend\n";
		assertEquals(loop + "textmsg(\"hello\")\npopup(\"ring\")\n", run("script"));
		// a program loaded with this node writes its script before the node's view opens
		Program.Script loaded = new Program.Script();
		// This writer gets the node's own lines only; in run("script") output, RPC_LINE comes
		// before them.
		new UringButtonsNodeContribution(host, host.open.model).generateScript(loaded);
		assertEquals(loop.substring(RPC_LINE.length()) + "textmsg(\"hello\")\npopup(\"ring\")\n", loaded.toString());
		run("select script_list 0");
		assertEquals(loop, run("script"));
	}

	@Test
	public void youTeachAddsAWaypointAtEachBluePress() throws Exception {
		enableDaemon();
		// The pose command takes six TCP values and then six joint values, as the waypoint tree
		// below shows; opening YouTeach turns teach mode on in the daemon.
		run("pose 0.1 -0.4 0.3 0 3.14 0 0 -1.57 1.57 -1.57 -1.57 0", "open YouTeach");
		waitFor(() -> daemonLog().contains("set_teach_mode_on() -> 0"));
		pressRingButton("blue");
		waitFor(() -> run("tree").contains("Waypoint"));
		// a release between the presses: the node polls every 100 ms and counts a new press only after one
		run("pose 0.2 -0.4 0.3 0 3.14 0 0.5 -1.57 1.57 -1.57 -1.57 0", "wait 300");
		pressRingButton("blue");
		// Two Waypoint occurrences split the tree text into three pieces.
		waitFor(() -> run("tree").split("Waypoint").length == 3);
		// The 60 deg/s and 80 deg/s2 of the move appear in the script in radians: 60*pi/180 =
		// 1.047198 and 80*pi/180 = 1.396263.
		assertEquals("YouTeach\n  (children locked)\n  MoveJ speed 60 deg/s, acceleration 80 deg/s2\n"
				+ "    Waypoint pose p[0.1, -0.4, 0.3, 0, 3.14, 0] joints [0, -1.57, 1.57, -1.57, -1.57, 0], no blend\n"
				+ "    Waypoint pose p[0.2, -0.4, 0.3, 0, 3.14, 0] joints [0.5, -1.57, 1.57, -1.57, -1.57, 0], no blend\n", run("tree"));
		// Closing the node turns teach mode off in the daemon.
		run("close");
		assertTrue(daemonLog().contains("set_teach_mode_off() -> 0"));
		assertEquals(RPC_LINE + "movej([0, -1.57, 1.57, -1.57, -1.57, 0], a=1.396263, v=1.047198)\n"
				+ "movej([0.5, -1.57, 1.57, -1.57, -1.57, 0], a=1.396263, v=1.047198)\n", run("script"));
	}

	@Test
	public void youTeachClosesAfterTheRingCameUpWhileItWasOpen() throws Exception {
		// YouTeach opens before the daemon is up and so reports not defined. After the
		// installation becomes defined, close must still succeed with empty output.
		assertTrue(run("open installation", "press btnEnableDaemon", "open YouTeach").contains("(defined: false)"));
		waitFor(() -> host.installationDefined());
		assertEquals("", run("close"));
	}

	private JFrame openDialog() throws Exception {
		run("open YouRingNode", "press b_uring");
		// The node's dialog is a JFrame titled DialogDemo, waited for for up to 10 seconds.
		return (JFrame) window("DialogDemo");
	}

	/** Clicks the duration field, which opens the keypad, and presses the keypad's buttons. */
	private JTextField enterOnKeypad(JFrame dialog, String... keys) throws Exception {
		JTextField duration = onEdt(() -> durationField(dialog));
		onEdt(() -> {
			// JTextField has no doClick, so a MOUSE_CLICKED event is dispatched at (5, 5) inside
			// the field.
			duration.dispatchEvent(new MouseEvent(duration, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			return null;
		});
		Window keypad = window("YouRing Numeric Keypad");
		for (String key : keys) {
			click(keypad, key);
		}
		return duration;
	}

	private static JTextField durationField(JFrame dialog) {
		// Matches the text field whose parent has a titled border reading Duration; the cast
		// assumes that parent is a JComponent.
		return find(dialog, JTextField.class, f -> title((JComponent) f.getParent()).equals("Duration"));
	}

	private static void click(Container window, String text) throws Exception {
		onEdt(() -> {
			// If no button has this text, find returns null and the NullPointerException is
			// rethrown by onEdt.
			find(window, AbstractButton.class, b -> text.equals(b.getText())).doClick();
			return null;
		});
	}

	private static String title(JComponent component) {
		// Gives "" for untitled components, so the equals checks in predicates never see null.
		return component.getBorder() instanceof TitledBorder ? ((TitledBorder) component.getBorder()).getTitle() : "";
	}

	private static Window window(String title) throws Exception {
		// The one-element array lets the lambda pass the result out; if several showing frames
		// match, the last one listed wins.
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JFrame && ((JFrame) window).getTitle().equals(title)) {
					found[0] = window;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The first component of this type, depth first, that matches. */
	private static <T> T find(Container container, Class<T> type, Predicate<T> match) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && match.test(type.cast(component))) {
				return type.cast(component);
			}
			// The component itself is tested before its children, and null comes back when nothing
			// matches.
			if (component instanceof Container) {
				T found = find((Container) component, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> action) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		// invokeAndWait blocks until the action finishes and throws an Error if called on the
		// dispatch thread itself. A Runnable cannot throw checked exceptions, so they are captured
		// here and rethrown below on the calling thread.
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = action.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}

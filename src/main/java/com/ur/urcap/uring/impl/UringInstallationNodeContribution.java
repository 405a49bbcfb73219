/*
 * Backs the installation screen for a ring device that a local daemon process drives. It stores,
 * in the DataModel, a color, blink and buzzer choice for each configurable safety mode and a
 * custom-button script choice, and it starts or stops the daemon. Enabling writes an XML
 * configuration file and a wrapped script file from those choices before starting the daemon, then
 * locks the configuration lists until the daemon is disabled. A timer posts updateUI to the AWT
 * event queue every two seconds. updateUI polls the daemon over XML-RPC for its state and device
 * data, redraws the status table and LED, and updates the shared running and device-ok flags that
 * isDefined reads. openView fills the lists, loads the script list and sets viewIsOpen, and the
 * handlers need that done before they act.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * All persistent state sits in the DataModel, under keys made from a SAFETY_MODES name plus the
 * suffix color, buzzer or blink. Connection and daemon status live only in fields and are rebuilt
 * by each updateUI poll.
 */
public class UringInstallationNodeContribution implements InstallationNodeContribution {

	// For debug purpose
	public static final boolean DEBUG_FLAG = false;
	
	/**
	 * Shown in the Software version row of the status table.
	 */
	private static final String swVersion = "1.1.0";
	
	/**
	 * Gives access to the daemon process. Its state selects the branch in updateUI and causes the
	 * early returns in enableDaemon and disableDaemon.
	 */
	private final UringDaemonService uringDaemonService;
	
	/**
	 * Holds the enable flag, the custom-button list index and one index per configurable mode and
	 * suffix. For example, the REDUCED color choice is stored under REDUCEDcolor.
	 */
	private DataModel model;

	//Timer for UI update
    private Timer uiTimer;
    
    /**
     * True between openView and closeView. While it is false, the select handlers do not write to
     * the model and updateUI leaves the widgets alone.
     */
    private boolean viewIsOpen;
    /**
     * Filled by searchUrScripts in the same order as the ddlCustomBtn items from index 1 on,
     * because item 0 is always None.
     */
    private File[] scriptFiles;
    
    /**
     * Set by initBluetoothLabel during openView and cleared by closeView. While it is false,
     * updateUI still polls but does not redraw the status table.
     */
    private boolean checkBluetoothInfos = false;
    
    // XML-RPC client
    private XmlRpcClientConfigImpl urXmlRpcClientCfg;
	/**
	 * Created by initXmlRpcClient, either in the constructor when the stored flag is enabled or on
	 * the first enableDaemon call. The handlers and updateUI call it directly.
	 */
	private XmlRpcClient urXmlRpcClient;
	
	// Daemon running lock object
	private Object runningDaemonLock = new Object();
	
	/**
	 * Both flags are read and written only under runningDaemonLock, so getDaemonRunning sees them
	 * as a consistent pair.
	 */
	private boolean bluetoothOkFlag = false;
	private boolean daemonIsRunning = false;
	
	@Input(id="btnEnableDaemon")
    private InputButton enableDaemonButton;
	@Input(id="btnDisableDaemon")
    private InputButton disableDaemonButton;
	@Input(id="btnLogs")
    private InputButton exportLogsButton;
	@Input(id="btnUnpair")
    private InputButton unpairButton;
	@Input(id="btnOk")
    private InputButton okButton;
	@Input(id="txfPassword")
    private InputTextField textFieldPassword;
	@Label(id="lblPasswordMsg")
	private LabelComponent passwordMsgLabel;
	@Label(id="lblDaemonStatus")
	private LabelComponent daemonStatusLabel;
	@Label(id="ledImage")
	private LabelComponent daemonStatusLed;
	@Label(id="bluetooth")
	private LabelComponent bluetoothLabel;
	
	// Drop down list for safety modes configuration
	// Safety Mode 0 ("NORMAL") has no drop down list in the GUI
	@Select(id = "color_mode_1")
	private SelectDropDownList ddlColorMode_1; // Safety Mode 1 ("REDUCED") 
	@Select(id = "color_mode_2")
	private SelectDropDownList ddlColorMode_2; // Safety Mode 2 ("PROTECTIVE_STOP") 
	@Select(id = "color_mode_3")
	private SelectDropDownList ddlColorMode_3; // Safety Mode 3 ("RECOVERY") 
	@Select(id = "color_mode_4")
	private SelectDropDownList ddlColorMode_4; // Safety Mode 4 ("SAFEGUARD_STOP") 
	@Select(id = "buzzer_1")
	private SelectDropDownList ddlBuzzer_1; // Safety Mode 1 ("REDUCED") 
	@Select(id = "buzzer_2")
	private SelectDropDownList ddlBuzzer_2; // Safety Mode 2 ("PROTECTIVE_STOP") 
	@Select(id = "buzzer_3")
	private SelectDropDownList ddlBuzzer_3; // Safety Mode 3 ("RECOVERY") 
	@Select(id = "buzzer_4")
	private SelectDropDownList ddlBuzzer_4; // Safety Mode 4 ("SAFEGUARD_STOP") 
	@Select(id = "blink_1")
	private SelectDropDownList ddlBlink_1; // Safety Mode 1 ("REDUCED") 
	@Select(id = "blink_2")
	private SelectDropDownList ddlBlink_2; // Safety Mode 2 ("PROTECTIVE_STOP") 
	@Select(id = "blink_3")
	private SelectDropDownList ddlBlink_3; // Safety Mode 3 ("RECOVERY") 
	@Select(id = "blink_4")
	private SelectDropDownList ddlBlink_4; // Safety Mode 4 ("SAFEGUARD_STOP") 
	@Select(id = "custom_btn")
	private SelectDropDownList ddlCustomBtn; // Custom Button assignment 
	

	// DataModel keys
	private static final String ENABLE_DAEMON = "enDaemon";
	/**
	 * This key is not read or written anywhere.
	 */
	private static final String DAEMON_RUNNING = "isDaemonRunning";
	private static final String CUSTOM_BTN_SCRIPT = "customBtnScript";

	/**
	 * The array index is the mode_index written to the XML file. Only indices 1 to 4 have
	 * drop-down lists, so the other modes read the model default of 0 unless the model already
	 * holds a value for them.
	 */
	private static final String[] SAFETY_MODES = {
	"NORMAL", "REDUCED", "PROTECTIVE_STOP", "RECOVERY",
	"SAFEGUARD_STOP", "SYSTEM_EMERGENCY_STOP",
	"ROBOT_EMERGENCY_STOP", "VIOLATION", "FAULT"
	};
	
	/**
	 * The item order sets the stored index, and entry i here is paired with Colors[i] in
	 * xmlWriter. Both arrays must keep the same ten entries in the same order.
	 */
	private final String[] COLORS = {"None", "<html><table><tr><td style=\"background-color:#ff0000;\">Red",
			"<html><table><tr><td style=\"background-color:#008000;\">Green",
			"<html><table><tr><td style=\"background-color:#0000ff;\">Blue",
			"<html><table><tr><td style=\"background-color:#ffff00;\">Yellow",
			"<html><table><tr><td style=\"background-color:#ffa500;\">Orange",
			"<html><table><tr><td style=\"background-color:#ff00ff;\">Pink",
			"<html><table><tr><td style=\"background-color:#800000;\">Brown",
			"<html><table><tr><td style=\"background-color:#00ffff;\">Light Blue",
			"<html><table><tr><td style=\"background-color:#800080;\">Purple"};
	/**
	 * Stored index 0 means Off. xmlWriter strips the HTML prefix, so the file gets Off or On.
	 */
	private final String[] BUZZER = {"<html><table><tr><td>Off", "<html><table><tr><td>On"};
	/**
	 * Stored index 0 means None. After the prefix is stripped, the XML blink attribute reads None,
	 * Slow, Medium or Fast.
	 */
	private final String[] BLINK = {"<html><table><tr><td>None", "<html><table><tr><td>Slow",
			"<html><table><tr><td>Medium", "<html><table><tr><td>Fast"};
	
	/**
	 * RGB triples written to the XML. Index 0, the None choice, becomes 0,0,0.
	 */
	private Color[] Colors = {new Color(0, 0, 0),
			Color.RED,
			Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.ORANGE,
            Color.PINK,
            new Color(128, 0, 0),
            new Color(0, 255, 255),
            new Color(128, 0, 128)
    };
	
	/**
	 * Indexed by element 0 of the device info array. Only index 0 lets the signal level show, and
	 * index 3 makes updateUI disable unpair.
	 */
	private final String[] BOARD_STATUS = {"Paired and connected. No errors to report",
			"Paired and connected. Generic error reported", "Paired but not connected", "Not paired"};

	/**
	 * Indexed by the code returned from get_daemon_state, where 0 means no error.
	 */
	private final String[] DAEMON_STATUS = {"Ok, no errors to report",
			"Usb key lost connection", "Usb is not connected or another device is trying to access to it"};	
	
	/**
	 * Stores the enabled flag before starting, so the constructor and later openView calls bring
	 * the daemon back up.
	 */
	@Input(id="btnEnableDaemon")
    public void onStartClick(InputEvent e) {
		
		if(e.getEventType() == InputEvent.EventType.ON_CHANGE){
			setDaemonEnable(true);	
			enableDaemon();
		 }
	}
	
	/**
	 * Asks the daemon to export its logs. The returned code is not checked, and a failure only
	 * prints a stack trace.
	 */
	@Input(id="btnLogs")
    public void onLogsClick(InputEvent e) {
		
		if(e.getEventType() == InputEvent.EventType.ON_CHANGE){
			try {
				Object[] params = null;
		    	Integer result = (Integer) urXmlRpcClient.execute("export_logs", params);
			} catch (XmlRpcException ex) {			
				ex.printStackTrace();
		} }
	}

	@Input(id="btnDisableDaemon")
    public void onStopClick(InputEvent e) {
		
		// Asks the daemon over XML-RPC to disable itself while its server is still up, and only
		// then stops the process. It also clears the stored flag and hides the password controls.
		if(e.getEventType() == InputEvent.EventType.ON_CHANGE){
			drawBluetoothInfoTable("N/A", "N/A", "N/A", "N/A", "N/A", "N/A", "N/A");
			try {				
				Object[] params = null;
				Integer result = (Integer) urXmlRpcClient.execute("disable_daemon", params);					
			} catch (XmlRpcException ex) {			
				ex.printStackTrace();
			}
			setDaemonEnable(false);
			disableDaemon();	
			okButton.setVisible(false);
			passwordMsgLabel.setVisible(false);
			textFieldPassword.setVisible(false);
		}
	}

	/**
	 * Only reveals the password field, message and Ok button; okButtonClick sends the actual
	 * request.
	 */
	@Input(id="btnUnpair")
    public void unpairButtonClick(InputEvent e) {
		
		if(e.getEventType() == InputEvent.EventType.ON_CHANGE){
			okButton.setText("Ok");				
			okButton.setVisible(true);
			passwordMsgLabel.setVisible(true);
			textFieldPassword.setVisible(true);
		}
	}
	@Input(id="btnOk")
    public void okButtonClick(InputEvent e) {
		
		if(e.getEventType() == InputEvent.EventType.ON_CHANGE){
			String password = textFieldPassword.getText();
			// The unpair request goes out only when the typed text matches the fixed string
			// exactly. Any other text, including an empty field, shows the retry message, and the
			// field is cleared in every case.
			if (password.compareTo("PASSWORD_PLACEHOLDER") == 0) {					
				passwordMsgLabel.setText("Password is correct! Unpairing...");
				try {														
					Object[] params = null;
			    	Integer result = (Integer) urXmlRpcClient.execute("set_unpair_request", params);
				} catch (XmlRpcException ex) {			
					ex.printStackTrace();
					passwordMsgLabel.setText("Unpairing failed! Retry!");
			} }
			else
				passwordMsgLabel.setText("Wrong password! Retry!");
			
			textFieldPassword.setText("");
		}
	}
	
	// Colors
	@Select(id = "color_mode_1")
	public void onddlColorMode_1_Change(SelectEvent e) {
		// Selection events are ignored while viewIsOpen is false. Selections made programmatically
		// during openView, before viewIsOpen is set, do not write back to the model.
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))		
			model.set(SAFETY_MODES[1] + "color", ddlColorMode_1.getSelectedIndex());			
	}
	@Select(id = "color_mode_2")
	public void onddlColorMode_2_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[2] + "color", ddlColorMode_2.getSelectedIndex());					
	}
	@Select(id = "color_mode_3")
	public void onddlColorMode_3_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[3] + "color", ddlColorMode_3.getSelectedIndex());		
	}
	@Select(id = "color_mode_4")
	public void onddlColorMode_4_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))		
			model.set(SAFETY_MODES[4] + "color", ddlColorMode_4.getSelectedIndex());			
	}
	
	// Buzzer
	@Select(id = "buzzer_1")
	public void onddlBuzzer_1_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))		
			model.set(SAFETY_MODES[1] + "buzzer", ddlBuzzer_1.getSelectedIndex());
	}
	@Select(id = "buzzer_2")
	public void onddlBuzzer_2_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))		
			model.set(SAFETY_MODES[2] + "buzzer", ddlBuzzer_2.getSelectedIndex());					
	}
	@Select(id = "buzzer_3")
	public void onddlBuzzer_3_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))		
			model.set(SAFETY_MODES[3] + "buzzer", ddlBuzzer_3.getSelectedIndex());	
	}
	@Select(id = "buzzer_4")
	public void onddlBuzzer_4_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[4] + "buzzer", ddlBuzzer_4.getSelectedIndex());			
	}
	
	// Blink
	@Select(id = "blink_1")
	public void onddlBlink_1_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[1] + "blink", ddlBlink_1.getSelectedIndex());
	}
	@Select(id = "blink_2")
	public void onddlBlink_2_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[2] + "blink", ddlBlink_2.getSelectedIndex());
	}
	@Select(id = "blink_3")
	public void onddlBlink_3_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[3] + "blink", ddlBlink_3.getSelectedIndex());	
	}
	@Select(id = "blink_4")
	public void onddlBlink_4_Change(SelectEvent e) {
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen))
			model.set(SAFETY_MODES[4] + "blink", ddlBlink_4.getSelectedIndex());					
	}	
	
	// Custom button
	@Select(id = "custom_btn")
	public void onddlCustomButton_Change(SelectEvent e) {
		// Stores the list index rather than the file name, so it points to the same script only
		// while the programs directory lists the same files in the same order.
		if ((e.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen)) {
			model.set(CUSTOM_BTN_SCRIPT, ddlCustomBtn.getSelectedIndex());
			System.out.println("custom_btn");
		}
	}

	/**
	 * Defaults to false, so a fresh installation starts with the daemon disabled.
	 */
	private boolean getDaemonEnable() {
	    return model.get(ENABLE_DAEMON, false);
	  }
	
	/**
	 * Returns true only when the last poll found daemon status 0 and the device paired and
	 * connected without errors. Both values are read under one lock.
	 */
	private boolean getDaemonRunning() {
	    boolean daemonRunning = false;
	    
	    synchronized(runningDaemonLock) {
	    	daemonRunning = daemonIsRunning;
	    	if (!bluetoothOkFlag)
	    		daemonRunning = false;
	    }
	    
	    return daemonRunning;
	  }

	private void setDaemonEnable(boolean en) {
		model.set(ENABLE_DAEMON, en);
	}
	
	/**
	 * Clearing the running flag also clears bluetoothOkFlag, so getDaemonRunning stays false until
	 * a later poll sets both again.
	 */
	private void setDaemonRunning(boolean isRunning) {
		synchronized(runningDaemonLock) {
			daemonIsRunning = isRunning;
			if (!isRunning)				
				bluetoothOkFlag = false;
		}
	}
	
	/**
	 * When the stored flag says enabled, it builds the XML-RPC client and starts the daemon at
	 * once. It does not rewrite the configuration files; only enableDaemon writes them.
	 */
	public UringInstallationNodeContribution(UringDaemonService uringDaemonService, DataModel model) {
		this.uringDaemonService = uringDaemonService;
		this.model = model;				
		
		if (getDaemonEnable()) {					
			initXmlRpcClient(); 
			uringDaemonService.getDaemon().start();
		}
		
		// Periodic UI update
		uiTimer = new Timer(true);
        // Timer(true) runs a daemon thread, which does not keep the JVM alive. The first tick
        // fires immediately and later ones every 2000 ms. Each tick hands updateUI to the AWT
        // event queue, so widget changes happen on the UI thread.
        uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                    	updateUI();
                    }
                });
            }
        }, 0, 2*1000);
	}

	/**
	 * The order matters. The table is reset, then scripts are listed and the lists filled, then
	 * the daemon is started or stopped, which also sets which controls are enabled. Static texts
	 * follow, and the stored selections are restored last.
	 */
	public void openView() {		
		
		initBluetoothLabel();
		
		// Must run before enableDaemon, because customBtnScriptWriter reads the ddlCustomBtn
		// selection that this call restores from the model.
		searchUrScripts();
		
		// The lists keep their items across openings, so they are filled only the first time.
		if (ddlColorMode_1.getItemCount() == 0)
			fillDropDownLists();
		
		// Start or stop the daemon according to the stored setting
		if (getDaemonEnable()) 
			enableDaemon();
		else			
			disableDaemon();		
		
		// Create LED status label 		
		try {
			// The LED starts gray until the first updateUI tick while the view is open replaces it
			// with green, yellow or red.
			BufferedImage ledImage = ImageIO.read(getClass().getClassLoader().getResourceAsStream("/com/ur/urcap/uring/impl/gray_led_24.png"));
			daemonStatusLed.setImage(ledImage);
		} catch (Exception e) {
			e.printStackTrace();					
		}	
		
		enableDaemonButton.setText("Enable");
		disableDaemonButton.setText("Disable");
		exportLogsButton.setText("Update Logs");
		unpairButton.setText("Unpair Device");
		
		okButton.setText("Ok");				
		okButton.setVisible(false);
		passwordMsgLabel.setVisible(false);
		passwordMsgLabel.setText("Insert password and press \"Ok\" button");

		textFieldPassword.setVisible(false);
		textFieldPassword.setText("");
		
		// Set before the stored indices are applied to the lists. If those selections raise
		// ON_SELECT events, the events pass the viewIsOpen check and store the same index back.
		viewIsOpen = true;
		
		selectItemInDropDownLists();
	}

	/**
	 * Stops updateUI from touching widgets and redrawing the table. Polling and flag updates
	 * continue.
	 */
	public void closeView() {
		viewIsOpen = false;	
		
		checkBluetoothInfos = false;
	}

	/**
	 * Programs count this node as defined only while getDaemonRunning is true, which needs both
	 * the daemon and the device in a good state.
	 */
	public boolean isDefined() {

		return getDaemonRunning();
	}

	/**
	 * Every program gets a line that creates an XML-RPC proxy named uring. It points at the same
	 * local server on port 7937 that initXmlRpcClient uses.
	 */
	public void generateScript(ScriptWriter writer) {
		
		writer.appendLine("uring = rpc_factory(\"xmlrpc\",\"http://127.0.0.1:7937\")");
	}

	/**
	 * Unlocks the configuration lists and disables unpair. It stops the daemon only when the
	 * daemon is not already stopped.
	 */
	private void disableDaemon() {
		
		enableDisableGuiElements(true);
		
		if (uringDaemonService.getDaemon().getState() == DaemonContribution.State.STOPPED)
        	return;
		
		uringDaemonService.getDaemon().stop();
	}
	
	/**
	 * Creates the client if needed, locks the configuration lists and writes both files before
	 * starting. The daemon therefore starts with the current model values.
	 */
	private void enableDaemon() {
		
		if (urXmlRpcClient == null) 
			initXmlRpcClient();		
		
		enableDisableGuiElements(false);
		
		// The files are rewritten on every call, even when the daemon is already running and the
		// method returns below.
		xmlWriter();	
		customBtnScriptWriter();
		
		if (uringDaemonService.getDaemon().getState() == DaemonContribution.State.RUNNING)
        	return;
		
		uringDaemonService.getDaemon().start();
	}
	
	/**
	 * The configuration lists follow enable and the unpair button follows its opposite. updateUI
	 * may later change unpair again based on the device status.
	 */
	private void enableDisableGuiElements(boolean enable) {
		
		ddlColorMode_1.setEnabled(enable);
		ddlColorMode_2.setEnabled(enable);
		ddlColorMode_3.setEnabled(enable);
		ddlColorMode_4.setEnabled(enable);
		ddlBuzzer_1.setEnabled(enable);
		ddlBuzzer_2.setEnabled(enable);
		ddlBuzzer_3.setEnabled(enable);
		ddlBuzzer_4.setEnabled(enable);
		ddlBlink_1.setEnabled(enable);
		ddlBlink_2.setEnabled(enable);
		ddlBlink_3.setEnabled(enable);
		ddlBlink_4.setEnabled(enable);
		ddlCustomBtn.setEnabled(enable);
		
		unpairButton.setEnabled(!enable);
	}
	
	/**
	 * Items are added in array order, so each list index equals the index stored in the model and
	 * used by xmlWriter.
	 */
	private void fillDropDownLists() {
		// COLORS
		for (int i = 0; i < COLORS.length; i++) {
			ddlColorMode_1.addItem(COLORS[i]);
			ddlColorMode_2.addItem(COLORS[i]);
			ddlColorMode_3.addItem(COLORS[i]);
			ddlColorMode_4.addItem(COLORS[i]);
		}
		
		// BUZZER
		for (int i = 0; i < BUZZER.length; i++) {
			ddlBuzzer_1.addItem(BUZZER[i]);
			ddlBuzzer_2.addItem(BUZZER[i]);
			ddlBuzzer_3.addItem(BUZZER[i]);
			ddlBuzzer_4.addItem(BUZZER[i]);
		}
		
		// BLINK
		for (int i = 0; i < BLINK.length; i++) {
			ddlBlink_1.addItem(BLINK[i]);
			ddlBlink_2.addItem(BLINK[i]);
			ddlBlink_3.addItem(BLINK[i]);
			ddlBlink_4.addItem(BLINK[i]);
		}
	}
	
	/**
	 * A missing key defaults to 0, which selects None, Off and None.
	 */
	private void selectItemInDropDownLists() {
		// COLORS
		ddlColorMode_1.selectItemAtIndex(model.get(SAFETY_MODES[1] + "color", 0));
		ddlColorMode_2.selectItemAtIndex(model.get(SAFETY_MODES[2] + "color", 0));
		ddlColorMode_3.selectItemAtIndex(model.get(SAFETY_MODES[3] + "color", 0));
		ddlColorMode_4.selectItemAtIndex(model.get(SAFETY_MODES[4] + "color", 0));
		
		// BUZZER
		ddlBuzzer_1.selectItemAtIndex(model.get(SAFETY_MODES[1] + "buzzer", 0));
		ddlBuzzer_2.selectItemAtIndex(model.get(SAFETY_MODES[2] + "buzzer", 0));
		ddlBuzzer_3.selectItemAtIndex(model.get(SAFETY_MODES[3] + "buzzer", 0));
		ddlBuzzer_4.selectItemAtIndex(model.get(SAFETY_MODES[4] + "buzzer", 0));
		
		// BLINK
		ddlBlink_1.selectItemAtIndex(model.get(SAFETY_MODES[1] + "blink", 0));
		ddlBlink_2.selectItemAtIndex(model.get(SAFETY_MODES[2] + "blink", 0));
		ddlBlink_3.selectItemAtIndex(model.get(SAFETY_MODES[3] + "blink", 0));
		ddlBlink_4.selectItemAtIndex(model.get(SAFETY_MODES[4] + "blink", 0));
	}	
	
	/**
	 * Turns on table redraws in updateUI and shows N/A placeholders until the first poll answers.
	 */
	private void initBluetoothLabel() {
		// Set check bluetooth infos 
		checkBluetoothInfos = true;
		
		drawBluetoothInfoTable("N/A", "N/A", "N/A", "N/A", "N/A", "N/A", "N/A");
	}

	/**
	 * Averages the two raw levels and maps 163 to 208 onto 0 to 100 percent. For example, 190 and
	 * 200 give 195, and (195-163)/45*100 is 71.1, truncated to 71%.
	 */
	private String getPercentLevel(int levelBtKey, int levelBtUring) {
		
		double maxValue = 208;
		double minValue = 163;
		// The sum is divided as integers before it becomes a double, so 195 and 196 average to
		// 195, not 195.5.
		double value = (levelBtKey + levelBtUring) / 2;
		
		int retValue = (int)(((value - minValue) / (maxValue - minValue)) * 100);
		
		// Only the upper bound is clamped. An average below 163 gives a negative percentage.
		if (retValue > 100) {			
			retValue = 100;
		}
				
		return ("" + retValue + "%");
	}
	
	private void drawBluetoothInfoTable(String driverInfo, String bluetoothComInfo, String macAddress, String levelBtKey, String levelBtUring, String percentLevel, String fwVersion) {
					
		// The signal level is shown only for the fully healthy board status text. Any other text,
		// including the N/A placeholder, replaces it with N/A.
		if (bluetoothComInfo.compareTo(BOARD_STATUS[0]) != 0) {
			percentLevel = "N/A";			
		}
		
		// Builds a four-row HTML table: driver status, device status, MAC with signal level, then
		// software and firmware versions.
		String bluetoothTable = "<html>" + "<table style=\"width:464px; height:80px; border: 1px solid black; border-collapse: collapse;\">" + "<tr>" + "<td style=\"font-weight: bold\">Driver infos: </td>" + "<td colspan=\"5\">" + driverInfo + "</td>" + "</tr>"
				+ "<tr>" + "<td style=\"font-weight: bold\">Bluetooth infos: </td>" + "<td colspan=\"5\">" + bluetoothComInfo + "</td>" + "</tr>"
				+ "<tr>" + "<td style=\"font-weight: bold\">Ring MAC: </td>" + "<td>" + macAddress + "</td>" + "<td style=\"font-weight: bold\">Signal Level: </td>" +"<td colspan=\"3\">" + percentLevel + "</td>" + "</tr>"
				+ "<tr>" + "<td style=\"font-weight: bold\">Software version: </td>" + "<td>" + swVersion + "</td>" + "<td style=\"font-weight: bold\">Firmware version: </td>" +"<td>" + fwVersion + "</td>" + "</tr>"+ "</table>" + "</html>";

		bluetoothLabel.setText(bluetoothTable);
	}	
	
	/**
	 * The server URL is a fixed local address, so the MalformedURLException branch only prints a
	 * trace.
	 */
	private void initXmlRpcClient() {
		
		urXmlRpcClientCfg = new XmlRpcClientConfigImpl();
		try {
			urXmlRpcClientCfg.setServerURL(new URL("http://127.0.0.1:7937"));
		} catch (MalformedURLException e1) {			
			e1.printStackTrace();
		}
    	
		urXmlRpcClient = new XmlRpcClient();
		urXmlRpcClient.setConfig(urXmlRpcClientCfg);
	}
		
	/**
	 * Runs on the UI thread every two seconds. It picks the label text, the LED and the button
	 * states from the daemon process state. In the RUNNING branch it also queries the daemon over
	 * XML-RPC and updates the shared running flags.
	 */
	private void updateUI() {		
					
		String text = "";
		DaemonContribution.State state = uringDaemonService.getDaemon().getState();
    	
    	switch (state) {
        case RUNNING:
        	
    		int daemonStatusCode = 0;
    		Object[] bluetoothInfos = null;
    		
    		// Check xmlrpc socket
        	try {
        		Object[] params = null;    
        		Integer daemonStatus = null;

        		// The asynchronous call waits at most 1000 ms, so a silent daemon cannot block the
        		// UI thread longer than that. On a timeout or error the method returns before the
        		// label, buttons or flags change.
        		TimingOutCallback callback = new TimingOutCallback(1000);
        		// Get daemon state xmlrpc call
        		urXmlRpcClient.executeAsync("get_daemon_state", params, callback);  			

				try {
					daemonStatus = (Integer)callback.waitForResponse();
				} catch (TimeoutException e) {				
					System.out.println("No response from server.");
					return;
				} catch (Exception e) {
					System.out.println("Server returned an error message. -> " + e.toString());					
					return;
				} catch (Throwable e) {			
					e.printStackTrace();
					return;
				}
				
				if (daemonStatus != null)
					daemonStatusCode = daemonStatus.intValue();
				
				// A nonzero status wipes the table and clears the device flag. The device query
				// below still runs.
				if (checkBluetoothInfos) {
					// Update daemon status table cell
					if (daemonStatusCode != 0) {
						// Erase table
						drawBluetoothInfoTable(DAEMON_STATUS[daemonStatus],
				    			"N/A", "N/A", "N/A", "N/A", "N/A", "N/A");
						
						synchronized(runningDaemonLock) {
							bluetoothOkFlag = false;
							}
						}						
				}
				
				// PART 1 -> GET BLUETOOTH INFOS
				String fwVersion = "";
				
				// Get bluetooth infos xmlrpc call	    
				bluetoothInfos = (Object[])urXmlRpcClient.execute("get_bluetooth_infos", params);  																	
				
				// The device counts as OK only when board status and daemon status are both 0.
				synchronized(runningDaemonLock) {
				if (((Integer)bluetoothInfos[0]) == 0 && daemonStatusCode == 0)
					bluetoothOkFlag = true; // Paired & connected without errors
				else
					bluetoothOkFlag = false;
				}
				
				// The device array holds the board status at index 0, MAC parts at 1 to 6, two
				// signal levels at 7 and 8, and firmware parts at 9 and 10. For example, 9=2 and
				// 10=5 produce firmware 1.2.5.
				if (checkBluetoothInfos) {					
				
					// Update bluetooth table cell				
					// Firmware version					
					fwVersion = "1." + bluetoothInfos[9].toString() + "." + bluetoothInfos[10].toString();
					
					String percentLevel = getPercentLevel((int)(bluetoothInfos[7]), (int)(bluetoothInfos[8]));
					
					// Joins the six MAC parts with dots.
					String macAddress = bluetoothInfos[1].toString() + "." + bluetoothInfos[2].toString() + "." + bluetoothInfos[3].toString() + "." + bluetoothInfos[4].toString() + "." + bluetoothInfos[5].toString() + "." + bluetoothInfos[6].toString();
					
					// Draw new table
					drawBluetoothInfoTable(DAEMON_STATUS[daemonStatus],
				    			BOARD_STATUS[((Integer)bluetoothInfos[0])], macAddress, 
				    			bluetoothInfos[7].toString(), bluetoothInfos[8].toString(), percentLevel, fwVersion);        			 					
				}		
        	} catch (Exception e) {				
				e.printStackTrace();
				System.out.println("Exception: " + e.toString());
		}
        	
			text = "YouRing: Running";        		    			
    		
    		try {
    			// Green means daemon status 0. Any other code shows yellow and turns the label
    			// text into Starting.
    			if (viewIsOpen) {
					if (daemonStatusCode == 0)
						daemonStatusLed.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/uring/impl/green_led_24.png")));	        			
					else	{
						daemonStatusLed.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/uring/impl/yellow_led_24.png")));
						text = "YouRing: Starting";
				} }
    			
    			if (viewIsOpen) {
	        		// Update buttons status
	    			enableDaemonButton.setEnabled(false);
	    			disableDaemonButton.setEnabled(true);
	    			exportLogsButton.setEnabled(true);
	    			
	    			// Board status 3, Not paired, disables unpair and hides the password controls.
	    			// Any other status enables unpair.
	    			if (((Integer)bluetoothInfos[0]) == 3) {
		    			unpairButton.setEnabled(false);
		    			
		    			okButton.setVisible(false);
		    			passwordMsgLabel.setVisible(false);
		    			textFieldPassword.setVisible(false);
		    			}
	    			else {
	    				unpairButton.setEnabled(true);
	    			}
					} 
    		} catch (Exception e) {			
				e.printStackTrace();
		}    		
    		
			// The daemon counts as running only for status code 0. A nonzero code also clears the
			// device flag through setDaemonRunning.
			if (daemonStatusCode == 0)
				setDaemonRunning(true);
        	else
				setDaemonRunning(false);
			
			break;
        
        // Runs only while the view is open. It reads a pid from a file in /tmp and, if one is
        // found, sends it TERM. It then sets the buttons so that only Enable is active.
        case STOPPED:
        	text = "YouRing: Stopped";      
        	
        	try {
        		if (viewIsOpen) {
					daemonStatusLed.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/uring/impl/red_led_24.png")));
					
					int daemonPid = -1;
					// An unreadable file, a missing file or a non-numeric first line leaves the
					// pid at -1.
					try (BufferedReader br = new BufferedReader(new FileReader("/tmp/uring_daemon_pid"))) {
						daemonPid = Integer.parseInt(br.readLine());
						} catch (Exception e) {							
							e.printStackTrace();
							System.out.println(e.toString());
						}
					
					// Error! Close daemon
					if (daemonPid != -1) {						
						
						// The buttons are updated here only if launching the kill command does not
						// throw.
						try {
				  			Runtime.getRuntime().exec("kill -TERM " + daemonPid);    			
				  			
				  			// Update buttons status
				  			enableDaemonButton.setEnabled(true);
				  			disableDaemonButton.setEnabled(false);
				  			exportLogsButton.setEnabled(false);				  			
			  			
				  		} catch (IOException e) {				  		
				  			e.printStackTrace();
				  			System.out.println(e.toString());
						}			
					}
					// No daemon pid found
					else {
						// Update buttons status
			  			enableDaemonButton.setEnabled(true);
			  			disableDaemonButton.setEnabled(false);
			  			exportLogsButton.setEnabled(false);		  				
						}
					}
        			} catch (Exception e) {				
						e.printStackTrace();
        		}
        	
			setDaemonRunning(false);
			
			break;

			// The daemon process reported an error state. The screen shows yellow and Starting,
			// keeps Disable available and clears the running flags.
			case ERROR:        	
	        	text = "YouRing: Starting";
	        	
	        	try {
					if (viewIsOpen) {
						daemonStatusLed.setImage(ImageIO.read(getClass().getResource("/com/ur/urcap/uring/impl/yellow_led_24.png")));
						
						// Update buttons status
            			enableDaemonButton.setEnabled(false);
            			disableDaemonButton.setEnabled(true);
            			exportLogsButton.setEnabled(false);
            			}
	        		} catch (Exception e) {					
						e.printStackTrace();
	        		}
	        	
				setDaemonRunning(false);			
				break;

		default:
			break;
    	}; // Switch-case
			
		// Update daemon status label
		if (viewIsOpen)
			daemonStatusLabel.setText(text);
	}
	
	
	/**
	 * Makes a blocking get_daemon_state call. Any nonzero code shows USB Key Disconnected in the
	 * table and stops the daemon through disableDaemon.
	 */
	private void checkDaemonState() {
		
		Object[] params = null;    
		
		try { 	    				
			Integer result = (Integer) (urXmlRpcClient.execute("get_daemon_state", params));
			if (result != 0) {
				drawBluetoothInfoTable("N/A", "USB Key Disconnected", "N/A", "N/A", "N/A", "N/A", "N/A");
				disableDaemon();
		}
		
		} catch (Exception e1) {
				e1.printStackTrace();			
		}	
	}
	
	/**
	 * Writes one element for each of the nine safety modes from the stored indices. For example,
	 * REDUCED with color 1, blink 2 and buzzer 1 gives r=255 g=0 b=0 blink=Medium buzzer=On.
	 */
	private void xmlWriter() {
		
		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		String[] mainTag = {"<ur_safety_modes>\n", "</ur_safety_modes>"};
		String body = "";
		
		for(int i = 0; i  < SAFETY_MODES.length; i++) {
			body += "\t<safety_mode mode_index=\"" +  i + "\" " +
					"r=\"" + Colors[model.get(SAFETY_MODES[i] + "color", 0)].getRed() + "\" " + 
					"g=\"" + Colors[model.get(SAFETY_MODES[i] + "color", 0)].getGreen() + "\" " + 
					"b=\"" + Colors[model.get(SAFETY_MODES[i] + "color", 0)].getBlue() + "\" " +					 
					"blink=\"" + BLINK[model.get(SAFETY_MODES[i] + "blink", 0)].replaceAll("<html><table><tr><td>", "") + "\" " +
					"buzzer=\"" + BUZZER[model.get(SAFETY_MODES[i] + "buzzer", 0)].replaceAll("<html><table><tr><td>", "") + "\"" +
					"/>\n" ;			
		}
				
		// The file is the XML header followed by a ur_safety_modes root that holds the nine
		// safety_mode elements.
		String fileString = header + mainTag[0] + body + mainTag[1];		
		
		// Create and write file		
        PrintWriter writer;		
		try {
			// Overwrites the configuration file the daemon reads. enableDaemon calls this method
			// before it starts the daemon.
			writer = new PrintWriter("/root/uring_daemon_cfg.xml", "UTF-8");	 
			
	        writer.println(fileString);
	        
	        writer.close();
		    } catch (IOException e) {			
				e.printStackTrace();
			}
	}

	// Search ur scripts
	private void searchUrScripts() {
		
		// The list is rebuilt on each openView, so scripts added or removed since the last opening
		// show up.
		ddlCustomBtn.removeAllItems();
		
		System.out.println("Working Directory = " + System.getProperty("user.dir"));
		
		File dir = null;
		
		// A working directory of exactly /root/GUI uses /programs/. Any other directory uses
		// ../programs/, relative to the working directory.
		if (System.getProperty("user.dir").compareTo("/root/GUI") == 0) {
			System.out.println("Directory is /root/GUI -> Real Robot");
			dir = new File("/programs/");
			}
		else {
			System.out.println("Directory is not /root/GUI -> Simulation Robot");
			dir = new File("../programs/");
		}
		
		// Filter by file name
		scriptFiles = dir.listFiles(new FilenameFilter() { 
			public boolean accept(File dir, String name) {
				return name.endsWith(".script");
		} } );
		
		// None is always item 0, even when the directory is missing, so script i in scriptFiles
		// sits at list index i+1.
		ddlCustomBtn.addItem("None");
		
		// listFiles returns null when the directory is missing
		if (scriptFiles != null) {
			for (File scriptFile : scriptFiles) {
				ddlCustomBtn.addItem(scriptFile.getName());
			}
		}
		
		// The stored index is applied as it is, without checking it against the number of items
		// just listed.
		ddlCustomBtn.selectItemAtIndex(model.get(CUSTOM_BTN_SCRIPT, 0));		
	}	
	
	/**
	 * Copies the chosen script, line by line, into a function body and writes it to a fixed script
	 * file. With no script chosen, the body is a single textmsg call.
	 */
	private void customBtnScriptWriter() {
		
		final String[] header_footer = {"def uring_custom_button_script():\n", "\nend\n"};
		
		String fileName = null;
		String body = "";
		
		// Index n maps to scriptFiles[n-1] because item 0 is None.
		if (ddlCustomBtn.getSelectedIndex() != 0)
			fileName = scriptFiles[ddlCustomBtn.getSelectedIndex() - 1].getAbsolutePath();
		else {
			body = "textmsg(\"No script assigned to YouRing custom button!\")\n";
			fileName = null;
		}
		
		try {			 
			
			if (fileName != null) {
				String sCurrentLine;
 
				// readLine drops the line endings, so each line gets a newline added back.
				try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
					while ((sCurrentLine = br.readLine()) != null) {
						// Keep the script's line breaks
						body += sCurrentLine + "\n";
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		// Create and write file		
        PrintWriter writer;		
		try {
			writer = new PrintWriter("/root/uring_custom_button_script.script", "UTF-8");	 
			
	        // The body goes between the def line and end. For example, a one-line script foo()
	        // becomes the def line, then foo(), then end.
	        writer.println(header_footer[0] + body + header_footer[1]);
	        
	        writer.close();
		    } catch (IOException e) {			
				e.printStackTrace();
			}
	}
}

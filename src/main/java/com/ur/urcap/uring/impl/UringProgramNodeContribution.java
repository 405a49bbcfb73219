/*
 * Makes the main YouRing program node, which shows a summary of the ring's LED, buzzer and
 * duration settings and turns them into script lines. Settings live in DataModelInterface. The
 * configure button opens a UringDialog window on the Swing event thread that edits the same model;
 * closing that window reruns refreshGuiElements, so the HTML summary and node title catch up. The
 * on/off button switches between LED off and the mode saved before switching off.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class UringProgramNodeContribution implements ProgramNodeContribution {

    private final URCapAPI api;
    /**
     * Holds the dialog window most recently opened; each press of the configure button replaces
     * it.
     */
    private JFrame frame;
    private DataModelInterface iModel;

    @Input(id="b_uring")
    private InputButton buttonUring;

    @Input(id="b_on_off")
    private InputButton buttonOnOff;

    @Label(id="cur_infos")
    private LabelComponent infosLabel;

    @Label(id="uring_robot")
    private LabelComponent uringRobot;

    public UringProgramNodeContribution(URCapAPI api, DataModel model) {
        this.api = api;
        this.iModel = new DataModelInterface(model);
    }

    @Input(id="b_uring")
    public void onButtonUringPressed(InputEvent event) {
        if(event.getEventType() == InputEvent.EventType.ON_PRESSED) {
            // The window is built later on the Swing event dispatch thread, not inside the UI
            // callback.
            SwingUtilities.invokeLater(new Runnable() {
            		public void run() {
            			createAndShowTestGUI();
            		}
            });
        }
    }

    @Input(id="b_on_off")
    public void onButtonOnOffPressed(InputEvent event) {
        if(event.getEventType() == InputEvent.EventType.ON_PRESSED) {
            int actMode = iModel.getLedMode();
            if(actMode != DataModelInterface.LED_OFF) {
            		// The current mode is saved before switching off, so a second press restores
            		// it; for example, rainbow goes to off with rainbow saved, and the next press
            		// brings rainbow back.
            		iModel.setPreviousMode(actMode);
	            iModel.setLedMode(DataModelInterface.LED_OFF);          											// Set mode = off
	            iModel.setModeName(DataModelInterface.MODE_NAMES[DataModelInterface.LED_OFF]);	// Set name = accordingly
            } else {
            		iModel.setLedMode(iModel.getPreviousMode());
            		// MODE_NAMES is indexed by mode number, so the name always matches the mode
            		// just set.
            		iModel.setModeName(DataModelInterface.MODE_NAMES[iModel.getPreviousMode()]);
            }
            refreshGuiElements();
        }
    }

    @Override
    public String getTitle() {
        // Returns the title last stored by refreshGuiElements, so it changes only after a refresh.
        return (iModel.getNodeTitle());
    }

    @Override
    public void openView() {
        refreshGuiElements();
        try {
			// The image is read on every open; if reading fails the trace is printed and the view
			// opens without it.
			uringRobot.setImage(ImageIO.read(this.getClass().getResource("/com/ur/urcap/uring/impl/uring_robot.png") ));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    @Override
    public void closeView() {    	
    }
    
    private void refreshGuiElements() {
    		
    		String modeName = iModel.getModeName();
    		// An empty mode name is shown as "Default Configuration", and that text also becomes
    		// the node title.
    		if (modeName.compareTo("") == 0) {
    			modeName = "Default Configuration";
    		}
    		iModel.setNodeTitle(modeName);
    		
    		//converting rgb to hexadecimal to be displayed in the "color" row
    		String hexColor = String.format("#%02x%02x%02x", iModel.getRgbRed(), iModel.getRgbGreen(), iModel.getRgbBlue());
    		
        String flash ;
        int actMode = iModel.getLedMode();
        // Flash frequency applies only in single-LED and LED-selector modes; other modes show
        // "none".
        flash = ((actMode == DataModelInterface.SINGLE_LED) || (actMode == DataModelInterface.LED_SELECTOR)) ?
        					Integer.toString( iModel.getFlashFrequencyPercent() ) + "%" : "none";
        
        // Rotation speed applies only in single-LED and rainbow modes, and trail duration only in
        // single-LED and motion-tracker modes.
        String rotSpeed = ((actMode == DataModelInterface.SINGLE_LED) || (actMode == DataModelInterface.RAINBOW)) ? Integer.toString( iModel.getRotSpeedPercent() ) + "%" : "none";
        String trail = ( (actMode == DataModelInterface.SINGLE_LED) || (actMode == DataModelInterface.MOTION_TRACKER) ) ? Integer.toString(iModel.getLedTrailPercent()) + "%" : "none";
        String rotWise = iModel.getIsRotationClockwise() ? "CW" : "CCW";
        
        // Rotation direction is shown only in single-LED and rainbow modes.
        rotWise = (actMode == DataModelInterface.SINGLE_LED) ||
        		 (actMode == DataModelInterface.RAINBOW) ? rotWise : "none";
        
        // modes 0 and 3 show "none", the others the selected color
        String color = ((actMode == DataModelInterface.LED_OFF) || (actMode == DataModelInterface.RAINBOW)) ? "<td>none</td>" :
        				"<td style=\"background-color:"+hexColor+"; color:"+hexColor+";\">Motion Tracker</td>";
        
        // Rainbow
        if(actMode == DataModelInterface.RAINBOW){
        		// In rainbow mode the color cell shows the word with each letter in its own color,
        		// instead of a swatch.
        		color = "<td><span style=\"color:#ff0000\">R</span>"+
        				"<span style=\"color:#ff7f00\">a</span>"+
        				"<span style=\"color:#ffff00\">i</span>"+
        				"<span style=\"color:#00ff00\">n</span>"+
        				"<span style=\"color:#00ffff\">b</span>"+
        				"<span style=\"color:#0000ff\">o</span>"+
        				"<span style=\"color:#8b00ff\">w</span></td>";
        }
        
        
        
        String buzzer = iModel.getIsBuzzerOff() ? "Off" : "On";
        String buzzerPitch = Integer.toString(iModel.getBuzzerPitch()) + "%";
        String buzzerDuration = Integer.toString(iModel.getBuzzerTon()) + "%";
        // Converted with the dialog's own volume mapping, so the percentage matches the dialog's
        // slider rather than the raw duty cycle.
        String buzzerVolume = Integer.toString(UringDialog.convertVolumeValueForSlider(iModel.getBuzzerDutyCycle())) + "%";
        String buzzerFrequency = Integer.toString(iModel.getBuzzerFrequency()) + "%";
        // Shows "continuous", or else the duration in milliseconds as a whole number.
        String duration = iModel.getIsDurationContinuous() ? "continuous" : Integer.toString(iModel.getDurationMilliSeconds());
        // Each piece of the table ends with an opened "<tr>" that the next piece fills, so both
        // branches below must end the same way.
        String infosText = "<html>"+
        					"<table style=\"width:100%\">"+
        					
        					// LED GPIO group
        					"<tr><td style=\"font-weight: bold\">Ring Mode: </td><td>" + modeName + "</td>" + "</tr>"+
        					"<tr>";
        		// LED-selector mode replaces the rotation-speed and trail rows with total slices
        		// and starting LED.
        		if (actMode != DataModelInterface.LED_SELECTOR) {
        			infosText += "<td>Rotation Speed: </td><td>" + rotSpeed + "</td>" + "</tr>"	+ "<tr>"+
				 						 "<td>Trail Duration: </td><td>" + trail +"</td>" + "</tr>" + "<tr>";
        			
        		}else {
        			// Total slices are looked up in a table by stored index; the starting LED is
        			// shown 1-based, so index 0 shows as 1.
        			infosText +=
        					"<td>Total Slices: </td><td>" + DataModelInterface.LED_SELECTOR_TOTAL_SLICES[iModel.getTotalSlicesIdx()] + "</td>" + "</tr>"+
        					"<tr>" +
        					"<td>Starting Led: </td><td>" + (iModel.getStartingLedIdx() + 1) +"</td>" + "</tr>" + "<tr>";
        		}
        		
        		infosText +=
        					 "<td>Flash Frequency: </td><td>" + flash +"</td>" + "</tr>" +
        					 "<tr>" +
        					 "<td>Rotation: </td><td>" + rotWise +"</td>"+ "</tr>" +
        					 "<tr>" +
        					 "<td>Color: </td>" + color + "</tr>"+
        					 "<tr>"+
        					 
        					// Buzzer GPIO Group
        					"<td style=\"font-weight: bold\">Buzzer: </td><td>" + buzzer + "</td>" + "</tr>"+
        					"<tr>" +
        					"<td>Beep Pitch: </td><td>" + buzzerPitch + "</td>" + "</tr>"+
        					"<tr>" +
        					"<td>Beep Volume: </td><td>" + buzzerVolume + "</td>" + "</tr>" +
        					"<tr>" +
        					"<td>Beep Frequency: </td><td>" + buzzerFrequency + "</td>" + "</tr>" +
        					"<tr>" +
        					"<td>Beep Duration: </td><td>" + buzzerDuration + "</td>"+ "</tr>" +
        					"<tr>" +
        					
        					//Duration Group
        					"<td style=\"font-weight: bold\">Duration [ms]: </td><td>" + duration + "</td>" + "</tr>" +
        					"</table>";
        infosLabel.setText(infosText);
        // The button names the action it will take: "On" while the LEDs are off.
        buttonOnOff.setText( (actMode == DataModelInterface.LED_OFF) ? "On" : "Off"); 
    }
    
    @Override
    public boolean isDefined() {
        // Readiness follows the YouRing installation node.
        UringInstallationNodeContribution uringInst = (UringInstallationNodeContribution) api.getInstallationNode(UringInstallationNodeContribution.class);
        return uringInst.isDefined();
    }

    @Override
    public void generateScript(ScriptWriter writer) {
    		// The model turns its settings into script lines, which are written in order, one line
    		// each.
    		List<String> commands = iModel.getDataModelConversionToUrScript();
    		for(int i = 0 ; i < commands.size(); i++) {
    			writer.appendLine(commands.get(i));
    		}
    }

    private void createAndShowTestGUI() {
        // Create and set up the window.
        frame = new JFrame("DialogDemo");
        // The window is disposed on close, after the listener below has handled windowClosing.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Runs on any close of this frame, so the summary and title show whatever the
                // dialog changed.
                refreshGuiElements();
            }
        });
        
        // Add content to the window.
        UringDialog newContentPane = new UringDialog(frame, iModel);
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);

        // The content area is sized to 800x600 and pack then fits the frame around it.
        frame.getContentPane().setPreferredSize(new Dimension(800, 600) );
        // Display the window.
        frame.pack();
        frame.setLocationRelativeTo(null);  // places the window in the middle of the screen!
        
        frame.setVisible(true);
    }
    
    
    
}

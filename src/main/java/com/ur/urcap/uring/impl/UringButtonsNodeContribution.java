/*
 * Makes a program node that holds the robot program until a chosen ring button is pressed, then
 * appends the text of an optional .script file. The radio-button and drop-down handlers write the
 * user's choice into the DataModelInterface wrapper. openView reads the choice back to restore the
 * controls, and generateScript reads the same model, so the choice lasts between view sessions.
 * scriptFiles is filled at construction and again each time the drop-down is rebuilt; the stored
 * index points into it, offset by one for the leading "None" entry.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Select;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

public class UringButtonsNodeContribution implements ProgramNodeContribution {

    private final URCapAPI api;
    /**
     * Holds the button flags and the drop-down index in the node's data model, so they outlast any
     * view session.
     */
    private DataModelInterface iModel;
    /**
     * Script files found in the programs folder; drop-down entry i + 1 shows element i of this
     * array.
     */
    private File [] scriptFiles;
    /**
     * openView sets this only after refreshGuiElements has refilled the list, so the list rebuild
     * cannot pass the stored index through the drop-down handler.
     */
    private boolean viewIsOpen = false;

    @Input(id="rb_blue_btn")
    private InputRadioButton rbBlueBtn;
    @Input(id="rb_black_btn")
    private InputRadioButton rbBlackBtn;
    @Input(id="rb_both_btns")
    private InputRadioButton rbBothBtns;
    @Select(id="script_list")
    private SelectDropDownList ddlScriptList;

    public UringButtonsNodeContribution(URCapAPI api, DataModel model) {
        this.api = api;
        this.iModel = new DataModelInterface(model);
        // A loaded program can generate its script before this node's view opens.
        fillScriptsList();
    }

    @Input(id="rb_blue_btn")
    public void onRbBlueBtnInput(InputEvent event) {
        // Each radio handler stores the state of all three buttons, not just the clicked one, so
        // the three model flags mirror the group; switching from blue to both stores false, false,
        // true.
        if(event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            iModel.setBlueBtnSelected(rbBlueBtn.isSelected());
            iModel.setBlackBtnSelected(rbBlackBtn.isSelected());
            iModel.setBothBtnsSelected(rbBothBtns.isSelected());
        }
    }

    @Input(id="rb_black_btn")
    public void onRbBlackBtnInput(InputEvent event) {
        if(event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            iModel.setBlueBtnSelected(rbBlueBtn.isSelected());
            iModel.setBlackBtnSelected(rbBlackBtn.isSelected());
            iModel.setBothBtnsSelected(rbBothBtns.isSelected());
        }
    }

    @Input(id="rb_both_btns")
    public void onRbBothBtnsInput(InputEvent event) {
        if(event.getEventType() == InputEvent.EventType.ON_CHANGE) {
            iModel.setBlueBtnSelected(rbBlueBtn.isSelected());
            iModel.setBlackBtnSelected(rbBlackBtn.isSelected());
            iModel.setBothBtnsSelected(rbBothBtns.isSelected());
        }
    }

    @Select(id="script_list")
    public void onDdlScriptList_Change(SelectEvent event) {
        // Selections made while the view is closed or still being filled are ignored.
        if( (event.getEvent() == SelectEvent.EventType.ON_SELECT) && (viewIsOpen) ) {
            iModel.setScriptListIdx(ddlScriptList.getSelectedIndex() );
            System.out.println("Script List set selected idx " + ddlScriptList.getSelectedIndex() + "model is " + iModel.getScriptListIdx() );
        }
    }

    @Override
    public String getTitle() {
        // The flags are tested in a fixed order (black, blue, both), the same order
        // refreshGuiElements and generateScript use, so if several were set the black button would
        // win everywhere.
        if(iModel.getBlackBtnSelected()) {
            return("YouRing: Wait black button");
        } else if(iModel.getBlueBtnSelected()) {
            return("YouRing: Wait blue button");
        } else if(iModel.getBothBtnsSelected()) {
            return("YouRing: Wait both buttons");
        } else {
            return("YouRing: Select button to wait for");
        }
    }

    @Override
    public void openView() {
        refreshGuiElements();
        viewIsOpen = true;
    }

    @Override
    public void closeView() {
        viewIsOpen = false;
    }

    private void refreshGuiElements() {
        if(iModel.getBlackBtnSelected()) {
            rbBlackBtn.setSelected();
        } else if(iModel.getBlueBtnSelected()) {
            rbBlueBtn.setSelected();
        } else if(iModel.getBothBtnsSelected()) {
            rbBothBtns.setSelected();
        } else {
            // With nothing stored, blue is shown as selected, matching the blue default in
            // generateScript; the model is not written, so the title still asks for a choice.
            rbBlueBtn.setSelected();
        }
        fillDdlWithScriptFiles();
    }

    private void fillScriptsList() {
        File dir = null;
        
        // When the working directory is /root/GUI, programs are read from /programs/; otherwise
        // from a programs folder beside the working directory.
        if( (System.getProperty("user.dir")).compareTo("/root/GUI") == 0 ) {
            dir = new File("/programs/");
        } else {
            dir = new File("../programs/");
        }
        // Only names ending in .script are kept, in the order listFiles returns them; the stored
        // index is a position in this array, so files added or removed between sessions change
        // which file an index picks.
        scriptFiles = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".script");
            }
        });

    }

    private void fillDdlWithScriptFiles() {
        
        // The folder is rescanned on every fill, so files added since the last scan show up.
        fillScriptsList();
        ddlScriptList.removeAllItems();
        // Entry 0 is always "None", and a stored index of 0 means no script body is appended.
        ddlScriptList.addItem("None");
        
        
        for (File scriptFile : scriptFiles) {
            ddlScriptList.addItem(scriptFile.getName());
        }
        
        // Restores the saved choice; index 2, for example, reselects the second script file.
        ddlScriptList.selectItemAtIndex(iModel.getScriptListIdx() );
    }
    
    @Override
    public boolean isDefined() {
        // Readiness follows the YouRing installation node.
        UringInstallationNodeContribution uringInst = (UringInstallationNodeContribution) api.getInstallationNode(UringInstallationNodeContribution.class);
        return uringInst.isDefined();
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        // A black choice, for example, emits "while (uring.get_black_btn_pressed() == 0):", then "
        // sleep(0.1)" and "end", so the program polls every 0.1 s until the press.
        if(iModel.getBlackBtnSelected()) {
            writer.appendLine("while (uring.get_black_btn_pressed() == 0):");
        } else if(iModel.getBlueBtnSelected()) {
            writer.appendLine("while (uring.get_blue_btn_pressed() == 0):");
        } else if(iModel.getBothBtnsSelected()) {
            writer.appendLine("while (uring.get_both_btns_pressed() == 0):");
        } else {
            writer.appendLine("while (uring.get_blue_btn_pressed() == 0):");
        }
        writer.appendLine("  sleep(0.1)");
        writer.appendLine("end");
        
        // The file text is appended unchanged after the loop's "end".
        writer.appendRaw(getSelectedScriptBody() );
    }

    private String getSelectedScriptBody() {
        String body = ""; 
        // A stored index of 0 returns the empty string.
        if(iModel.getScriptListIdx() != 0) {
            // index 0 of the drop-down list is "None"
            String fileName = scriptFiles[(iModel.getScriptListIdx() - 1)].getAbsolutePath();
            // try-with-resources closes the reader even when reading fails; on an IOException the
            // lines read so far are returned.
            try (BufferedReader br = new BufferedReader(new FileReader(fileName) )) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    // Each line is rejoined with "\n", so every line, including the last, ends
                    // with a newline.
                    body = body + sCurrentLine + "\n";
                }
            } catch(IOException e) { e.printStackTrace(); }
        }

        return body;
    }
    
}

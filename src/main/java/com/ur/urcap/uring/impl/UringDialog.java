/*
 * Builds a two-tab Swing panel that configures an LED ring and a buzzer, loading starting values
 * from a DataModelInterface and writing them all back when either Back button is pressed. Choosing
 * an LED mode enables or disables the sliders, duration controls and color chooser and switches
 * the GraphicRing preview. Live tests work through boolean flags: button and tab listeners set
 * them, and a background thread checks them every 250 ms on the event thread, sending changed
 * parameters or a stop to an XML-RPC server on the local machine. Back ends any test, asks that
 * thread to stop sending and finish, and posts a closing event to the frame.
 */
package com.ur.urcap.uring.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSliderUI;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Both the widget listeners and the polling loop's runnable run on the event thread, so the flag
 * fields below are read and written from that thread.
 */
@SuppressWarnings("serial")
public class UringDialog extends JPanel {
	
	/**
	 * Index 0 is Off and index 1 is On.
	 */
	private JRadioButton[] buzzerRadioButtons;
	/**
	 * Index 0 is Continuous; index 1 is "Stop after:", which enables the millisecond field.
	 */
	private JRadioButton[] durationRadioButtons;
	/**
	 * One button per MODE_NAMES entry in the same order, so a button's index is the mode number
	 * that getLedMode returns and the model stores.
	 */
	private JRadioButton[] ledRadioButtons;
	/**
	 * Index 0 is Clockwise and index 1 is Counterclockwise; the test sends 0 for clockwise and 1
	 * otherwise.
	 */
	private JRadioButton[] rotationWiseRadioButtons;
	private JButton ledExitBtn;
	private JButton buzzerExitBtn;
	private JButton testLedBtn;
	private JButton testBuzzerBtn;
	private JSlider speedBox;
	private JSlider trailBox;
	private JSlider freqBox;
	private JSlider pitchBox;
	private JSlider tOnBox;
	private JSlider volumeBox;
	private JSlider buzFreqBox;
	private JColorChooser colorChooser;
	private JLabel colorLabel;
	private JLabel waitFieldLabel;
	private DataModelInterface model;
	/**
	 * The window that disposeFrame sends its closing event to.
	 */
	JFrame frame;
	private Thread testThread;
	/**
	 * Set while a live LED test runs; the polling loop calls testThreadMethod whenever this flag
	 * or the buzzer flag is set.
	 */
	private boolean testLedFlag = false;
	private boolean testBuzzerFlag = false;
	/**
	 * Asks the next poll to send zero test flags; stopTest clears it again.
	 */
	private boolean stopTestFlag = false;
	/**
	 * Set only by disposeFrame; the next poll then interrupts the polling thread, which ends it
	 * for good.
	 */
	private boolean interruptThreadFlag = false;
	/**
	 * Null until createLedTabLayout runs, which is why the color listener guards its repaint.
	 */
	private GraphicRing ringPanel;
	private JPanel rotationWiseBox;
	private JPanel ledSelectorPane;
	private JPanel durationBox;
	private JList slicesList;
	private JList startingLedList;
	private JTextField waitField;
	/**
	 * Both borders are kept so the mode listener can swap the trail slider's title between them.
	 */
	private TitledBorder trailBorder;
	private TitledBorder motionTrackerBorder;
	private XmlRpcClientConfigImpl urXmlRpcClientCfg;
    private XmlRpcClient urXmlRpcClient;
	/**
	 * Values sent by the previous testThreadMethod call, one slot per argument of the matching
	 * XML-RPC call (10, 2, 5 and 2 slots); a slot that differs marks its group as changed. The
	 * starting contents decide what the first pass sends, e.g. any nonzero LED value, or a buzzer
	 * state of 0 against the initial 1.
	 */
	private int[] oldParamsLedsMode = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0,0 };
	private int[] oldParamsTestLedFlag = new int[]{ 0, 0 };
	private int[] oldParamsBuzzer = new int[]{ 1, 0, 0, 0, 0 };
	private int[] oldParamsTestBuzzerFlag= new int[]{ 0, 0 };
    
    

	/**
	 * The tab builders run first because the radio buttons and sliders must exist before the
	 * stored values are applied to them.
	 */
	public UringDialog(JFrame frame,final DataModelInterface model) {
		super(new BorderLayout());
		
		this.frame = frame;
		this.model = model;

		JPanel mainPanel = createLedDialog("Led Setup");
		JPanel buzzerPanel = createBuzzerDialog("Buzzer Setup");
		Border padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		mainPanel.setBorder(padding);
		buzzerPanel.setBorder(padding);
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Led", null, mainPanel, "Led Setup");
		tabbedPane.addTab("Buzzer", null, buzzerPanel,
				"Buzzer Setup");
		
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Switching tabs requests a stop, so no test keeps running out of view; the next
				// poll clicks any "Stop it!" button and sends zero flags.
				stopTestFlag = true;
				
			}
		});
		add(tabbedPane, BorderLayout.CENTER);

		boolean isRotClockwise = model.getIsRotationClockwise();
		// Index 0 is Clockwise.
		int rotSenseIdx = (isRotClockwise) ? 0 : 1;
		rotationWiseRadioButtons[rotSenseIdx].setSelected(true);
		
		boolean isDurationContinuous = model.getIsDurationContinuous();
		int durationIdx = (isDurationContinuous) ? 0 : 1;
		durationRadioButtons[durationIdx].setSelected(true);
		// setSelected fires no action event, so doClick is needed to run the duration listener
		// that enables or disables the millisecond field.
		durationRadioButtons[durationIdx].doClick();
		
		boolean isBuzzerOff = model.getIsBuzzerOff();
		int buzzerOffIdx = (isBuzzerOff) ? 0 : 1;
		buzzerRadioButtons[buzzerOffIdx].setSelected(true);
		
		urXmlRpcClientCfg = new XmlRpcClientConfigImpl();
        try {
        	urXmlRpcClientCfg.setServerURL( new URL( "http://127.0.0.1:7937" ) );
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
        urXmlRpcClient = new XmlRpcClient();
        urXmlRpcClient.setConfig(urXmlRpcClientCfg);
        // Polls the UI flags every 250 ms. Each pass runs on the event thread, where the flags are
        // set and the buttons are clicked. A stop request takes priority over sending test
        // parameters, so a pending stop is sent before interruptThread. That interrupts this
        // thread, so its next wait throws at once and the loop returns.
        testThread = new Thread( new Runnable() {	        
    		public void run() {
                try {
                    // The loop has no exit condition; only an interrupt thrown out of sleep or
                    // invokeAndWait ends it, through the catch below.
                    while(true){
                     EventQueue.invokeAndWait(new Runnable() {
                      public void run() {
                       if (stopTestFlag){
                    	 stopTest();
                       }else{
                         if (testLedFlag||testBuzzerFlag){
                          testThreadMethod();
                         }
                       }
                       if (interruptThreadFlag){
                    	 interruptThread();
                       }
                      }
                     });
                    Thread.sleep( 250 );
                    }
                } catch( InterruptedException iex ) {
                	return;
                } catch( InvocationTargetException ex ) {
                	ex.printStackTrace();
                }
            }      
		});
        testThread.start();
		
		
		// The stored mode is used directly as an array index, so it must lie within MODE_NAMES.
		// This runs after the thread has started: for Led Off or Motion Tracker the listener sets
		// stopTestFlag, so the first poll sends zero test flags.
		int actMode = model.getLedMode();		
		ledRadioButtons[actMode].setSelected(true);
		// doClick, not setSelected alone, so the mode listener enables the matching controls, sets
		// the ring's mode and refreshes the color label.
		ledRadioButtons[actMode].doClick();


	}

	/**
	 * The helpers must keep this order: configureLedRadioButtons creates the duration buttons that
	 * configureDurationBox listens to, the sliders must exist before configureLedSelector adds the
	 * trail listener, and colorLabel must exist before the color chooser's listener can set its
	 * text.
	 */
	private JPanel createLedDialog(String DialogDesc) {
		/* Led Panel */
		configureLedRadioButtons();
		configureDurationBox();
		configureLedSliderBoxes();
		colorLabel = new JLabel();
		colorChooser = createColorChooser();		
		ledExitBtn = new JButton("Back");
		ledExitBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				disposeFrame();
			}
		});

		testLedBtn = new JButton("Test it!");
		testLedBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The button text doubles as its state, with "Test it!" meaning idle. Starting
				// sets only the flag; the polling loop sends the parameters within about 250 ms.
				if (testLedBtn.getText() == "Test it!") {
					model.setIsTestLedOn(true);
					testLedBtn.setText("Stop it!");
					testLedFlag = true;
				} else {
					model.setIsTestLedOn(false);
					testLedBtn.setText("Test it!");
					testLedFlag = false;
					// Stopping also requests a stop, so the next poll sends zero test flags to the
					// server.
					stopTestFlag = true;
                    // In Led Off and Motion Tracker the button only serves to end a running test,
                    // so it is disabled again once that test stops.
                    if ((getLedMode()==DataModelInterface.LED_OFF)||(getLedMode()==DataModelInterface.MOTION_TRACKER)){
                       testLedBtn.setEnabled(false);
                    }
				}				
			}
		});
		
		configureLedSelector();
		JPanel ledSetupTabDialog = createLedTabLayout(DialogDesc);
		return ledSetupTabDialog;

	}

	private void configureLedSelector() {

		ledSelectorPane = new JPanel();
		ledSelectorPane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
        ledSelectorPane.setBorder(new TitledBorder("Led Selector"));
		
		// Entries come from LED_SELECTOR_TOTAL_SLICES, and the stored index picks the starting
		// selection.
		slicesList = new JList(DataModelInterface.LED_SELECTOR_TOTAL_SLICES);
		slicesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		slicesList.setLayoutOrientation(JList.VERTICAL);
		slicesList.setVisibleRowCount(-1);
		slicesList.setSelectedIndex(model.getTotalSlicesIdx());
		JScrollPane slicesListScroller = new JScrollPane(slicesList);
		// A scroller this small shows about one row at a time.
		slicesListScroller.setPreferredSize(new Dimension(65, 29));
		
		
		// Labels run "1" to "30", so index i stands for LED i+1, e.g. index 0 shows "1".
		String[] startingLedListData = new String[30];
		for (int i=0;i<30;i++){
			startingLedListData[i]=Integer.toString(i+1);
		}
		startingLedList = new JList(startingLedListData);
		startingLedList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		startingLedList.setLayoutOrientation(JList.VERTICAL);
		startingLedList.setVisibleRowCount(-1);
		startingLedList.setSelectedIndex(model.getStartingLedIdx());
		JScrollPane startingLedListScroller = new JScrollPane(startingLedList);
		startingLedListScroller.setPreferredSize(new Dimension(65, 29));
		

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.4;
		c.weighty = 0.2;
		ledSelectorPane.add(new JLabel("Total Slices:"),c);
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.4;
		c.weighty = 0.2;
		ledSelectorPane.add(new JLabel("Starting Led:"),c);
		c.fill = GridBagConstraints.VERTICAL;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.4;
		c.weighty = 0.8;
		ledSelectorPane.add(slicesListScroller,c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.4;
		c.weighty = 0.8;
		ledSelectorPane.add(startingLedListScroller,c);
		
		slicesList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// An empty selection would index the arrays below with -1, so the first entry is
				// forced; setSelectedIndex fires this listener again before the rest of this call
				// runs.
				if (slicesList.getSelectedIndex() == -1) {
					//No selection, select the first entry.
					slicesList.setSelectedIndex(0);
                }
                if (startingLedList.getSelectedIndex() == -1) {
                	startingLedList.setSelectedIndex(0);
                }
				// The ring preview gets the selected entry strings, not their indexes.
				ringPanel.listSelectionChanged(DataModelInterface.LED_SELECTOR_TOTAL_SLICES[slicesList.getSelectedIndex()],startingLedListData[startingLedList.getSelectedIndex()]);

			}
		});
		
		startingLedList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Same guard as in the slices listener, since both lists feed the same preview
				// call.
				if (slicesList.getSelectedIndex() == -1) {
					//No selection, select the first entry.
					slicesList.setSelectedIndex(0);
                }
                if (startingLedList.getSelectedIndex() == -1) {
                	startingLedList.setSelectedIndex(0);
                }
				ringPanel.listSelectionChanged(DataModelInterface.LED_SELECTOR_TOTAL_SLICES[slicesList.getSelectedIndex()],startingLedListData[startingLedList.getSelectedIndex()]);

			}
		});
		
		// The trail slider already exists because configureLedSliderBoxes ran earlier in
		// createLedDialog; the preview gets the new value together with the current mode's name.
		trailBox.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				ringPanel.trailChanged(trailBox.getValue(),DataModelInterface.MODE_NAMES[getLedMode()]);
			}
		});
		
	}

	private JPanel createBuzzerDialog(String DialogDesc) {
		configureBuzzerRadioButtons();
		configureBuzzerSliderBoxes();
		buzzerExitBtn = new JButton("Back");
		buzzerExitBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				disposeFrame();
			}
		});

		testBuzzerBtn = new JButton("Test it!");
		testBuzzerBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Same text-as-state scheme as the LED test button. Setting stopTestFlag here ends
				// both tests on the next poll, because stopTest clicks every button that shows
				// "Stop it!".
				if (testBuzzerBtn.getText() == "Test it!") {
					model.setIsTestBuzOn(true);
					testBuzzerBtn.setText("Stop it!");
					testBuzzerFlag = true;
				} else {
					model.setIsTestBuzOn(false);
					testBuzzerBtn.setText("Test it!");
					testBuzzerFlag = false;
					stopTestFlag = true;
				}
			}
		});
		JPanel buzzerSetupTabDialog = createBuzzerTabLayout(DialogDesc);
		return buzzerSetupTabDialog;
	}

	private void configureLedRadioButtons() {
		String[] modes = DataModelInterface.MODE_NAMES;
        ledRadioButtons = new JRadioButton[modes.length];
        ButtonGroup ledGroup = new ButtonGroup();

        // Each mode button's action command is its mode name, and the listener branches on that
        // name.
        for (int i=0;i<modes.length;i++) {
            ledRadioButtons[i] = new JRadioButton(modes[i]);
            ledRadioButtons[i].setActionCommand(modes[i]);
            ledGroup.add(ledRadioButtons[i]);
            ledRadioButtons[i].addActionListener(new ActionListener() {
            	
                @Override
                public void actionPerformed(ActionEvent ev) {
                	JRadioButton jrb = (JRadioButton)ev.getSource();
                	String command = jrb.getActionCommand();

                     //OFF
                    if (command == "Led Off"){
                    	// Turning the LEDs off ends any running test and disables every LED
                    	// control. The flags passed to hideAndShowLedComponents are, in order,
                    	// speed, trail, frequency, color chooser, ring and duration.
                    	stopTestFlag = true;
                    	hideAndShowLedComponents(false, false, false, false, false, false, command);
                    	trailBox.setBorder(trailBorder);
                        // While a test runs the button stays enabled, so that test can still be
                        // stopped.
                        if (!testLedFlag && !testBuzzerFlag){
                          testLedBtn.setEnabled(false);
                        }
                    }
                    //Led Selector
                    else if (command == "Led Selector"){                                                                                                                                 
                         // Trail is disabled here, and hideAndShowLedComponents also hides the
                         // trail slider and shows the LED selector in its place.
                         hideAndShowLedComponents(true, false, true, true, true, true, command);
                         testLedBtn.setEnabled(true);
                    }
                    //Moving Single
                    else if (command == "Moving Single"){
                        hideAndShowLedComponents(true, true, true, true, true, true, command);
                        trailBox.setBorder(trailBorder);
                        testLedBtn.setEnabled(true);
                    }
                    // RAINBOW
                    else if (command == "Rainbow") {
                        // Rainbow keeps speed, frequency and duration but disables trail and
                        // color; the color listener also ignores changes in this mode.
                        hideAndShowLedComponents(true, false, true, false, false, true, command);
                        trailBox.setBorder(trailBorder);
                        testLedBtn.setEnabled(true);
                    }
                    // Motion Tracker
                    else if (command == "Motion Tracker") {
                        // Motion Tracker ends any running test and cannot be tested itself; its
                        // trail slider is retitled "Indicator Width".
                        stopTestFlag = true;
                        hideAndShowLedComponents(false, false, true, true, false, false, command);
                        trailBox.setBorder(motionTrackerBorder);
                        if (!testLedFlag && !testBuzzerFlag){
                            testLedBtn.setEnabled(false);
                          }
                    }
                    // The label depends on the mode as well as the color, so it is refreshed after
                    // every mode change.
                    colorLabel.setText(getColorLabelText());
                }
            });
        }        
        // These are only defaults; the constructor then selects the stored mode, rotation and
        // duration.
        ledRadioButtons[0].setSelected(true);
                
        rotationWiseRadioButtons=new JRadioButton[2];
        ButtonGroup rotationGroup = new ButtonGroup();        
        rotationWiseRadioButtons[0] = new JRadioButton("Clockwise");
        rotationGroup.add(rotationWiseRadioButtons[0]);        
        rotationWiseRadioButtons[1] = new JRadioButton("Counterclockwise ");
        rotationGroup.add(rotationWiseRadioButtons[1]);        
        rotationWiseRadioButtons[0].setSelected(true);
  
        durationRadioButtons=new JRadioButton[2];
        ButtonGroup durationGroup = new ButtonGroup();        
        durationRadioButtons[0] = new JRadioButton("Continuous");
        durationRadioButtons[0].setActionCommand("Continuous");
        durationGroup.add(durationRadioButtons[0]);        
        durationRadioButtons[1] = new JRadioButton("Stop after:");
        durationRadioButtons[1].setActionCommand("Stop after:");
        durationGroup.add(durationRadioButtons[1]);
        durationRadioButtons[0].setSelected(true);
        
        
        
	}

	private void configureDurationBox(){
		waitField = new JTextField();
		waitField.setPreferredSize(new Dimension(100, 21));
		waitField.setText(Integer.toString(model.getDurationMilliSeconds()));
		waitField.setHorizontalAlignment(SwingConstants.RIGHT);
		waitFieldLabel = new JLabel(" ms");   
		// Needs durationRadioButtons, so configureLedRadioButtons must already have run.
		for (int j = 0; j < durationRadioButtons.length; j++){
		  durationRadioButtons[j].addActionListener(new ActionListener() {
            	
                @Override
                public void actionPerformed(ActionEvent ev) {
                    JRadioButton jrb = (JRadioButton)ev.getSource();
                    String command = jrb.getActionCommand();                         
                    // Any choice other than Continuous enables the field and its unit label.
                    if (command != "Continuous"){
                       waitField.setEnabled(true);
                       waitFieldLabel.setEnabled(true);
                    }                   
                    else{
                       waitField.setEnabled(false);
                       waitFieldLabel.setEnabled(false);
                    }                }
		  });
		}
		waitField.addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent event) {				
				// A click opens a separate numeric keypad window, 800 by 600 and centered on the
				// screen.
				JFrame keyPadFrame = new JFrame("YouRing Numeric Keypad");
            	keyPadFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);				
				final UringNumericKeyPad newContentPane = new UringNumericKeyPad(keyPadFrame);
            	newContentPane.setOpaque(true);
            	keyPadFrame.setContentPane(newContentPane);
            	keyPadFrame.addWindowListener(new WindowAdapter() {
					// The keypad's text is copied back only when that window reports closing; an
					// empty entry is stored as "0".
					public void windowClosing(WindowEvent e) {
						String text = newContentPane.getNumericValue();
						text = (text.compareTo("")==0) ? "0" : text;
						waitField.setText(text);
					}
				});
           
            	keyPadFrame.getContentPane().setPreferredSize(new Dimension(800, 600));
            	keyPadFrame.pack();
            	keyPadFrame.setLocationRelativeTo(null);
            	keyPadFrame.setVisible(true);				
			}

			@Override
			public void mouseEntered(MouseEvent event) {
			}

			@Override
			public void mouseExited(MouseEvent event) {
			}

			@Override
			public void mousePressed(MouseEvent event) {
			}

			@Override
			public void mouseReleased(MouseEvent event) {
			} 			
		});
				
	}
	
	private void configureBuzzerRadioButtons() {

        buzzerRadioButtons=new JRadioButton[2];
        ButtonGroup buzzerGroup = new ButtonGroup();        
        buzzerRadioButtons[0] = new JRadioButton("Off");
        buzzerGroup.add(buzzerRadioButtons[0]);        
        buzzerRadioButtons[1] = new JRadioButton("On ");
        buzzerGroup.add(buzzerRadioButtons[1]);        
        // Off is only the default; the constructor then selects the stored state.
        buzzerRadioButtons[0].setSelected(true);
	}

	private void configureLedSliderBoxes() {
		int rotSpeed = model.getRotSpeed();
		// Stored values above 100 are capped at the slider maximum, e.g. a stored speed of 150
		// shows as 100.
		rotSpeed = (rotSpeed>100) ? 100 : rotSpeed;
		int trail = model.getLedTrail();
		trail = (trail>100) ? 100 : trail;
		int flashFreq = model.getFlashFrequency();
		flashFreq = (flashFreq>100) ? 100 : flashFreq;
		
		speedBox = createVerticalSliderBox("Rotation speed", 0, 100, rotSpeed,50, 25, "Low", "Medium", "High");
		trailBox = createVerticalSliderBox("Trail Duration", 0, 100, trail, 50, 25, "Low", "Medium", "High");
		freqBox = createVerticalSliderBox("Flash frequency", 0, 100, flashFreq,50, 25, "Low", "Medium", "High");
	}

	private void configureBuzzerSliderBoxes() {
		
		// These values are passed uncapped, so each stored value must already lie within 0..100
		// for the slider to accept it.
		int pitch = model.getBuzzerPitch();
		int frequency = model.getBuzzerFrequency();
		int tOnPerc = model.getBuzzerTon();
		// The model stores a duty cycle, which is mapped onto the 0..100 slider scale here.
		int volume = convertVolumeValueForSlider(model.getBuzzerDutyCycle());
		
		// Major ticks every 16 and minor ticks every 8; the volume slider uses 50 for both.
		buzFreqBox = createVerticalSliderBox("Beep Frequency", 0, 100, frequency,16, 8, "Low", "Medium", "High");
		pitchBox = createVerticalSliderBox("Beep Pitch", 0, 100, pitch,16, 8, "Low", "Medium", "High");		
		tOnBox = createVerticalSliderBox("Beep Duration", 0, 100, tOnPerc,16,8, "Low", "Medium", "High");
		volumeBox = createVerticalSliderBox("Beep Volume", 0, 100, volume,50,50,"Low", "Medium", "High");
		
		volumeBox.addChangeListener(new ChangeListener(){
	        @Override
	        public void stateChanged(ChangeEvent e) {
	            int actValue = ((JSlider)e.getSource()).getValue();
	            ((JSlider)e.getSource()).setValue(actValue);
	        }
	    });
	}

	private void disposeFrame() {

		// The test flags are cleared first so writeValuesToDataModel stores the selected mode and
		// buzzer state rather than the forced-off values used during a test.
		testLedFlag = false;
		testBuzzerFlag = false;
		writeValuesToDataModel();
		// Together these make the next poll send zero test flags and then interrupt the polling
		// thread.
		stopTestFlag = true;
		interruptThreadFlag = true;
		// What happens to the window then depends on how the frame handles the closing event.
		WindowEvent closingEvent = new WindowEvent(frame,
				WindowEvent.WINDOW_CLOSING);
		Toolkit.getDefaultToolkit().getSystemEventQueue()
				.postEvent(closingEvent);
	}

	private void writeValuesToDataModel() {
				
		Color ledColor = colorChooser.getColor();		
		model.setRgbBlue(ledColor.getBlue());
		model.setRgbGreen(ledColor.getGreen());
		model.setRgbRed(ledColor.getRed());
        // During a buzzer test the LED mode is stored as LED_OFF, matching what testThreadMethod
        // sends; the mode name below still comes from the selected button.
        if (!testBuzzerFlag){
           model.setLedMode(getLedMode());
        }else{
        	model.setLedMode(DataModelInterface.LED_OFF);
        }
		String[] modes = DataModelInterface.MODE_NAMES;
		model.setModeName(modes[getLedMode()]);
		model.setFlashFrequency(freqBox.getValue());
		model.setRotSpeed(speedBox.getValue());
		model.setLedTrail(trailBox.getValue());
		// True only when index 0, Clockwise, is selected.
		model.setIsRotationClockwise(rotationWiseRadioButtons[0].isSelected());
		model.setIsDurationContinuous(durationRadioButtons[0].isSelected());
		model.setDurationMilliSeconds(getDurationMsValue());
		model.setBuzzerPitch(pitchBox.getValue());
		// The slider position is stored as a duty cycle, e.g. slider 0 stores 97 and slider 100
		// stores 50.
		model.setBuzzerDutyCycle(getVolumeValue(volumeBox.getValue()));
		model.setBuzzerTon(tOnBox.getValue());
		model.setBuzzerFrequency(buzFreqBox.getValue());		
		model.setTotalSlicesIdx(slicesList.getSelectedIndex());
		model.setStartingLedIdx(startingLedList.getSelectedIndex());
		// During an LED test the buzzer is stored as off.
		if (!testLedFlag){
		  model.setIsBuzzerOff(buzzerRadioButtons[0].isSelected());
		}else{
		  model.setIsBuzzerOff(true);			
		}		

	}

	private JPanel createLedTabLayout(String description) {

		JPanel ledSetupBox = new JPanel();
		// One row per mode, plus an empty spacer row and the Back button.
		ledSetupBox.setLayout(new GridLayout(ledRadioButtons.length + 2, 1));		
		ledSetupBox.setBorder(new TitledBorder(description));
		for (int i = 0; i < ledRadioButtons.length; i++) {
			ledSetupBox.add(ledRadioButtons[i]);
		}
		ledSetupBox.add(new JLabel());
		ledSetupBox.add(ledExitBtn);
		
		// Rotation wise
		rotationWiseBox = new JPanel();
		rotationWiseBox.setLayout(new GridLayout(2, 1));
		rotationWiseBox.setBorder(new TitledBorder("Rotation wise"));
        for (int i=0;i<rotationWiseRadioButtons.length ;i++ ) {
        	rotationWiseBox.add(rotationWiseRadioButtons[i]);
        }
		
        durationBox = new JPanel();
        durationBox.setLayout(new GridBagLayout());
        GridBagConstraints dbbc = new GridBagConstraints();
        durationBox.setBorder(new TitledBorder("Duration"));
        dbbc.fill = GridBagConstraints.BOTH;
		dbbc.weightx =1;
		dbbc.weighty = 0.3;
		dbbc.gridx = 0;
		// Both duration buttons span two columns; the millisecond field and its unit label share
		// the row below them.
		dbbc.gridwidth = 2;
		for (int i = 0; i < durationRadioButtons.length ; i++ ) {
			dbbc.gridy = i;
			durationBox.add(durationRadioButtons[i],dbbc);
        }
		dbbc.gridx = 0;
		dbbc.gridy = 2;
		dbbc.gridwidth = 1;
		durationBox.add(waitField,dbbc);
		dbbc.gridx = 1;
		durationBox.add(waitFieldLabel,dbbc);

		
		JPanel testButtonBox = new JPanel();
		testButtonBox.setLayout(new GridLayout(1, 1));
		testButtonBox.setBorder(new TitledBorder("Test Led"));

		// to create a margin inside
		Border border = testButtonBox.getBorder();
		Border padding = new EmptyBorder(2, 2, 2, 2);
		testButtonBox.setBorder(new CompoundBorder(border, padding));
		
		colorLabel.setText(getColorLabelText());
		testButtonBox.add(testLedBtn);
		

		// The preview is built with 30 LEDs, matching the 30 starting-LED choices, and with the
		// chooser's current color.
		ringPanel = new GraphicRing(30, colorChooser.getColor(), model);                   
        ringPanel.setBorder(new TitledBorder("Ring"));
                         
		
		JPanel gridPanel = new JPanel();
        gridPanel.setLayout(new GridBagLayout());
        GridBagConstraints gpbc = new GridBagConstraints();
        gpbc.fill = GridBagConstraints.BOTH;
        gpbc.weightx = 1;
        gpbc.weighty = 0.3;
        gpbc.gridx = 0;
        gpbc.gridy = 1;
        gridPanel.add(speedBox,gpbc);
        gpbc.gridx = 0;
        gpbc.gridy = 0;
        // The trail slider and the LED selector share cell (0,0); hideAndShowLedComponents keeps
        // exactly one of them visible.
        gridPanel.add(trailBox,gpbc);
        gpbc.gridx = 0;
        gpbc.gridy = 0;
        gridPanel.add(ledSelectorPane,gpbc);
        gpbc.gridx = 0;
        gpbc.gridy = 2;
		gpbc.weighty = 0.3;
        gridPanel.add(freqBox,gpbc);
        
        colorChooser.setMaximumSize(new Dimension(600,280));
        
		// Column 0 stacks the mode list, rotation, duration and test boxes; the ring and the
		// sliders sit in row 0 to the right, and the color chooser fills columns 1 and 2 below
		// them.
		JPanel pane = new JPanel();
        pane.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        
        c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.2;
		c.weighty = 0.8;
        pane.add(ledSetupBox,c);
        
        c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.4;
		c.weighty = 0.8;
		pane.add(ringPanel,c);
        
        c.gridx = 2;
		c.gridy = 0;
		c.weightx = 0.4;
		c.weighty = 0.8;
        pane.add(gridPanel,c);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.2;
		c.weighty = 0.03;
        pane.add(rotationWiseBox,c);        
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 0.2;
		c.weighty = 0.03;
        pane.add(durationBox,c);
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 0.2;
		c.weighty = 0.03;
        pane.add(testButtonBox,c);        
        c.gridx = 1;
        c.gridy = 1;
		c.weightx = 0.8;
		c.weighty = 0.2;
		// The color chooser spans rows 1 to 3 and columns 1 to 2.
		c.gridheight = 3;
        c.gridwidth = 2;
        pane.add(colorChooser,c);        

		return pane;

	}

	private JPanel createBuzzerTabLayout(String description) {

		JPanel onOffBox = new JPanel();
		onOffBox.setLayout(new GridLayout(buzzerRadioButtons.length, 1));
		for (int i = 0; i < buzzerRadioButtons.length; i++) {
			onOffBox.add(buzzerRadioButtons[i]);
		}

		JPanel onOffBox2 = new JPanel();
		onOffBox2.setLayout(new GridLayout(5, 1));
		onOffBox2.setBorder(new TitledBorder(description));
		onOffBox2.add(onOffBox);
		// The image must be on the classpath, or toString on the null result throws while the tab
		// is built. Its URL is embedded in HTML so a plain JLabel can show the picture.
		String buzzerImg = this.getClass().getResource("/com/ur/urcap/uring/impl/buzzer.png").toString();
		onOffBox2.add(new JLabel());
		onOffBox2.add(new JLabel("<html><table cellpadding=0>"
				+ "<tr><td style=\"text-align: center;\"><img src='"+buzzerImg+"'></td></tr></table></html>"));
		onOffBox2.add(new JLabel());
		onOffBox2.add(buzzerExitBtn);

		JPanel testButtonBox = new JPanel();
		testButtonBox.setLayout(new GridLayout(1, 1));
		testButtonBox.setBorder(new TitledBorder("Test Buzzer"));

		// to create a margin inside
		Border border = testButtonBox.getBorder();
		Border padding = new EmptyBorder(2, 2, 2, 2);
		testButtonBox.setBorder(new CompoundBorder(border, padding));
		testButtonBox.add(testBuzzerBtn);
		
		// The four buzzer sliders stack vertically, one per row.
		GridLayout grid = new GridLayout(4,1);
		JPanel gridPanel = new JPanel(grid);		
		gridPanel.add(pitchBox);
		gridPanel.add(volumeBox);
		gridPanel.add(buzFreqBox);
		gridPanel.add(tOnBox);
				
		JPanel pane = new JPanel();
        pane.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        
        c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0.7;
        pane.add(onOffBox2,c);
        
        c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		// The slider grid spans both rows on the right; the left column holds the on/off box above
		// the test button.
		c.gridheight = 2;
		pane.add(gridPanel,c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.weighty = 0.3;
		c.gridheight = 1;
		pane.add(testButtonBox,c);
		
		return pane;

	}
   /**
    * Reaches into private fields of the library's color chooser panel through reflection to hide
    * its transparency row. The field names "panel", "spinners", "slider", "spinner" and "label"
    * must match the running library's internals.
    */
   private void hideAlphaSlider(AbstractColorChooserPanel[] oldPanels, int i)
   {
     // (i) Get the right color chooser panel
     AbstractColorChooserPanel cp = oldPanels[i];
      
     try
     {
       // (ii) Get the colorpanel private object from 
       //      The Color Chooser Panel
       Field f = cp.getClass().getDeclaredField("panel");
       f.setAccessible(true);
      
       // (iii) Get the colorpanel
       Object colorPanel = f.get(cp);
      
       // (iv) Get the spinner of the colorpanel
       Field f2 = colorPanel.getClass().getDeclaredField("spinners");
       f2.setAccessible(true);
       Object spinners = f2.get(colorPanel);
      
       // (v) Get the ColorPanel Spinner with the transparency slider
       //     and hide its components.
       //     Note: Position 3 is used, or 4 for the last panel
      
       Object transpSlispinner = Array.get(spinners, 3);
       // i indexes the snapshot taken before any panel was removed, so this checks the panel's
       // original position.
       if (i == oldPanels.length-1)
	 {
	   transpSlispinner = Array.get(spinners, 4);
	 }
       //     Retrieve and manipulate internal components of the spinner
       Field f3 = transpSlispinner.getClass().getDeclaredField("slider");
       f3.setAccessible(true);
       JSlider slider = (JSlider) f3.get(transpSlispinner);
       // The slider, spinner and label are hidden one after another; if a later lookup fails, the
       // parts already hidden stay hidden.
       slider.setEnabled(false);
       slider.setVisible(false);
      
      
       Field f4 = transpSlispinner.getClass().getDeclaredField("spinner");
       f4.setAccessible(true);
       JSpinner spinner = (JSpinner) f4.get(transpSlispinner);
       spinner.setEnabled(false);
       spinner.setVisible(false);
      
       Field f5 = transpSlispinner.getClass().getDeclaredField("label");
       f5.setAccessible(true);
       JLabel trLabel = (JLabel) f5.get(transpSlispinner);
       trLabel.setVisible(false);
      
     }
     catch (Exception e)
     {
       // Any failure, such as a missing field or refused access, is only printed, and the chooser
       // keeps whatever transparency controls were not yet hidden.
       System.out.println("Exception: "+ e.getMessage());
     }
   }

	private void hideAndShowLedComponents(boolean showSpeed,
			boolean showTrail, boolean showFrequency,
			boolean showColorChooser,  boolean showRing,
			boolean showDuration, String mode) {

		// The rotation direction follows the speed flag, since both matter only for moving modes.
		speedBox.setEnabled(showSpeed);
		rotationWiseBox.setEnabled(showSpeed);
		for (int i = 0; i < rotationWiseRadioButtons.length; i++) {
			rotationWiseRadioButtons[i].setEnabled(showSpeed);
		}
		durationBox.setEnabled(showDuration);
		for (int i = 0; i < durationRadioButtons.length; i++) {
			durationRadioButtons[i].setEnabled(showDuration);
		}
		// The field is enabled only when duration is shown and "Stop after:" is selected, e.g.
		// Rainbow with Continuous selected leaves it disabled.
		if (!showDuration || !durationRadioButtons[1].isSelected()){
			waitField.setEnabled(false);
			waitFieldLabel.setEnabled(false);
		}
		else{
			waitField.setEnabled(true);
			waitFieldLabel.setEnabled(true);			
		}
		freqBox.setEnabled(showFrequency);
		trailBox.setEnabled(showTrail);
		colorChooser.setEnabled(showColorChooser);
		
		// ----- set visibility ---------------------
		if (mode == "Led Selector") {
			trailBox.setVisible(false);
			ledSelectorPane.setVisible(true);
		}else{
			trailBox.setVisible(true);
			ledSelectorPane.setVisible(false);
		}
		// The preview is told the mode name and the current trail value last, after all enabling
		// is done.
		ringPanel.setMode(mode,trailBox.getValue());
        
		
	}

	private JColorChooser createColorChooser() {

		int rgb_red = model.getRgbRed();
		int rgb_green = model.getRgbGreen();
		int rgb_blue = model.getRgbBlue();		
		JColorChooser chooser = new JColorChooser();
		AbstractColorChooserPanel oldPanels[] = chooser.getChooserPanels();
		String javaVersion = System.getProperty("java.version");
		
		// oldPanels is a snapshot, so removing panels inside the loop does not shift the indexes
		// being visited. One panel remains: HSB when the runtime version string starts with the
		// checked prefix, otherwise RGB with its transparency row hidden.
		for (int i = 0; i < oldPanels.length; i++) {
			String panelName = oldPanels[i].getDisplayName();
			if (javaVersion.startsWith("1.6")){
				if (!panelName.equals("HSB")) {
					chooser.removeChooserPanel(oldPanels[i]);
				}
			}else {
				if (!panelName.equals("RGB")) {					  
					chooser.removeChooserPanel(oldPanels[i]);
			    }else{ // Hide alpha slider
					hideAlphaSlider(oldPanels,i);

				}
			}
		}		
		
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
            	// In Led Off and Rainbow the color is unused, so neither the label nor the preview
            	// is updated.
            	if ((getLedMode()==DataModelInterface.LED_OFF)||(getLedMode()==DataModelInterface.RAINBOW)){
            		 return;
            	}
            	Color c = chooser.getColor();
            	 
            	float[] hsbValues = new float[3];
            	Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsbValues);
            	// setColor below can fire this listener before the colorChooser field and
            	// ringPanel are assigned; getColorLabelText then falls back to the model's values,
            	// and the failing repaint is swallowed here.
            	colorLabel.setText(getColorLabelText());
            	try{
                   ringPanel.customRepaint(c);
            	}catch (Exception ex) {            		
            	}
            }
        });
		
		// An empty panel replaces the default preview.
		chooser.setPreviewPanel(new JPanel());
		chooser.setBorder(new TitledBorder("Color"));
		// set initial color chooser
		chooser.setColor(new Color(rgb_red, rgb_green, rgb_blue));

		return chooser;
	}

	private JSlider createVerticalSliderBox(String name, int minVal, int maxVal,int curVal, int majTickSpacing, int minTickSpacing,
			String bottomLabel, String midLabel, String topLabel) {

		final String sliderName = name;
		// The slider is horizontal, and its instance initializer replaces the mouse handling.
		JSlider customSlider = new JSlider(JSlider.HORIZONTAL, minVal, maxVal, curVal) {
			{
				// Replace the default mouse handling: a click jumps straight to the clicked value
				MouseListener[] listeners = getMouseListeners();
				// Removing every mouse listener also drops the UI's own track listener, so a click
				// on the track no longer steps by a block.
				for (MouseListener l : listeners) {
					removeMouseListener(l);
				}
				BasicSliderUI ui = (BasicSliderUI) getUI();
				// The replacement still inherits press and drag handling from TrackListener;
				// shouldScroll returning false stops repeated block scrolling while the mouse is
				// held on the track.
				BasicSliderUI.TrackListener tl = ui.new TrackListener() {

					@Override
					public void mouseClicked(MouseEvent e) {
						Point p = e.getPoint();
						// E.g. on a 0..100 slider a click three quarters of the way along the
						// track sets about 75.
						int value = ui.valueForXPosition(p.x);
						setValue(value);
					}
					
					@Override
					public boolean shouldScroll(int arg0) {						
						return false;
					}
				};
				addMouseListener(tl);
			}
		};

		// setting slider properties
		customSlider.setMajorTickSpacing(majTickSpacing);
		customSlider.setMinorTickSpacing(minTickSpacing);
		customSlider.setPaintTicks(true);
		customSlider.setPaintLabels(true);

		// To customize the labels
		Hashtable labelTable = new Hashtable();
		// Labels go at 0, maxVal/2 and maxVal, e.g. 0, 50 and 100 for every slider here; the
		// bottom key is 0 rather than minVal.
		labelTable.put(new Integer(0), new JLabel(bottomLabel));
		labelTable.put(new Integer(maxVal / 2), new JLabel(midLabel));
		labelTable.put(new Integer(maxVal), new JLabel(topLabel));
		customSlider.setLabelTable(labelTable);
		customSlider.setPaintLabels(true);
		// Only the trail slider keeps its border in a field, so the mode listener can swap it for
		// the Motion Tracker title.
		if (name == "Trail Duration"){
		  trailBorder = new TitledBorder("Trail Duration");
		  motionTrackerBorder = new TitledBorder("Indicator Width");
		  customSlider.setBorder(trailBorder);
		}else{
          customSlider.setBorder(new TitledBorder(name));
		}		

		return customSlider;

	}

	/**
	 * Returns the index of the selected mode button, or 0 when none is selected.
	 */
	private int getLedMode() {
		int curLedMode = 0;
		for (int i = 0; i<ledRadioButtons.length ; i++ ) {
			if(ledRadioButtons[i].isSelected()){
				curLedMode = i;
        }
        }
	  return curLedMode;
	}

	private String getColorLabelText(){
		String hexColor = "", color;
		try {
			// E.g. red 255, green 128 and blue 0 give "#ff8000".
			hexColor = String.format("#%02x%02x%02x", colorChooser.getColor().getRed(),colorChooser.getColor().getGreen(),colorChooser.getColor().getBlue());
		    // Only SINGLE_LED and MOTION_TRACKER show a swatch; text and background share one
		    // color, so the cell shows as a solid block.
		    color = ((getLedMode()==DataModelInterface.SINGLE_LED)||(getLedMode()==DataModelInterface.MOTION_TRACKER)?
		    	    "<td style=\"background-color:"+hexColor+"; color:"+hexColor+";\">Motion Tracker</td>":
		    	    "<td>none</td>");
		 }catch (Exception ex) {
			// Reached while colorChooser is still null during construction; the label is then
			// built from the model's stored color and mode.
			hexColor = String.format("#%02x%02x%02x", model.getRgbRed(),model.getRgbGreen(),model.getRgbBlue());
 		    color = ((model.getLedMode()==DataModelInterface.SINGLE_LED)||(model.getLedMode()==DataModelInterface.MOTION_TRACKER)?
 		    	"<td style=\"background-color:"+hexColor+"; color:"+hexColor+";\">Motion Tracker</td>":
		    	"<td>none</td>");
		 }
		
		return "<html><table>"
		       +"<tr>"
		           +"<td>Color: </td>"
		           +color;
	}
	
	/**
	 * The polling thread runs this on the event thread every 250 ms while a test is active. Each
	 * parameter group is compared with the values from the previous call, and an XML-RPC call is
	 * made only for a group that changed, so an unchanged test sends nothing.
	 */
	private void testThreadMethod(){
		// The widget values are read afresh on each pass, so slider or color changes during a test
		// reach the server within one poll.
		Color ledColor = colorChooser.getColor();
		int blue = ledColor.getBlue();
		int green = ledColor.getGreen();
		int red = ledColor.getRed();
		int ledMode = DataModelInterface.LED_OFF;
        // While a buzzer test runs, the LEDs are sent as off.
        if (!testBuzzerFlag){
		  ledMode = getLedMode();
        }
		int flashFreq = freqBox.getValue();
		int rotSpeed = speedBox.getValue();
		int ledTrail = trailBox.getValue();
		int rotWise = (rotationWiseRadioButtons[0].isSelected()) ? 0 : 1; 
		int durationMs = (durationRadioButtons[0].isSelected()) ? -1 : getDurationMsValue();
		// The LED array comes from the model, not from the dialog.
		int ledArray = model.getLedArray();
		boolean ledsParamsChanged=false, ledsTestChanged=false, buzParamsChanged=false, buzTestChanged=false;
		// Argument order here is the positional order of "set_leds_mode": mode, direction, flash,
		// speed, trail, red, green, blue, LED array, duration. A duration of -1 means Continuous.
		Object[] paramsLedsMode = new Object[]{ new Integer(ledMode),new Integer(rotWise),new Integer(flashFreq),new Integer(rotSpeed),
			                                    new Integer(ledTrail), new Integer(red),new Integer(green),new Integer(blue),
			                                    new Integer(ledArray), new Integer(durationMs)};
				
		for (int i=0; i<paramsLedsMode.length; i++){
			// Each Integer is unboxed for the comparison, and the cache is overwritten whether or
			// not the value differed.
			if ((Integer)paramsLedsMode[i]!=oldParamsLedsMode[i]) ledsParamsChanged = true;
			oldParamsLedsMode[i] = (Integer)paramsLedsMode[i];
		}
		
		// The mode is included, so a mode change during a test also resends the test flag.
		Object[] paramsTestLedFlag = new Object[]{ new Integer((testLedFlag)?1:0), new Integer(ledMode)};
		for (int i=0; i<paramsTestLedFlag.length; i++){
			if ((Integer)paramsTestLedFlag[i]!=oldParamsTestLedFlag[i]) ledsTestChanged = true;
			oldParamsTestLedFlag[i] = (Integer)paramsTestLedFlag[i];
		}
		
		
		int buzzerOff = 0;
		// During an LED test the buzzer is sent as 0; otherwise it is 0 for Off and 1 for On.
		if (!testLedFlag){
		  buzzerOff = (buzzerRadioButtons[0].isSelected()) ? 0 : 1;
		}
		Object[] paramsBuzzer = new Object[]{ new Integer(buzzerOff),new Integer(pitchBox.getValue()),new Integer(getVolumeValue(volumeBox.getValue())),
				new Integer(tOnBox.getValue()), new Integer(buzFreqBox.getValue())};
		for (int i=0; i<paramsBuzzer.length; i++){
			if ((Integer)paramsBuzzer[i]!=oldParamsBuzzer[i]) buzParamsChanged = true;
			oldParamsBuzzer[i] = (Integer)paramsBuzzer[i];
		}
		
		// The buzzer state is included, so switching On and Off during a buzzer test also resends
		// the flag.
		Object[] paramsTestBuzzerFlag = new Object[]{ new Integer((testBuzzerFlag)?1:0), new Integer(buzzerOff)};
		for (int i=0; i<paramsTestBuzzerFlag.length; i++){
			if ((Integer)paramsTestBuzzerFlag[i]!=oldParamsTestBuzzerFlag[i]) buzTestChanged = true;
			oldParamsTestBuzzerFlag[i] = (Integer)paramsTestBuzzerFlag[i];
		}
        
        try {
          Integer result = -1;
          // The flag call goes first, and any flag change also resends the full mode, so the
          // server gets both together. The returned results are not used.
          if (ledsTestChanged){
            result = (Integer)urXmlRpcClient.execute( "set_leds_test_flag", paramsTestLedFlag );
          }
		  if ((ledsParamsChanged) || (ledsTestChanged)){
		    result = (Integer)urXmlRpcClient.execute( "set_leds_mode", paramsLedsMode );
		  }
		  if (buzTestChanged){
		    result = (Integer)urXmlRpcClient.execute( "set_buzzer_test_flag", paramsTestBuzzerFlag );
		  }		  
		  if (buzParamsChanged || buzTestChanged){
		    result = (Integer)urXmlRpcClient.execute("set_buzzer_mode", paramsBuzzer);
		  }		    
		} catch (XmlRpcException e) {
			e.printStackTrace();
			// The server may keep old settings, so the next pass sends every group again.
			oldParamsTestLedFlag[0] = -1;
			oldParamsTestBuzzerFlag[0] = -1;
		}
		
		
	}
	
	private void stopTest(){
		// Clicking a "Stop it!" button runs its listener, which clears that test flag, updates the
		// model and sets stopTestFlag again.
		if(testBuzzerBtn.getText().equals("Stop it!")){
			testBuzzerBtn.doClick();
		}
		if(testLedBtn.getText().equals("Stop it!")){
			testLedBtn.doClick();
		}
		
		// Both test flags are sent as 0, whichever test was running.
		Object[] paramsTestFlag = new Object[]{new Integer(0),new Integer(0)};
		try {
			Integer result = (Integer)urXmlRpcClient.execute("set_leds_test_flag", paramsTestFlag);
			result = (Integer)urXmlRpcClient.execute("set_buzzer_test_flag", paramsTestFlag);
		} catch (XmlRpcException e) {
			e.printStackTrace();
		}		
		// Resetting the cached flags to 0 makes the next started test (flag 1) count as a change,
		// so it is sent.
		oldParamsTestLedFlag[0]=0;
		oldParamsTestBuzzerFlag[0]=0;
		// Cleared last, because the button clicks above set it again.
		stopTestFlag = false;
	}
	
	// The millisecond field's value; text that is no whole number gives the stored duration.
	private int getDurationMsValue(){
		try {
			// parseInt does not trim, e.g. "1500" gives 1500, but " 1500" or "" fall back to the
			// stored value.
			return Integer.parseInt(waitField.getText());
		} catch (NumberFormatException e) {
			return model.getDurationMilliSeconds();
		}
	}
	
	private void interruptThread(){
		// This runs on the event thread inside the polling loop's own runnable, so the polling
		// thread is blocked in invokeAndWait when it is interrupted.
		testThread.interrupt();
	}
	
	private int getVolumeValue(int sliderValue){
		double yValueWhenXequals0 = 97;
	    double yValueWhenXequals100 = 50;
		// Linear map from slider 0..100 onto duty 97..50 with m = -0.47, e.g. slider 50 gives
		// 73.5, truncated to 73.
		double m = (yValueWhenXequals100-yValueWhenXequals0)/100;
		return (int)(m*sliderValue+yValueWhenXequals0);			
	}
	
	public static int convertVolumeValueForSlider(int volumeValue) {
		double yValueWhenXequals0 = 97;
	    double yValueWhenXequals100 = 50;
		double m = (yValueWhenXequals100-yValueWhenXequals0)/100;
		// Inverse of getVolumeValue, e.g. duty 73 gives (73-97)/-0.47 = 51.06, truncated to 51, so
		// a slider at 50 saved as 73 comes back as 51. A duty outside 50..97 maps outside 0..100.
		double sliderValue = (volumeValue-yValueWhenXequals0)/m;
		return (int)(sliderValue);
	}

}

/*
 * Wraps a URCap DataModel in typed getters and setters over fixed string keys, and turns the
 * stored settings into URScript call lines. Each getter passes a default to the model, and that
 * default is returned whenever the key has never been set. The integer mode constants double as
 * indexes into MODE_NAMES and as the first argument of the generated LED command. The constructor
 * reads sixteen current values into prevValues. getDataModelConversionToUrScript reads only
 * through the getters, so its output always reflects what is currently stored.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.domain.data.DataModel;

import java.util.ArrayList;
import java.util.List;

public class DataModelInterface {

  
  /**
   * The codes 0 to 4 match the positions in MODE_NAMES, so MODE_NAMES[SINGLE_LED] is "Moving
   * Single". Reordering either one breaks lookups that index the names array with a mode code.
   */
  public static final int LED_OFF = 0;
  public static final int LED_SELECTOR = 1;
  public static final int SINGLE_LED = 2;
  public static final int RAINBOW = 3;
  public static final int MOTION_TRACKER = 4;
  
  	public static final String[] MODE_NAMES = {"Led Off", "Led Selector", "Moving Single", "Rainbow", "Motion Tracker"};
		public static final String[] LED_SELECTOR_TOTAL_SLICES = {"0", "1", "2","6", "10", "30"};


	/**
	 * 2^30 - 1 has the low 30 bits set. As the LED bitmask default, with bit i meaning LED i is
	 * on, it turns every one of 30 LEDs on.
	 */
	private static final int THIRTY_BIT = 1073741823;
	/**
	 * These maxima are the denominators of the percent getters below.
	 */
	public static final int MAX_BUZ_DC = 100, MAX_BUZ_FREQ = 100, MAX_BUZ_TON = 100 , MAX_FLASH = 100, MAX_PITCH = 100 , MAX_ROT_SPEED = 100, MAX_TRAIL = 100;

    // data model keys
    private final static String BLUE = "blueRGB";
    /**
     * These strings are the names under which values are stored. Changing a string means values
     * saved under the old name are no longer found, and the getter's default is returned instead.
     */
    private final static String BLUE_BTN_SEL = "blueBtnSelected";
    private final static String BOTH_BTNS_SEL = "bothBtnSelected";
    private final static String BLACK_BTN_SEL = "blackBtnSelectd";
    private final static String BUZ_DC = "buzzerDutyCycle";
    private final static String BUZ_FREQ = "buzzerFrequency";
    private final static String BUZ_TON = "buzzerTon";
    private final static String DURATION_MSEC = "waitSeconds";
    private final static String FLASH_FREQ = "flashFreq";
    private final static String GREEN = "greenRGB";
    private final static String IS_BUZZEROFF = "isBuzzerOff";
    private final static String IS_CLOCKWISE = "isClockWise";
    private final static String IS_DUR_CONT = "isDurContinuous";
    private final static String IS_TEST_BUZ_ON = "isTestBuzOn";
    private final static String IS_TEST_LED_ON = "isTestLedOn";
    private final static String LED_ARRAY = "ledArray";
    private final static String LED_MODE = "ledMode";
    private final static String MODE_NAME = "modeName";
    private final static String NODE_TITLE = "nodeTitle";
    private final static String PITCH = "buzzerPitch";
    private final static String PREV_MODE = "prevMode";
    private final static String RED = "redRGB";
    private final static String ROT_SPEED = "rotSpeed";
    private final static String SCRIPT_IDX = "scriptListIdx";
    private final static String STARTING_LED = "startingLed";
    private final static String TRAIL = "trail";
    private final static String TOTAL_SLICES = "totalSlices";



	private DataModel model;
	

	/**
	 * The snapshot order is clockwise flag (1/0), flash, trail, rotation speed, red, green, blue,
	 * LED bitmask, mode, pitch, duty cycle, ton, buzzer frequency, then the buzzer-off, test-LED
	 * and test-buzzer flags as 1/0.
	 */
	private int[] prevValues;
    
    public DataModelInterface(DataModel model) {
        this.model = model;
        
       
        // The model must be assigned before this line because every getter reads it.
        prevValues = new int[]{getIsRotationClockwise() ? 1 : 0, getFlashFrequency(), getLedTrail(), getRotSpeed(), getRgbRed(), getRgbGreen(), getRgbBlue(), 
        		getLedArray(), getLedMode(), getBuzzerPitch(), getBuzzerDutyCycle(), getBuzzerTon(), getBuzzerFrequency(),
        		getIsBuzzerOff() ? 1 : 0, getIsTestLedOn() ? 1 : 0, getIsTestBuzOn() ? 1 : 0};
      
    }



	public boolean getBlueBtnSelected() {
		return model.get(BLUE_BTN_SEL, true);
	}
	public boolean getBlackBtnSelected() {
		return model.get(BLACK_BTN_SEL, false);
	}

	public boolean getBothBtnsSelected() {
		return model.get(BOTH_BTNS_SEL, false);
  	}
	public int getBuzzerPitch() {
		return model.get(PITCH, 50);
	}
	public int getBuzzerDutyCycle() {
		return model.get(BUZ_DC, 50);
	}

	public int getBuzzerFrequency() {
		return model.get(BUZ_FREQ, 20);
	}


	public int getBuzzerTon() {
		return model.get(BUZ_TON, 30);
	}

	public int getDurationMilliSeconds() {
		return model.get(DURATION_MSEC, 1);
	}

	public int getFlashFrequency() {
		return model.get(FLASH_FREQ, 100);
	}

	/**
	 * The value is divided as a float before scaling, so fractions are not lost to integer
	 * division. The cast then truncates toward zero. With MAX_FLASH 100, the default of 100 gives
	 * 100.
	 */
	public int getFlashFrequencyPercent() {
    	float flashFreq = getFlashFrequency();
        return (int) ((flashFreq / MAX_FLASH) * 100);
	}

	public boolean getIsBuzzerOff() {
		return model.get(IS_BUZZEROFF, true);
	}
	public boolean getIsDurationContinuous() {
		return model.get(IS_DUR_CONT, true);
	}
	public boolean getIsRotationClockwise() {
		return model.get(IS_CLOCKWISE, true);
	}
	
	public boolean getIsTestBuzOn() {
		return model.get(IS_TEST_BUZ_ON, false);
	}

	public boolean getIsTestLedOn() {
		return model.get(IS_TEST_LED_ON, false);
	}

	/**
	 * When the mode has never been set, this returns SINGLE_LED (2).
	 */
	public int getLedMode() {
		return model.get(LED_MODE, SINGLE_LED);
	}

	public String getNodeTitle() {
		return model.get(NODE_TITLE, "YouRing: NONE_SELECTED");
	}

	public int getLedArray() {
		// With no stored mask, all 30 LED bits are reported as on.
		return model.get(LED_ARRAY, THIRTY_BIT);
	}

    public int getLedTrail() {
		return model.get(TRAIL, 0);
    }
    public int getLedTrailPercent() {
    	float ledTrail = getLedTrail();
        return (int)((ledTrail/MAX_TRAIL)*100);
    }
    public String getModeName() {
		return model.get(MODE_NAME, "");
    }  
    public int getPreviousMode() {
		return model.get(PREV_MODE, SINGLE_LED);
    } 
    public int getRgbBlue() {
		return model.get(BLUE, 255);
    }
    public int getRgbGreen() {
		return model.get(GREEN, 0);
    }
    public int getRgbRed() {
		return model.get(RED, 0);
    }
    public int getRotSpeed() {
		return model.get(ROT_SPEED, 50);
    }
    public int getRotSpeedPercent() {
    	float rotSpeed = getRotSpeed();
        return (int)((rotSpeed/MAX_ROT_SPEED)*100);
    }
    public int getScriptListIdx() {
		return model.get(SCRIPT_IDX, 0);
    }
    public int getStartingLedIdx() {
		return model.get(STARTING_LED, 0);
    }
    public int getTotalSlicesIdx() {
		return model.get(TOTAL_SLICES, 1);
    }

    public void setBlueBtnSelected(boolean val) {
    	model.set(BLUE_BTN_SEL, val);
    }
    public void setBlackBtnSelected(boolean val) {
    	model.set(BLACK_BTN_SEL, val);
    }

    public void setBothBtnsSelected(boolean val) {
    	model.set(BOTH_BTNS_SEL, val);
    }
    public void setBuzzerDutyCycle(int val) {
    	model.set(BUZ_DC, val);
    }
    public void setBuzzerFrequency(int val) {
    	model.set(BUZ_FREQ , val);
    }

    public void setBuzzerPitch(int val) {
    	model.set(PITCH, val);
    }
    public void setBuzzerTon(int val) {
    	model.set(BUZ_TON, val);
    } 

    public void setDurationMilliSeconds(int val) {
    	model.set(DURATION_MSEC, val);
    }

    public void setFlashFrequency(int val) {
    	model.set(FLASH_FREQ, val);
    }

    public void setIsBuzzerOff(boolean val) {
    	model.set(IS_BUZZEROFF, val);
    }
    
    public void setIsDurationContinuous(boolean val) {
            model.set(IS_DUR_CONT, val);
    }
    public void setIsRotationClockwise(boolean val) {
    	model.set(IS_CLOCKWISE, val);
    }

    public void setIsTestBuzOn(boolean val) {
    	model.set(IS_TEST_BUZ_ON, val);
    }

    public void setIsTestLedOn(boolean val) {
    	model.set(IS_TEST_LED_ON, val);
    }
    public void setLedMode(int val) {
    	model.set(LED_MODE, val);
    }

    public void setLedArray(int val) {
    	model.set(LED_ARRAY, val);
    }

     public void setLedTrail(int val) {
    	model.set(TRAIL, val);
     }

	public void setModeName(String val) {
		model.set(MODE_NAME, val);
	}

    public void setNodeTitle(String val) {
    	// The "YouRing: " prefix is added on write. Feeding getNodeTitle's result back into this
    	// setter therefore repeats the prefix.
    	model.set(NODE_TITLE, "YouRing: " + val);
    } 

	public void setPreviousMode(int val) {
		model.set(PREV_MODE, val);
	}

    public void setRgbBlue(int val) {
    	model.set(BLUE, val);
    }
    public void setRgbGreen(int val) {
    	model.set(GREEN, val);
    }
    public void setRgbRed(int val) {
    	model.set(RED, val);
    }
    public void setRotSpeed(int val) {
    	model.set(ROT_SPEED, val);
    }

    public void setScriptListIdx(int val) {
    	model.set(SCRIPT_IDX, val);
    }

    public void setStartingLedIdx(int val) {
    	model.set(STARTING_LED, val);
    }
    public void setTotalSlicesIdx(int val) {
    	model.set(TOTAL_SLICES, val);
    }

    
    /**
     * Returns two script lines, always in this order: the LED command, then the buzzer command.
     */
    public List<String> getDataModelConversionToUrScript() {
    	
    	List<String> returnStrings = new ArrayList<String>();
    	int ledMode = getLedMode();
    	
		//Add led mode setting
		if (ledMode != LED_OFF){
			// The arguments are: mode, direction (0 clockwise, 1 otherwise), flash frequency,
			// rotation speed, trail, red, green, blue, LED bitmask, and duration (-1 when
			// continuous, otherwise the stored duration value). With all defaults this gives
			// "uring.set_leds_mode(2,0,100,50,0,0,0,255,1073741823,-1)".
			String setLedsCmd = "uring.set_leds_mode(" + ledMode + ","
	                + Integer.toString(getIsRotationClockwise() ? 0 : 1) + "," 
					+ getFlashFrequency() + "," 
	                + getRotSpeed() + ","
	                + getLedTrail() + ","
	                + getRgbRed() + "," 
					+ getRgbGreen() + "," 
	                + getRgbBlue() + "," 
					+ getLedArray() + "," + Integer.toString(getIsDurationContinuous() ? -1 : getDurationMilliSeconds()) +")";
			returnStrings.add(setLedsCmd);
		}
		else {
			// The off state is sent as mode 1 with a zero bitmask and duration -1, with every
			// other argument also zero.
			String setLedsCmd = "uring.set_leds_mode(1,0,0,0,0,0,0,0,0,-1)";
			returnStrings.add(setLedsCmd);
		}
		
		//Add set buzzer mode
		String setBuzzerCmd = "uring.set_buzzer_mode("+ Integer.toString(getIsBuzzerOff() ? 0 : 1) + ","
		+ getBuzzerPitch() + "," 
		+ getBuzzerDutyCycle() + "," 
		+ getBuzzerTon() + ","
		+ getBuzzerFrequency() + ")";
		// The first argument is 0 when the buzzer is off and 1 otherwise. With all defaults this
		// gives "uring.set_buzzer_mode(0,50,50,30,20)".
		returnStrings.add(setBuzzerCmd);
		
		return returnStrings;
    }
    

}

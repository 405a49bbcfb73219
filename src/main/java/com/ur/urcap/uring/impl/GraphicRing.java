package com.ur.urcap.uring.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Ring of ledNumber LEDs mirrored into the model's int mask, with bit i = LED i. Clicks toggle
 * LEDs only while in Led Selector mode.
 */
public class GraphicRing extends JPanel implements MouseListener {
    private final static int THIRTY_BIT = 1073741823;
    private final static int SIZE = 256;


    private int
        centerX = SIZE/2,
        centerY = centerX,
        radius = (int) (0.8 * SIZE);

    private int ledNumber;
    private boolean[] ledArray;
    private Color ledColor;
    private List<Ellipse2D> ovals = null;
    private DataModelInterface model;
    private boolean mouseListenerOn;
    private boolean rainbow;

    /**
     * n must be at most 32, because each LED needs its own bit of an int mask.
     */
    public GraphicRing(int n, Color ledColor,  DataModelInterface model) {
        
    	// JCOMPONENT IS DOUBLE BUFFERED BY DEFAULT
    	super(true);
        setPreferredSize(new Dimension(SIZE, SIZE)); // used by pack()

        this.ledNumber = n;
        this.ledColor = ledColor;
        this.ledArray = new boolean[ledNumber];
        this.model = model;
        // Loads the stored mask right away, so the first paint shows the saved selection.
        setLedArray(model.getLedArray());
        addMouseListener(this);
    }

    @Override
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
    	
        //define all RENDERING HINTS
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        
        //draw ring, the position of LED i is given by: Pi = ( -cos (pi - 2pi*i/n), sin (pi - 2pi i/n)) * r
        //here we set the origin to (centerX, centerY) and the axes are the same as the window ones
        g2d.setColor(Color.black);

        // Geometry follows the current panel size. At 256x256: min 128, radius 6*128/7 = 109,
        // delta (128-109)/2 = 9, ring walls 99 and 119, LED diameter 18.
        centerX = this.getWidth()/2;
        centerY = this.getHeight()/2;
        int min= (Math.min(centerX, centerY));

        centerX -= 1;
        radius = (6 * min) / 7;
        int delta = (Math.abs(min - radius)) /2;
        int rinternal = radius - delta - 1;
        int rexternal = radius + delta + 1;

        //draw the ring
        g2d.drawOval(centerX - rinternal, centerY - rinternal, 2*rinternal, 2*rinternal);
        g2d.drawOval(centerX - rexternal, centerY - rexternal, 2*rexternal, 2*rexternal);

        double pi = Math.PI;
        int extDiameter = 2*delta, thisX, thisY;
        
        g2d.setColor(ledColor); //set led color

        // Hit areas are rebuilt on every paint so clicks match the latest layout. mouseClicked
        // reads this list.
        ovals = null;  //re-initialize the list of ovals, to be sure that is not keeping old values
        for(int i=0; i<ledNumber; i++) {
            // Screen y points down, so LED 0 sits at 3 o'clock and the index grows clockwise.
            double theta = 2*pi*i / ledNumber; //find the correct angle
            thisX = (int) Math.round(centerX + radius * Math.cos(theta));
            thisY = (int) Math.round(centerY + radius * Math.sin(theta));

            if (ovals == null)
                ovals = new ArrayList<Ellipse2D>();
            if (ovals.size() != ledNumber)
                ovals.add(new Ellipse2D.Double(thisX - delta, thisY - delta, extDiameter, extDiameter));

            //fill the leds with the defined color
            if (ledArray[i]) {
                // Each band of 5 LEDs ramps one channel in steps of 51 (5*51 = 255): red, yellow,
                // green, cyan, blue, magenta. Color only accepts 0..255, so the last band holds up
                // to i = 30.
                if (rainbow) {
                    Color rainbowColor;
                    if (i == 0)
                        rainbowColor = new Color(0xFF, 0, 0); // Red
                    else if (i < 5) {
                        rainbowColor = new Color(255, (51 * i), 0);
                    } else if (i < 10) {
                        int green = 51 * (i-5);
                        rainbowColor = new Color(255-green, 255, 0);
                    } else if (i < 15) {
                        int blue = 51 * (i - 10);
                        rainbowColor = new Color(0, 255, blue);
                    } else if (i < 20) {
                        int green = 51 * (i - 15);
                        rainbowColor = new Color(0, 255 - green, 255);
                    }  else if (i < 25) {
                        int red = 51 * (i - 20);
                        rainbowColor = new Color(red, 0, 255);
                    } else  {
                        int blue = 51 * (i - 25);
                        rainbowColor = new Color(255, 0, 255 -blue);
                    }
                    g2d.setColor(rainbowColor);

                }
                else
            	g2d.setColor(ledColor);
            	
            	g2d.fill(ovals.get(i));
            } else {
                g2d.setColor(Color.black);
                g2d.draw(ovals.get(i));
            }

            // draw number in leds
            String text=Integer.toString(i+1);
            FontMetrics fm = g2d.getFontMetrics();
            double textWidth = fm.getStringBounds(text, g2d).getWidth();
            g2d.setColor(Color.BLACK);
            // Centres the number: half the text width left, half the ascent down.
            g2d.drawString(text, (int)(thisX+1 -textWidth/2), thisY -1 +(fm.getMaxAscent()/2));
        }
    }

    public void customRepaint(Color ledColor) {
        this.ledColor = ledColor;
        repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    	
    	//TOGGLE EVENTS AND REPAINT ONLY IF IN SLICE SELECTION MODE
    	if(mouseListenerOn == true) {
	        for(int i=0; i<ovals.size(); i++) {
	            if(ovals.get(i).contains(e.getX(), e.getY())) {
	                ledArray[i] = !ledArray[i];
	                model.setLedArray(getLedArray());
	                repaint();
	            }
	        }
    	
    	}
    }

    
    // it gets the int and converts it to boolean[]
    private void setLedArray(int bitArrayIntContainer) {
        // Bits at or above ledNumber are ignored.
        for (int i=ledNumber-1 ; i >= 0; i--) {//i-th bit is set when i-th led ON
        	//AND operation between container and a one shifted i bits left
            ledArray[i] =  (bitArrayIntContainer & (1<<i)) == 0 ? false : true;
        }
    }

    // returns the boolean[] to an a int
    private int getLedArray() {
        // Walks from the highest LED down so LED 0 ends in bit 0, e.g. LEDs 0 and 2 on -> 0b101 =
        // 5.
        int n=0;
        for (int i=ledArray.length-1; i>=0; i--) {
            n =  n << 1                   ; // shift n 1 bit left
            n |= (ledArray[i] ? 1 : 0)    ; // OR last bit
        }
        return n;
    }

    @Override
    public void mouseEntered(MouseEvent arg0) {}
    @Override
    public void mouseExited(MouseEvent arg0) {}
    @Override
    public void mousePressed(MouseEvent arg0) {}
    @Override
    public void mouseReleased(MouseEvent arg0) {}
    
    
    
    public void setMode(String mode, int singleLedTrailSliderValue) {

    	// Compared by reference, so callers must pass the string constants themselves (e.g.
    	// MODE_NAMES entries). An equal but separately built string falls through to the trail
    	// branch.
    	if(mode == "Led Selector") {
    		mouseListenerOn = true;
    		setLedArray(model.getLedArray());
    		rainbow = false;
    	}
    	else if(mode == "Led Off") {
    		mouseListenerOn = false;
    		setLedArray(0);
    		rainbow = false;
    	}
    	else if (mode == "Rainbow")
		{
			mouseListenerOn = false;
			setLedArray(THIRTY_BIT);
			rainbow = true;
		}
    	else {
    		mouseListenerOn = false;
			// Moving Single and Motion Tracker both land here and light a trail.
			trailChanged(singleLedTrailSliderValue, mode);
			rainbow = false;
    	}

		repaint();
    	
    }
    
    /**
     * Both arguments must be numeric strings; startingLed is 1-based. With 2 or more slices,
     * blocks of ledNumber/slices LEDs alternate on/off, starting on at startingLed. Example: 30
     * LEDs, 6 slices, start 1 gives LEDs 1-5 on, 6-10 off, and so on. slices must not exceed
     * ledNumber, or the block size is 0.
     */
    public void listSelectionChanged(String slices, String startingLed) {
    	int i_slices = Integer.parseInt(slices);
    	int i_startingLed = Integer.parseInt(startingLed);
    	int startingIdx = i_startingLed - 1;
    	boolean onOff = true; //firstly always enable these leds
    	
    	for(int i = 0; i < ledNumber; i++) {
    		if(i_slices == 0)
    			ledArray[i] = false;
    		else if(i_slices == 1)
    			ledArray[i] = true;
    		else {
    			int sliceDim = ledNumber / i_slices; //amount of leds in each slice

            	//wrap around to the first led once the index passes the last one
            	if(startingIdx + i == 30)
            		startingIdx= -i;
            	
            	// Index 30 wraps back to 0, e.g. start 28 covers indices 27, 28, 29, then 0.
            	ledArray[startingIdx + i] = onOff;

            	//check if i should flip the onOff boolean
            	if ((i+1) % sliceDim == 0)
            		onOff = !onOff;
    		}
    	}

    	//redraw
    	repaint();
    	model.setLedArray(getLedArray());
    }

    /**
     * value is 0..100. Moving Single lights floor(ledNumber*value/100), e.g. 30*50/100 = 15. Other
     * modes pick an odd count at index 7*value/100, e.g. 50 -> index 3 -> 7 LEDs, 100 -> 15. A
     * result of 0 is raised to 1, and the first ledOnNumber LEDs are lit.
     */
    public void trailChanged(int value, String mode) {
		int[] motionTrackPermittedValues = {1, 3, 5, 7, 9, 11, 13, 15};
		//cursor max value is 100%, then sent value should be smaller
		int ledOnNumber= mode == DataModelInterface.MODE_NAMES[DataModelInterface.SINGLE_LED] //incremental increase
				? this.ledNumber * value / 100	// round down
				: motionTrackPermittedValues[(motionTrackPermittedValues.length-1) * value / 100];

		//fix when user set 0
		if (ledOnNumber == 0)
			ledOnNumber = 1;

		for (int i = 0; i < this.ledNumber; i++) {
			this.ledArray[i] = i < ledOnNumber;
		}
		repaint();
	}

}

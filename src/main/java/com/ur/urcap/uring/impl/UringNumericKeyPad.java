/*
 * Builds a Swing numeric keypad panel: a text display above a 4-by-3 grid of digit, Enter and
 * clear buttons, placed in a frame supplied by the caller. Digit buttons append to the display and
 * CE empties it. Enter caps values above 2000000000 and posts a window-closing event to the frame,
 * so the frame's owner can read the text through getValue or getNumericValue once the window
 * closes.
 */
package com.ur.urcap.uring.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

	public class UringNumericKeyPad extends JPanel
	{
		private JFrame frame;
		private JPanel buttonPanel;
		private JButton clearButton;
		private JTextField display;
		
		public UringNumericKeyPad(JFrame dialog) {
			
			this.frame = dialog;
			setLayout(new BorderLayout());
			
			// the display
			display = new JTextField();
			display.setPreferredSize(new Dimension(800, 100));
			display.setHorizontalAlignment(SwingConstants.CENTER);
			add(display, BorderLayout.NORTH);
			
			buttonPanel = new JPanel();
			// The grid fills row by row: 7 8 9 / 4 5 6 / 1 2 3 / 0 Enter CE.
			buttonPanel.setLayout(new GridLayout(4, 3));
			addButton("7");
			addButton("8");
			addButton("9");
			addButton("4");
			addButton("5");
			addButton("6");
			addButton("1");
			addButton("2");
			addButton("3");
			addButton("0");
			addEnterButton("Enter");
			clearButton = new JButton("CE");
			buttonPanel.add(clearButton);
			
			class ClearButtonListener implements ActionListener
			{
				public void actionPerformed(ActionEvent e) {
					display.setText("");
				}
			}
			
			ClearButtonListener listener2 = new ClearButtonListener();
	        clearButton.addActionListener(listener2);
			
	        add(buttonPanel, BorderLayout.CENTER);
		}
		
		private void addButton(final String label) {
			JButton button = new JButton(label);
			buttonPanel.add(button);
			
			class DigitButtonListener implements ActionListener
			{
				public void actionPerformed(ActionEvent e) {
					// A "." label is refused when the display already holds a point; only digit
					// labels are added here.
					if (label.equals(".") && display.getText().indexOf(".") != -1) return;
					display.setText(display.getText() + label);
				}
			}
			
			ActionListener listener = new DigitButtonListener();
			button.addActionListener(listener);
		}
		
		private void addEnterButton(final String label) {
			JButton button = new JButton(label);
			buttonPanel.add(button);
			
			class EnterButtonListener implements ActionListener
			{
				public void actionPerformed(ActionEvent e) 
				{
					// An empty display is treated as "0".
					String text = (display.getText().compareTo("") == 0) ? "0" : display.getText();
					
					int value;
					try {
						value = Integer.parseInt(text);
					} catch (NumberFormatException ex) {
						// too many digits for an int: clamp below
						value = Integer.MAX_VALUE;
					}
					// "2500000000" exceeds 2147483647, fails parseInt and becomes MAX_VALUE, so
					// the display is rewritten to 2000000000; "1500" is left unchanged.
					if(value > 2000000000) {
						display.setText("2000000000");
					}
					
					// closes the hosting frame
					final WindowEvent windowClosing = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
					// The event is posted to the queue rather than the frame being disposed
					// directly, so the frame's window listeners still see windowClosing.
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(windowClosing);
					
				}
			}
			
			ActionListener listener = new EnterButtonListener();
			button.addActionListener(listener);
		}
		
		public double getValue() {
			// Parses the display text; Double.parseDouble throws NumberFormatException on an empty
			// display.
			return Double.parseDouble(display.getText());
		}
		
		public void clear() 
		{
			display.setText("");
		}

		public String getNumericValue() {	
			// Returns the raw text, which may be empty.
			return display.getText();
		}

	}

/*
 * Exercises a 30-LED GraphicRing over a DataModelInterface wrapping a fresh polyscope Model. The
 * tests check the int mask written to the model, where bit i set means LED i is lit, and read the
 * ring's private ledArray by reflection. JUnit builds a new test object for each method, so every
 * test starts from new instances.
 */
package com.ur.urcap.uring.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.Test;

import polyscope.Model;

public class GraphicRingTest {

	private final DataModelInterface model = new DataModelInterface(new Model());
	private final GraphicRing ring = new GraphicRing(30, Color.RED, model);

	/**
	 * Returns a mask with bits from..to inclusive set. For example, leds(1, 2) = (1 << 3) - (1 <<
	 * 1) = 8 - 2 = 6. Keep to at most 30: for 31, Java shifts by 32 mod 32 = 0 and the mask comes
	 * out wrong.
	 */
	private static int leds(int from, int to) {
		return (1 << (to + 1)) - (1 << from);
	}

	/**
	 * Builds the expected ledArray: the first count entries are true, and the length is 30 to
	 * match the ring built above.
	 */
	private boolean[] lit(int count) {
		boolean[] leds = new boolean[30];
		for (int i = 0; i < count; i++) {
			leds[i] = true;
		}
		return leds;
	}

	/**
	 * Reads the private field by name, so renaming that field makes getDeclaredField throw
	 * NoSuchFieldException.
	 */
	private boolean[] ledArray() throws Exception {
		Field field = GraphicRing.class.getDeclaredField("ledArray");
		field.setAccessible(true);
		return (boolean[]) field.get(ring);
	}

	@Test
	public void slicesAlternateFromTheStartingLedAndWrapPastTheLast() {
		// The first argument is the slice count and the second is the 1-based starting LED. With 6
		// slices the expected masks light three runs of 5 with 5-LED gaps from index 0. Starting
		// at "28" shifts this to index 27, and that run wraps to 27-29 plus 0-1. A count of "0"
		// gives an empty mask, and "1" lights all 30 LEDs.
		ring.listSelectionChanged("6", "1");
		assertEquals(leds(0, 4) | leds(10, 14) | leds(20, 24), model.getLedArray());
		ring.listSelectionChanged("6", "28");
		assertEquals(leds(0, 1) | leds(7, 11) | leds(17, 21) | leds(27, 29), model.getLedArray());
		ring.listSelectionChanged("0", "5");
		assertEquals(0, model.getLedArray());
		ring.listSelectionChanged("1", "5");
		assertEquals(leds(0, 29), model.getLedArray());
	}

	@Test
	public void trailLightsTheFirstLedsByMode() throws Exception {
		// Expected counts: SINGLE_LED lights 15 of 30 at 50 and still 1 at 3. MOTION_TRACKER
		// lights 7 at 50 and 15 at 100, about half the single-LED count.
		ring.trailChanged(50, DataModelInterface.MODE_NAMES[DataModelInterface.SINGLE_LED]);
		assertArrayEquals(lit(15), ledArray());
		ring.trailChanged(3, DataModelInterface.MODE_NAMES[DataModelInterface.SINGLE_LED]);
		assertArrayEquals(lit(1), ledArray());
		ring.trailChanged(50, DataModelInterface.MODE_NAMES[DataModelInterface.MOTION_TRACKER]);
		assertArrayEquals(lit(7), ledArray());
		ring.trailChanged(100, DataModelInterface.MODE_NAMES[DataModelInterface.MOTION_TRACKER]);
		assertArrayEquals(lit(15), ledArray());
	}

	@Test
	public void clicksToggleLedsOnlyInLedSelectorMode() {
		// The ring is sized and painted once before the clicks, and the click coordinates are
		// taken from that 256 by 256 layout.
		ring.setSize(256, 256);
		ring.paint(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB).getGraphics());
		// LED 1 sits at 3 o'clock: centre (127, 128), radius 109
		MouseEvent clickOnLed1 = new MouseEvent(ring, MouseEvent.MOUSE_CLICKED, 0, 0, 236, 128, 1, false);
		// The mask starts as 0b110 = 6. The click on LED 1 sets bit 0, giving 0b111 = leds(0, 2).
		// In SINGLE_LED mode the same click must leave the mask at 7.
		model.setLedArray(leds(1, 2));
		ring.setMode(DataModelInterface.MODE_NAMES[DataModelInterface.LED_SELECTOR], 0);
		ring.mouseClicked(clickOnLed1);
		assertEquals(leds(0, 2), model.getLedArray());
		ring.setMode(DataModelInterface.MODE_NAMES[DataModelInterface.SINGLE_LED], 50);
		ring.mouseClicked(clickOnLed1);
		assertEquals(leds(0, 2), model.getLedArray());
	}
}

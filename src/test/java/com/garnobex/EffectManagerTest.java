package com.garnobex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {

	/**
	 * The capture's effect grid scrolls to the saved effect; one that is no longer in the list (a
	 * removed pack) still gives a cell of the grid, not one thousands of cells past its end.
	 */
	@Test
	public void anEffectMissingFromTheListStaysInTheGrid() {
		FilterItem[] funny = EffectManager.filterByGroup(10109);
		int lastCell = EffectManager.computeItemOffset(true, 10109, funny[funny.length - 1].getId());
		for (int group = 10102; group <= 10109; group++) {
			int cell = EffectManager.computeItemOffset(true, group, 99999);
			assertTrue(group + ": " + cell, cell >= 0 && cell <= lastCell);
		}
	}
}

package com.garnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

	/** The random pick in a group too small to choose from, the favourites with none saved, is None. */
	@Test
	public void aRandomEffectAmongNoFavouritesIsNone() throws InterruptedException {
		EffectManager.setGroupId(11000);
		final int[] picked = { -1 };
		Thread pick = new Thread(() -> picked[0] = EffectManager.randomEffectId());
		pick.setDaemon(true);
		pick.start();
		pick.join(10000);
		EffectManager.setGroupId(10102);
		assertFalse("the pick never ends", pick.isAlive());
		assertEquals(0, picked[0]);
	}
}

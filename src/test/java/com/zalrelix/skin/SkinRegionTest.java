package com.zalrelix.skin;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Region outlines built from skin region codes.
 */
public class SkinRegionTest
{
	/** A radius-10 arc over 0.67 rad gets one point from the formula; it must still start and end on the arc. */
	@Test
	public void shortArcKeepsItsEndsAndNoPointAtOrigin() throws Exception
	{
		SkinRegion region = new SkinRegion();
		SkinRegion.RegionIsland island = region.createIsland();

		SkinRegion.RegionCode move = island.createPoint(SkinRegion.CODE_MOVETO);
		move.setX(0, "10");
		move.setY(0, "0");
		island.addPoint(move);

		SkinRegion.RegionCode arc = island.createPoint(SkinRegion.CODE_ARCTO);
		arc.setX(0, "0");
		arc.setY(0, "0");
		arc.setX(1, "10");
		arc.setY(1, "8");
		island.addPoint(arc);
		region.addIsland(island);

		assertArrayEquals(new int[] { 10, 0, 10, 0, 7, 6 }, region.calculate(100, 100)[0]);
	}
}

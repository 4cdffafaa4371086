package com.zalrelix.skin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each repeated copy of a template carries its own index; the template keeps its name.
 */
public class FrameTemplateTest
{
	@Test
	public void copyForIndexNamesTheCopy()
	{
		FrameTemplate template = new FrameTemplate("Row", null, null, null, true);
		template.setName("Row");

		assertEquals("Row.1", template.copyForIndex(1).getName());
		assertEquals("Row.2", template.copyForIndex(2).getName());
		assertEquals("Row", template.getName());
	}
}

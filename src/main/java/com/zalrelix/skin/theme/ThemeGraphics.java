/*
 * Holds only an enabled flag, false by default.
 */
package com.zalrelix.skin.theme;

public class ThemeGraphics
{
	protected boolean enabled = false;
}

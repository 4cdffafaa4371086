package com.zalrelix.skin;

import java.awt.Font;

/**
 * Defaults shared by the component templates.
 */
public class SkinConstants
{
	public static Font font = new Font("Dialog", Font.PLAIN, 11);
	public static Font accelFont = new Font("Dialog", Font.PLAIN, 10);
}

package com.zalrelix.skin;

/**
 * A SkinFrameListener that allows every change and does nothing.
 */
public class SkinFrameAdapter implements SkinFrameListener
{
	public boolean windowShow()
	{
		return true;
	}

	public void windowShown()
	{
	}

	public boolean windowHide()
	{
		return true;
	}

	public void windowHidden()
	{
	}
}

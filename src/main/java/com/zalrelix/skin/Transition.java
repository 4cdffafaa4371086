package com.zalrelix.skin;

/**
 * The settings of an animated transition: number of frames, total time in milliseconds, and
 * whether the text is animated too.
 */
public class Transition
{
	private int frames = 1;
	private long time = 0;
	private boolean textAnimate = false;

	public int getFrames()
	{
		return frames;
	}

	public void setFrames(int frames)
	{
		this.frames = frames;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public boolean getTextAnimate()
	{
		return textAnimate;
	}

	public void setTextAnimate(boolean textAnimate)
	{
		this.textAnimate = textAnimate;
	}

	public Transition copy()
	{
		Transition copy = new Transition();
		copy.frames = frames;
		copy.time = time;
		copy.textAnimate = textAnimate;
		return copy;
	}
}

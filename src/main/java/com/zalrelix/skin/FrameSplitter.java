/*
 * Describes a skinned splitter with vertical and dynamic-sizing flags, both true by default, and a
 * weight starting at 0.0. realize requires a ComponentSplitter template, throwing SkinException
 * for an unknown ID or another template kind. It then builds an InstanceSplitter inset by the
 * template's border and attaches it before styling it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

public class FrameSplitter extends FrameComponent
{
	private boolean vertical = true;
	private boolean dynamicSizing = true;
	/**
	 * Starts at 0.0 and can only be changed through the protected setter.
	 */
	private double weight = 0.0;

	@Override
	public void output()
	{
		super.output();

		System.out.println("		Vertical: " + this.vertical);
		System.out.println("		Dynamic: " + this.dynamicSizing);
		System.out.println("");
	}

	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
        ComponentTemplate ct = frame.getSkin().findTemplate(this.getTemplate());

        if (ct == null)
            throw new SkinException("Unknown template ID: " + this.getTemplate());

        if (!(ct instanceof ComponentSplitter))
            throw new SkinException("ComponentSplitter expected: found " + ct.getClass());

		// The cast cannot fail here because the instanceof check above has already passed.
		InstanceSplitter sl = new InstanceSplitter(frame.getSkin(), frame, (ComponentSplitter) ct, this, this.getBorderInsets(frame.getSkin(), ct));
		this.setSkinBounded(true);
		this.realizeParent(parent, sl);
		this.realizeComponent(frame.getSkin(), sl, ct);
	}

	public boolean getDynamicSizing()
	{
		return this.dynamicSizing;
	}

	public void setDynamicSizing(boolean dynamicSizing)
	{
		this.dynamicSizing = dynamicSizing;
	}

	public boolean getVertical()
	{
		return this.vertical;
	}

	public void setVertical(boolean vertical)
	{
		this.vertical = vertical;
	}

	public double getWeight()
	{
		return weight;
	}

	protected void setWeight(double weight)
	{
		this.weight = weight;
	}
}

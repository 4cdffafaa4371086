/*
 * Describes a skinned slider with a vertical flag, true by default, which output prints. realize
 * requires the template found by ID to exist and be a ComponentSlider, throwing SkinException
 * otherwise, then builds an InstanceSlider and attaches it before styling it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

public class FrameSlider extends FrameComponent
{
	private boolean vertical = true;

	@Override
	public void output()
	{
		super.output();

		System.out.println("		Vertical: " + this.vertical);
		System.out.println("");
	}

	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
        ComponentTemplate ct = frame.getSkin().findTemplate(this.getTemplate());

        if (ct == null)
            throw new SkinException("Unknown template ID: " + this.getTemplate());

        // Checking the type here keeps a template of the wrong kind from reaching InstanceSlider.
        if (!(ct instanceof ComponentSlider))
            throw new SkinException("ComponentSlider expected: found " + ct.getClass());

		InstanceSlider sl = new InstanceSlider(frame.getSkin(), frame, ct, this);
		this.setSkinBounded(true);
		this.realizeParent(parent, sl);
		this.realizeComponent(frame.getSkin(), sl, ct);
	}

	public boolean getVertical()
	{
		return this.vertical;
	}

	public void setVertical(boolean vertical)
	{
		this.vertical = vertical;
	}
}

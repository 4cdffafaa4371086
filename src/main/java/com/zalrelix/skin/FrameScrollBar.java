/*
 * Describes a skinned scroll bar with a vertical flag, true by default, which output prints.
 * realize requires the template found by ID to exist and be a ComponentScrollBar, throwing
 * SkinException otherwise, then builds an InstanceScrollBar and attaches it before styling it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

public class FrameScrollBar extends FrameComponent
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

        // The type check runs before construction, so a template of the wrong kind never reaches
        // InstanceScrollBar.
        if (!(ct instanceof ComponentScrollBar))
            throw new SkinException("ComponentScrollBar expected: found " + ct.getClass());

		InstanceScrollBar sb = new InstanceScrollBar(frame.getSkin(), frame, ct, this);
		this.setSkinBounded(true);
		this.realizeParent(parent, sb);
		this.realizeComponent(frame.getSkin(), sb, ct);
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

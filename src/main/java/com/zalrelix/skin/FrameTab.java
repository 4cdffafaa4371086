/*
 * Describes a skinned tab component with a tab placement and an optional inner border name.
 * realize requires a ComponentTab template, throwing SkinException for an unknown ID or another
 * template kind. It then builds an InstanceTab inset by the template's border and attaches it
 * before styling it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class FrameTab extends FrameComponent
{
	/**
	 * Defaults to SwingConstants.TOP until setPlacement changes it.
	 */
	private int placement = SwingConstants.TOP;
	/**
	 * Stays null until setInnerBorder is called.
	 */
	private String innerBorder = null;

	@Override
	public void output()
	{
		super.output();

		System.out.println("");
	}

	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
        ComponentTemplate ct = frame.getSkin().findTemplate(this.getTemplate());

        if (ct == null)
            throw new SkinException("Unknown template ID: " + this.getTemplate());

        if (!(ct instanceof ComponentTab))
            throw new SkinException("ComponentTab expected: found " + ct.getClass());

        InstanceTab tp = new InstanceTab(frame, (ComponentTab) ct, this, this.getBorderInsets(frame.getSkin(), ct));
		this.setSkinBounded(true);
        this.realizeParent(parent, tp);

		this.realizeComponent(frame.getSkin(), tp, ct);
	}

	protected String getInnerBorder()
	{
		return this.innerBorder;
	}

	public void setInnerBorder(String border)
	{
		this.innerBorder = border;
	}

	public int getPlacement()
	{
		return placement;
	}

	public void setPlacement(int placement)
	{
		this.placement = placement;
	}
}

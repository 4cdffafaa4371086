/*
 * Realizes a panel component by looking up its template in the frame's skin, failing with
 * SkinException on an unknown ID, then building an InstancePanel inset by the template's border
 * and attaching it to the parent before styling it.
 */
package com.zalrelix.skin;

import java.awt.Insets;

import javax.swing.JComponent;

public class FramePanel extends FrameComponent
{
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

		Insets insets = this.getBorderInsets(frame.getSkin(), ct);

		InstancePanel ip = new InstancePanel(frame, ct, this, insets);
		this.setSkinBounded(true);
		this.realizeParent(parent, ip);
		this.realizeComponent(frame.getSkin(), ip, ct);

	}
}

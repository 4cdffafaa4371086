/*
 * Realizes a scroll pane component from a ComponentScrollPane template, rejecting unknown or
 * wrongly typed templates with SkinException, then builds a pane inset by the template's border
 * and attaches it before styling it.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;

public class FrameScrollPane extends FrameComponent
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

        if (!(ct instanceof ComponentScrollPane))
            throw new SkinException("ComponentScrollPane expected: found " + ct.getClass());

        InstanceScrollPane sp = new InstanceScrollPane(frame.getSkin(), frame, (ComponentScrollPane) ct, this, this.getBorderInsets(frame.getSkin(), ct));
		this.setSkinBounded(true);
        this.realizeParent(parent, sp);

		// The cast fixes which realizeComponent signature this call is resolved against.
		this.realizeComponent(frame.getSkin(), (InstanceQuery) sp, ct);
	}
}

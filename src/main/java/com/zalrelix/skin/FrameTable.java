/*
 * Realizes a table either directly or inside a scroll pane whose template ID is kept in
 * scrollPane. Without that ID, the table instance is attached and styled like other components.
 * With it, the table becomes the viewport view of a scroll pane built from the named template, and
 * the pane is attached to the parent in place of the table.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FrameTable extends FrameComponent
{
	private String scrollPane = null;

	@Override
	public void output()
	{
		super.output();

		System.out.println("		ScrollPane: " + this.scrollPane);
		System.out.println("");
	}

	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
        ComponentTemplate ct = frame.getSkin().findTemplate(this.getTemplate());

        if (ct == null)
            throw new SkinException("Unknown template ID: " + this.getTemplate());

        if (!(ct instanceof ComponentTable))
            throw new SkinException("ComponentTable expected: found " + ct.getClass());

        InstanceTable tp = new InstanceTable(frame, (ComponentTable) ct, this, this.getBorderInsets(frame.getSkin(), ct));

		// See if a scrollpane is attached
		if (this.scrollPane == null)
		{
            this.setSkinBounded(true);
            this.realizeParent(parent, tp);
            this.realizeComponent(frame.getSkin(), tp, ct);
		}
		else
		{
			ComponentTemplate ct2 = frame.getSkin().findTemplate(this.scrollPane);
			if (ct2 == null)
				throw new SkinException("Unknown scrollpane template ID: " + this.scrollPane);
			if (!(ct2 instanceof ComponentScrollPane))
				throw new SkinException("ComponentScrollPane expected: found " + ct2.getClass());

			// The pane takes its bounds from the table
			FrameScrollPane fsp = new FrameScrollPane();
			// A new FrameScrollPane takes a copy of the table's bounds, so the pane occupies the
			// table's place.
			fsp.getBounds().copy(this.getBounds());

			// The pane is inset by the table template's margins, not by the scroll pane template's
			// border.
			InstanceScrollPane sp = new InstanceScrollPane(frame.getSkin(), frame, (ComponentScrollPane) ct2, fsp, ct.getAttributes().getMargins());

			sp.setViewportView(tp.getBaseComponent());
			// The pane's own border is cleared here, and setBorder sets it again after realizeComponent.
			sp.setBorder(null);

			fsp.setSkinBounded(true);
			this.realizeParent(parent, sp);

			// Styling uses the table's template, so the table's look is applied to the pane.
			this.realizeComponent(frame.getSkin(), (JScrollPane) sp, ct);

			// The border that styling left on the viewport is moved onto the pane itself, and the
			// viewport border is cleared.
			sp.setBorder(sp.getViewportBorder());
			sp.setViewportBorder(null);

			sp.validate();
		}

	}

	public String getScrollPane()
	{
		return this.scrollPane;
	}

	protected void setScrollPane(String sp)
	{
		this.scrollPane = sp;
	}

}

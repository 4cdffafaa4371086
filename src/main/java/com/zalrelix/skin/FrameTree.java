/*
 * Builds a skinned tree instance from this frame's template and attaches it to a parent,
 * optionally inside a scroll pane. realize requires a ComponentTree template. When scrollPane
 * names a template, that template must be a ComponentScrollPane; when scrollPane is null, the tree
 * is attached directly.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FrameTree extends FrameComponent
{
	private String          scrollPane             = null;

	@Override
	public void output()
	{
		super.output();

		System.out.println("\t\tScrollPane: " + scrollPane);
		System.out.println("");
	}

	@Override
	protected void realize
	(
        	SkinFrame	   frame,
		JComponent         parent
	)
	throws SkinException
	{
		ComponentTemplate  base 	= frame.getSkin().findTemplate(this.getTemplate());

		if(base == null)
			throw new SkinException("Unknown template ID: " + getTemplate());

		if(!(base instanceof ComponentTree))
			throw new SkinException("ComponentTree expected: found " + base.getClass());

		InstanceTree   instance = new InstanceTree(frame,(ComponentTree)base,this,
				getBorderInsets(frame.getSkin(),base));


		// With no scroll pane the tree itself is bounded, attached and realized, and the method
		// returns.
		if(scrollPane == null)
		{
			setSkinBounded(true);

			realizeParent(parent,instance);
			realizeComponent(frame.getSkin(),instance,base);

			return;
		}

		ComponentTemplate    scrollBase = frame.getSkin().findTemplate(scrollPane);
		if(scrollBase == null)
			throw new SkinException("Unknown scrollpane template ID: " + scrollPane);
		if(!(scrollBase instanceof ComponentScrollPane))
			throw new SkinException("ComponentScrollPane expected: found "+scrollBase.getClass());

		// The scroll pane frame copies this frame's bounds and is the frame marked skin-bounded.
		// The tree becomes the viewport view with the border cleared, and the local scrollPane
		// declared below shadows the template ID field.
		FrameScrollPane      scrollFrame = new FrameScrollPane();

		scrollFrame.getBounds().copy(getBounds());

		// The margins passed here come from the tree's template, base, not from scrollBase.
		InstanceScrollPane   scrollPane = new InstanceScrollPane(frame.getSkin(),frame,(ComponentScrollPane)scrollBase,
			scrollFrame,base.getAttributes().getMargins());

		scrollPane.setViewportView(instance.getBaseComponent());
		scrollPane.setBorder(null);

		scrollFrame.setSkinBounded(true);

		realizeParent(parent,scrollPane);
		realizeComponent(frame.getSkin(),(JScrollPane)scrollPane,base);
		scrollPane.validate();
	}

	public String getScrollPane()
	{
		return(scrollPane);
	}

	protected void setScrollPane(String scrollPane)
	{
		this.scrollPane = scrollPane;
	}
};

package com.zalrelix.skin;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * A text string.
 */
public class FrameLabel extends FrameComponent
{
	//Member Data
	private String scrollPane = null;

	private int justification = Skin.JUSTIFY_START;
	private boolean wrap = true;

	//Hyperlink color override table.
	private Color hyperlinkColors[] = null;


    @Override
    public void output()
    {
        super.output();

        System.out.println("\t\tScrollPane: " + scrollPane);
		System.out.println("\t\tJustification: " + justification);
		System.out.println("");
    }

	/**
	 * On the first override the three skin colors are copied in, so untouched entries keep the
	 * skin's values and the skin's array is never modified. match must be 0 to 2.
	 */
	public void setHyperlinkColor(Color source, int match)
	{
		//Assure overridden set
		if (hyperlinkColors == null)
		{
			hyperlinkColors = new Color[Skin.HYPER_COUNT];

			//Clone skin colors.
			System.arraycopy(Skin.getHyperlinkColors(), 0, hyperlinkColors, 0, hyperlinkColors.length);
		}

		//Overwrite hyperlink color.
		hyperlinkColors[match] = source;
	}

	/**
	 * Without an override this returns the skin's own array.
	 */
	public Color[] getHyperLinkColors()
	{
		return (hyperlinkColors != null) ? hyperlinkColors : Skin.getHyperlinkColors();
	}

	@Override
	protected void realize(SkinFrame frame, JComponent base) throws SkinException
	{
        //Find the theme
        ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
		if (template == null)
			throw new SkinException("Unknown template ID: " + getTemplate());

		//Build a preferences set for the string.
		InstanceLabel label = new InstanceLabel(frame, template, this, getBorderInsets(frame.getSkin(), template));

		// Without a scroll pane the label is attached directly and is skin-bounded itself.
		if (scrollPane == null)
		{
			//Override the default merge geometry tagging.
			setSkinBounded(true);

			//Map position
			realizeParent(base, label);
			realizeComponent(frame.getSkin(), label, template);

			return;
		}

		//Find the theme
		ComponentTemplate templateScrollPane = frame.getSkin().findTemplate(scrollPane);
		// The scroll-pane template must also be a ComponentScrollPane.
		if (templateScrollPane == null)
			throw new SkinException("Unknown scrollpane template ID: " + scrollPane);
		if (!(templateScrollPane instanceof ComponentScrollPane))
			throw new SkinException("Template is not a scrollpane template: " + scrollPane);

		//Replicate the geometry of the label
		FrameScrollPane frameScrollPane = new FrameScrollPane();
		// The scroll pane takes the label's bounds and is skin-bounded in its place.
		frameScrollPane.getBounds().copy(getBounds());

		//Assemble the scrollpane.
		InstanceScrollPane instanceScrollPane = new InstanceScrollPane(frame.getSkin(),
																	   frame,
																	   (ComponentScrollPane) templateScrollPane,
																	   frameScrollPane,
																	   template.getAttributes().getMargins());

		//Attach the label to the scrollpane.
		instanceScrollPane.setViewportView(label.getBaseComponent());

		//Command scrollpane to disable any border influence.
		instanceScrollPane.setBorder(null);

		//We will handle all the geometry.
		frameScrollPane.setSkinBounded(true);

		//Map position.
		realizeParent(base, instanceScrollPane);
		// The cast picks the overload that puts the label template's border on the viewport; the
		// pane's own border was cleared above.
		realizeComponent(frame.getSkin(), (JScrollPane) instanceScrollPane, template);

		//Validate the object.
		instanceScrollPane.validate();
	}

	public int getJustification()
	{
		return justification;
	}

	public void setJustification(int source)
	{
		justification = source;
	}

	public boolean getWrap()
	{
		return wrap;
	}

	public void setWrap(boolean source)
	{
		wrap = source;
	}

	public String getScrollPane()
	{
		return scrollPane;
	}

	protected void setScrollPane(String source)
	{
		scrollPane = source;
	}
}

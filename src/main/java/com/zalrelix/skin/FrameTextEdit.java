/*
 * Holds the settings of a skinned text component and, in realize, turns them into a live Swing
 * instance under a parent component. realize looks up this frame's template in the frame's skin
 * and requires a ComponentTextEdit. It then picks one instance kind by flag priority: password
 * first, then text field, then pane or plain edit. Only the last two kinds can be wrapped in a
 * scroll pane, whose own template is looked up by the scrollPane ID. output prints the same
 * settings for inspection.
 */
package com.zalrelix.skin;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class FrameTextEdit extends FrameComponent
{
	/**
	 * realize checks these flags in order: password wins over textField, and textField wins over
	 * textPane. With none of them set, a plain InstanceTextEdit is built.
	 */
	private boolean         password               = false;
	private boolean         textField              = false;
	private boolean         textPane               = false;
	/**
	 * Template ID of a scroll pane to wrap the editor in; null means no scroll pane. It is ignored
	 * when password or textField is set.
	 */
	private String          scrollPane             = null;
	/**
	 * The settings from here down are not read by realize itself; each instance constructor
	 * receives this frame, through which they can be reached.
	 */
	private boolean         wrap                   = false;
	private boolean         editable               = true;
	private String          url                    = null;
	private int             length                 = 0;
	private int             minimum                = 0;
	private String          textTemplate           = null;

	@Override
	public void output()
	{
		super.output();

		System.out.println("\t\tPassword: " + password);
		System.out.println("\t\tTextField: " + textField);
		System.out.println("\t\tTextPane: " + textPane);
		System.out.println("\t\tScrollPane: " + scrollPane);
		System.out.println("\t\tText Wrap: " + wrap);
		System.out.println("\t\tEditable: " + editable);
		System.out.println("\t\tURL: " + url);
		System.out.println("\t\tLength: " + length);
		System.out.println("\t\tMinimum: " + minimum);
		System.out.println("\t\tTemplate: " + textTemplate);
		System.out.println("");
	}

	@Override
	protected void realize
	(
		SkinFrame             frame,
		JComponent            parent
	)
	throws SkinException
	{
		// A missing ID and a template of another kind both fail with SkinException before anything
		// is built or attached.
		ComponentTemplate     base     = frame.getSkin().findTemplate(getTemplate());

		if(base == null)
			throw new SkinException("Unknown template ID: " + getTemplate());
 
		if(!(base instanceof ComponentTextEdit))
			throw new SkinException("ComponentTextEdit expected: found " + base.getClass());

		if(password)
		{
			InstancePassword		instance = new InstancePassword(frame,(ComponentTextEdit)base,this,
				getBorderInsets(frame.getSkin(),base));

			// Password and single-line fields are marked skin-bounded and attached directly, with
			// no scroll pane even if scrollPane is set.
			setSkinBounded(true);
			realizeParent(parent,instance);
			realizeComponent(frame.getSkin(),instance,base);
		}  else  if(textField)
		{
			InstanceTextField    instance = new InstanceTextField(frame,(ComponentTextEdit)base,this,
				getBorderInsets(frame.getSkin(),base));

			setSkinBounded(true);
			realizeParent(parent,instance);
			realizeComponent(frame.getSkin(),instance,base);
		} else
		{
			InstanceQuery      instance = null;
		
			if(textPane)
			{
				instance = new InstanceTextPane(frame,(ComponentTextEdit)base,this,
					getBorderInsets(frame.getSkin(),base));
			} else
			{
				instance = new InstanceTextEdit(frame,(ComponentTextEdit)base,this,
					getBorderInsets(frame.getSkin(),base));
			}
			// Without a scroll pane the editor itself is bounded, attached and realized, and the
			// method ends here.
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

			// The scroll pane gets its own frame carrying a copy of this frame's bounds, so it
			// takes the space the editor would have taken. Only that frame, not this one, is
			// marked skin-bounded.
			FrameScrollPane      scrollFrame = new FrameScrollPane();

			scrollFrame.getBounds().copy(getBounds());

			// From here on the name scrollPane refers to this local instance, which shadows the
			// template ID field for the rest of the block.
			InstanceScrollPane   scrollPane = new InstanceScrollPane(frame.getSkin(),frame,(ComponentScrollPane)scrollBase,
				scrollFrame,scrollBase.getAttributes().getMargins());

			// The editor becomes the viewport view and the scroll pane's border is cleared; the
			// scroll pane, not the editor, is what gets attached to the parent.
			scrollPane.setViewportView(instance.getBaseComponent());
			scrollPane.setBorder(null);

			scrollFrame.setSkinBounded(true);

			realizeParent(parent,scrollPane);
			realizeComponent(frame.getSkin(),(JScrollPane)scrollPane,base);
			// validate lays out the scroll pane and its viewport once it has been attached and
			// realized.
			scrollPane.validate();
		}
	}
	
	public boolean getPassword()
	{
		return(password);
	}

	public void setPassword(boolean password)
	{
		this.password = password;
	}

	public boolean getTextField()
	{
		return(textField);
	}

	public void setTextField(boolean textField)
	{
		this.textField = textField;
	}

	public boolean getTextPane()
	{
		return(textPane);
	}

	public void setTextPane(boolean textPane)
	{
		this.textPane = textPane;
	}

	public String getScrollPane()
	{
		return(scrollPane);
	}

	public void setScrollPane(String scrollPane)
	{
		this.scrollPane = scrollPane;
	}

	public boolean getWrap()
	{
		return(wrap);
	}

	public void setWrap(boolean wrap)
	{
		this.wrap = wrap;
	}
		
	public boolean getEditable()
	{
		return(editable);	
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public String getURL()
	{
		return(url);
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getLength()
	{
		return(length);
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getMinimum()
	{
		return(minimum);
	}

	public void setMinimum(int minimum)
	{
		this.minimum = minimum;
	}

	public String getTextTemplate()
	{
		return(textTemplate);
	}

	public void setTextTemplate(String textTemplate)
	{
		this.textTemplate = textTemplate;
	}
};

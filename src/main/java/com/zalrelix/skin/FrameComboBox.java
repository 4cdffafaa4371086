package com.zalrelix.skin;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * This class is the combo box skin component
 */
public class FrameComboBox extends FrameComponent
{
	/**
	 * The list is created on first add. While it is null, the count is 0 and getFrameItem returns
	 * null.
	 */
	private ArrayList<FrameItem> frameItems = null;
	private boolean editable = false;
	
	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		System.out.println("");
	}
	

	/**
	 * Realize the component and add it to the indicated component
	 * @param frame SkinFrame
	 * @param parent JComponent
	 */
	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{
		// locate the template
		ComponentTemplate template = frame.getSkin().findTemplate(getTemplate());
		if(template == null)
			throw new SkinException("Unknown template ID: "+getTemplate());
		if(!(template instanceof ComponentComboBox))
			throw new SkinException("ComponentComboBox expected: found "+template.getClass());

		// combo box top frame
		InstanceComboBox instance = new InstanceComboBox(frame, (ComponentComboBox)template, this, 
			getBorderInsets(frame.getSkin(), template));
			
		// Bounding is switched on before the instance is added to its parent.
		setSkinBounded(true);			// force bounds

		// and add it to the parent
		realizeParent(parent, instance);

		// and add the skin items to the result
		realizeComponent(frame.getSkin(), instance, template);

		// insert the initial items
		if(frameItems != null)
		{
			// Items are copied only once, after the skin items are realized. Items added to this
			// frame after realize do not reach the instance.
			for(int index = 0; index < frameItems.size(); ++index)
				instance.addItem(frameItems.get(index));
		}
	}


	/**
	 * Get the editable indicator
 	 * @return boolean editable
	 */	
	public boolean getEditable()
	{
		return this.editable;
	}

	/**
	 * Set the editable indicator
	 * @param editable boolean
	 */	
	protected void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	
	/**
	 * Add an item
  	 * @param label FrameItem item
	 */	
	public void addFrameItem(FrameItem label)
	{
		if(this.frameItems == null)
			this.frameItems = new ArrayList<FrameItem>();
			
		this.frameItems.add(label);
	}

	/**
	 * Get the item count
  	 * @return int count
	 */	
	public int getFrameItemCount()
	{
		if(this.frameItems == null)
			return 0;
		return this.frameItems.size();
	}

	/**
	 * Return an item
  	 * @param index int item number
  	 * @return FrameItem item
	 */	
	public FrameItem getFrameItem(int index)
	{
		if(this.frameItems == null)
			return null;
		// An out-of-range index returns null instead of throwing.
		if(index < 0 || index >= this.frameItems.size())
			return null;
		return this.frameItems.get(index);
	}
}

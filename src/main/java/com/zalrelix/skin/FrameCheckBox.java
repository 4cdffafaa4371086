package com.zalrelix.skin;

import javax.swing.JComponent;

/**
 * This class is the check box skin component
 */
public class FrameCheckBox extends FrameComponent
{
	/**
	 * This flag chooses InstanceRadioButton or InstanceCheckBox during realize, so it must be set
	 * before then.
	 */
	private boolean radioButton  = false;
	/**
	 * The justification is a plain int, 0 by default, and is printed raw by output().
	 */
	private int justification = Skin.JUSTIFY_LEFT;
	/**
	 * Created up front and never reassigned, so getMnemonic never returns null.
	 */
	private Mnemonic mnemonic = new Mnemonic();

	
	/**
	 * Get the mnemonic
 	 * @return Mnemonic mnemonic
	 */
	public Mnemonic getMnemonic()
	{
		return this.mnemonic;
	}


	/**
	 * Get the justification
  	 * @return int justification
	 */	
	public int getJustification()
	{
		return this.justification;
	}

	/**
	 * Set the justification
	 * @param justification int
	 */	
	public void setJustification(int justification)
	{
		this.justification = justification;
	}

	/**
	 * Output debug info
	 */	
	@Override
	public void output()
	{
		super.output();
		System.out.println("\t\tRadio Button: "+this.radioButton);
		System.out.println("\t\tJustification: "+this.justification);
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
		// The template must be a ComponentCheckBox, for radio buttons as well. Otherwise a
		// SkinException is thrown.
		if(!(template instanceof ComponentCheckBox))
			throw new SkinException("ComponentCheckBox expected: found "+template.getClass());

		// create the instance 
		InstanceQuery instance = null;
		if(this.radioButton)
			instance = new InstanceRadioButton(frame, (ComponentCheckBox)template, this, 
				getBorderInsets(frame.getSkin(), template));
		else
			instance = new InstanceCheckBox(frame, (ComponentCheckBox)template, this, 
				getBorderInsets(frame.getSkin(), template));
				
		// Bounding is switched on before the instance is added to its parent.
		setSkinBounded(true);			// force bounds
		
		// and add it to the parent
		realizeParent(parent, instance);

		// and add the skin items to the result
		realizeComponent(frame.getSkin(), instance, template);
	}


	/**
	 * Return whether the check box is a radio button
 	 * @return boolean radio button
	 */
	public boolean getRadioButton()
	{
		return this.radioButton;
	}

	/**
	 * Set whether the check box is a radio button
	 * @param radioButton boolean
	 */	
	public void setRadioButton(boolean radioButton)
	{
		this.radioButton = radioButton;
	}
	
}

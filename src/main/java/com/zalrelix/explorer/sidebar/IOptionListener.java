package com.zalrelix.explorer.sidebar;

/**
 * Interface called when an option has been selected
 * 
 */
public interface IOptionListener {

	/**
	 * Method called when an option is selected
	 * 
	 * @param label
	 *            label of the option
	 */
	public void optionSelected(OptionLabel label);

}

/*
 * Receives the picked color, or null when closed without one.
 */
package qnext.services.colorpicker;

import java.awt.Color;

public interface ColorPickerListener {
	
	public void colorSelected(ColorPicker picker, Color color);

}

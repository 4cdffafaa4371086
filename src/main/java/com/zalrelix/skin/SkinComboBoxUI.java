/*
 * Replaces parts of the Metal combo box UI with skinned ones taken from a ComponentComboBox
 * template. The arrow button comes from the template's button, and the editor gets a skin border
 * and selection colors. The popup is a SkinComboPopup. createArrowButton and createEditor store
 * their results in fields that the custom layout manager reads. The layout puts the arrow at the
 * right edge, as wide as its base image, and gives the editor the rest.
 */
package com.zalrelix.skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public final class SkinComboBoxUI
    extends MetalComboBoxUI
{
    private Skin skin;
    private ComponentComboBox component;
    private InstanceButton arrowButton = null;
	private ComboBoxEditor editor = null;

    public SkinComboBoxUI(Skin skin, ComponentComboBox component)
    {
        super();
        
        this.skin = skin;               
        this.component = component;
    }

    public PropertyChangeListener createPropertyChangeListener()
    {
        return new SkinComboBoxPropertyChangeListener();
    }

    protected ComboPopup createPopup()
    {
        SkinComboPopup popup = new SkinComboPopup(skin, comboBox);
        popup.getAccessibleContext().setAccessibleParent(comboBox);
        
        return popup;
    }

    protected ComboBoxEditor createEditor()
    {
		editor = super.createEditor();		
		// With no edit border named, the editor's border is removed; otherwise the named border is
		// looked up in the skin and wrapped in a SkinBorder.
		if (component.getEditBorder() == null)
		{
			((JComponent) editor.getEditorComponent()).setBorder(null);
		}
		else
		{
			((JComponent) editor.getEditorComponent()).setBorder(new SkinBorder(skin.findBorder(component.getEditBorder())));
		}
		
		// The cast relies on the Metal editor's component being a JTextField.
		JTextField field = (JTextField)editor.getEditorComponent();
		field.setSelectionColor(component.getSelectBackground());
		field.setSelectedTextColor(component.getSelectForeground());
		field.setDisabledTextColor(component.getAttributes().getDisabledColor());				

		return editor;
        
    }
    
    protected JButton createArrowButton()
    {
        arrowButton = skin.utility.createTemplateButton(
	        component.getButton());
				
	    return arrowButton;
    }

    protected LayoutManager createLayoutManager()
    {
        return new SkinComboBoxLayoutManager();
    }
    
    protected JButton getArrowButton()
    {
        return arrowButton;
    }
    
    public class SkinComboBoxLayoutManager
        implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
            ;
        }

        public void removeLayoutComponent(Component comp)
        {
            ;
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return parent.getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return parent.getMinimumSize();
        }

        public void layoutContainer(Container parent)
        {
            int width = parent.getWidth();
            int height = parent.getHeight();
            // The arrow width is the icon width of the button template's base image. In a
            // 120-pixel-wide combo with a 16-pixel icon, the button sits at x 104 and the editor
            // spans 0 to 104.
            int buttonWidth = ((ComponentButton)arrowButton.getComponentTemplate()).getBaseImage().getIconWidth();
                  
            if (arrowButton != null)
            {                    
                arrowButton.setBounds(width-buttonWidth, 0, buttonWidth, height);
                arrowButton.setAttachedComponent((JComponent)parent);
            }
			// The editor is null when the combo was never made editable, so only the button is
			// laid out.
			if (editor != null)
			{
				editor.getEditorComponent().setBounds(0, 0, width - buttonWidth, height);
			}
        }
    }

    public class SkinComboBoxPropertyChangeListener
        extends BasicComboBoxUI.PropertyChangeHandler
    {
        public SkinComboBoxPropertyChangeListener()
        {
            super();
        }
        
        public void propertyChange(PropertyChangeEvent e)
        {
            // Only delegates, so property changes are handled as in BasicComboBoxUI.
            super.propertyChange(e);            
        }
    }
}

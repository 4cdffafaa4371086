/*
 * Runs a search field that shows help text while idle. At rest the field is disabled and displays
 * the help string; a mouse press enables and focuses it. Gaining focus with no query clears the
 * field, and losing focus with no query restores the help. Document changes push the field text
 * into ContactSearchBox.setQuery: inserts only while focused, removals always. Escape empties the
 * field and moves focus away.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.ComponentTextEdit;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Handles the search field's help text, focus, escape key and text changes.
 */
public final class SearchFieldController extends MouseAdapter
	implements KeyListener, DocumentListener, FocusListener
{
//--- Fields ----------------------------------------------------------

	private String helpText;
	private InstanceTextField field;
	private boolean readOnly;
	private ContactSearchBox controller;

//--- Initialization --------------------------------------------------

	/**
	 * @param readOnly when true a mouse press does not enable the field
	 */
	public SearchFieldController(Skin skin, ContactSearchBox controller,
	  InstanceTextField field, boolean readOnly)
	{
		this.field = field;
		this.readOnly = readOnly;
		this.controller = controller;

		helpText = skin.findStringTableEntry("content.find.help");
		((ComponentTextEdit)field.getComponentTemplate()).
		  setDisabledBackground(field.getBackground());
		field.addKeyListener(this);
		field.addMouseListener(this);
		field.addFocusListener(this);
		field.getDocument().addDocumentListener(this);
		// The help text is inserted while the field is unfocused, so insertUpdate does not turn it
		// into the query.
		resetToHelp();
	}

//--- MouseAdapter Methods --------------------------------------------

	@Override
	public void mousePressed(MouseEvent e)
	{
		if(!readOnly)	// edit
		{
			// The field is enabled first, since a disabled component cannot take the focus request
			// that follows.
			field.setEnabled(true);
			field.requestFocusInWindow();
		}
	}

//--- FocusListener Methods -------------------------------------------

	public void focusGained(FocusEvent e)
	{
		// The text is cleared only when no query exists, so refocusing an active search keeps the
		// typed text; the removal then sets the query to "".
		if(controller == null || controller.getQuery().length() == 0)
			field.setText("");
	}

	public void focusLost(FocusEvent e)
	{
		if(controller == null || controller.getQuery().length() == 0)
		{
			// With an active query the typed text stays in place after focus leaves.
			resetToHelp();
		}
	}

//--- Event Handlers --------------------------------------------------

	private void resetToHelp()
	{
		if(controller != null)
			controller.setQuery("");
		field.setEnabled(false);
		field.setText(helpText);
	}

	private void syncQuery()
	{
		if(controller != null)
			controller.setQuery(field.getText());
	}

//--- DocumentListener Methods ---------------------------------------

	/**
	 * Inserts only count while the field has focus, so the help text
	 * never becomes the query.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		if(field.hasFocus())
			syncQuery();
	}

	public void removeUpdate(DocumentEvent e)
	{
		// Removals always sync; removing the help text on focus gain yields an empty query.
		syncQuery();
	}

	public void changedUpdate(DocumentEvent e)
	{
	}

//--- KeyListener Methods --------------------------------------------

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
		if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			// Emptying the field fires removeUpdate, clearing the query before focus leaves, and
			// focusLost then restores the help text.
			field.setText("");
			((JComponent)e.getComponent()).transferFocus();
		}
	}
}

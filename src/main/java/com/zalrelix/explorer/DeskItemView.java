/*
 * One item cell: an image and a label laid out by DeskItemLayout, whose look follows the owning
 * group's selection first and rollover second. buildComponents must run before resetLabel,
 * startEditing or cancelEditing, because they use label, which is null until then. Renaming works
 * in three steps. startEditing puts a text pane inside the label. DeskItemViewAdapter then calls
 * endEditing on Enter or focus loss, which reports the text to the item's listener, or
 * cancelEditing on Escape, which restores the label without reporting.
 */
package com.zalrelix.explorer;

import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.InstanceToolBox;
import com.zalrelix.skin.Skin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class DeskItemView extends JPanel {

	private int cellWidth;
	private DeskItemGroupView groupView;
	private DeskItem item;
	private Skin skin;
	private InstanceLabel label;
	private InstanceTextPane editor;
	/**
	 * One zero-size area shared by all views and used as the region of the image and of the idle
	 * label.
	 */
	private static Area emptyRegion = new Area(new Rectangle(0, 0, 0, 0));
	
	private boolean selected = false;
	private boolean rollover = false;
	
	protected DeskItemView(Skin skin, DeskItemGroupView groupView, 
			DeskItem item, int cellWidth	) {
		this.skin = skin;
		this.groupView = groupView;
		this.item = item;
		this.cellWidth = cellWidth;
		setOpaque(false);
		setLayout(new DeskItemLayout(cellWidth));
		setToolTipText(item.getTooltip());
		setBorder(skin.getEmptyBorder());
		new DeskItemAdapter(groupView, this);
		refreshAppearance();
	}
	
	/**
	 * Undoes what startEditing did to the label: it removes the editor pane and puts back the
	 * empty region and the 3/2/2/2 empty border.
	 */
	private void resetLabel() {
		label.removeAll();
		label.setRegionArea(emptyRegion);
		label.setBorder(BorderFactory.createEmptyBorder(3, 2, 2, 2));
	}
	
	/**
	 * Nulling editor makes any later endEditing or cancelEditing a no-op, so a focus loss after
	 * Escape reports no rename.
	 */
	public void cancelEditing() {
		if (editor != null) {
			resetLabel();
			editor = null;
		}
	}
	
	public void endEditing() {
		if (editor != null) {
			String text = editor.getText();
			// The text is read before cancelEditing nulls editor. The label is restored before the
			// listener is called, so a second endEditing triggered meanwhile does nothing.
			cancelEditing();
			item.getListener().deskItemRenamed(this, text);
		}
	}
	
	/**
	 * Clears all selection, then asks the parent to select this view. The pane has both scrollbars
	 * turned off and a centred paragraph alignment, and it is filled with the label's text, all of
	 * it selected so that typing replaces it.
	 */
	public void startEditing() {
		groupView.clearParentSelection();
		groupView.clearSelection();
		groupView.prepareEditing(this);
		
		InstanceScrollPane pane = (InstanceScrollPane)skin.utility.createTemplateTextEdit(true, true);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		editor = (InstanceTextPane)pane.getViewport().getView();
		SimpleAttributeSet attribs = new SimpleAttributeSet();
		StyleConstants.setAlignment(attribs, StyleConstants.ALIGN_CENTER);
		
		editor.getStyledDocument().setParagraphAttributes(0,editor.getDocument().getLength(),
				attribs,false);
		
		label.setLayout(new BorderLayout());
		label.setRegionArea(null);
		label.setBorder(null);
		label.add(pane, BorderLayout.CENTER);
		editor.setOpaque(true);
		
		editor.setText(label.getText());
		editor.selectAll();
		editor.requestFocusInWindow();
		
		// A new adapter is made for each edit and attached only to this editor.
		DeskItemViewAdapter adapter = new DeskItemViewAdapter(this);
		editor.addFocusListener(adapter);
		editor.addKeyListener(adapter);
		refreshAppearance();
	}
	
	/**
	 * Selection wins over rollover. The selected look comes from the group's model, not from the
	 * selected field.
	 */
	protected void refreshAppearance() {
		if (groupView.isViewSelected(this)) {
			setOpaque(true);
			setBackground(skin.getSelectionColor());
			setBorder(skin.getSelectionBorder());
		}
		else
		if (rollover) {
			setOpaque(true);
			setBackground(skin.getRolloverColor());
			setBorder(skin.getRolloverBorder());
		} else {
			setOpaque(false);
			setBorder(skin.getEmptyBorder());
		}
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		if (this.selected != selected) {
			this.selected = selected;
			refreshAppearance();
		}
	}


	public boolean isRollover() {
		return rollover;
	}

	public void setRollover(boolean rollover) {
		if (this.rollover != rollover) {
			this.rollover = rollover;
			refreshAppearance();
		}
	}
	public DeskItem getItem() {
		return item;
	}
		
	/**
	 * The listener's tooltip for the current mouse position wins; null falls back to the item's
	 * fixed tooltip. It expects the item's listener to be set.
	 */
	public String  getToolTipText(MouseEvent e) {
		String text = item.getListener().deskItemTooltip(this, e);
		return (text != null) ? text : item.getTooltip();
	}
	
	public JToolTip createToolTip() {
		return InstanceToolBox.setToolTip(skin, InstanceToolBox.createToolTip(this));
	}
	
	/**
	 * removeAll lets this rebuild the cell. The label's preferred size is measured for the cell
	 * width minus 2; for example, a 94 cell gives 92.
	 */
	protected void buildComponents() {
		removeAll();
		
		InstanceImage  imageComp  = skin.utility.
				createTemplateImage();
		
		imageComp.setIcon(item.getIcon());		
		imageComp.setRegionArea(emptyRegion);
		add(imageComp);
		
		label = skin.utility.createTemplateLabel();
		label.setJustification(Skin.JUSTIFY_CENTER);
		label.setText(item.getText());
		
		resetLabel();
		
		add(label);
		Dimension dimension = label.calculateMinimumWidth(cellWidth - 2);
		label.setPreferredSize(dimension);
	}
	
}

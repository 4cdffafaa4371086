package com.zalrelix.common.dialog.choosers.color;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JFrame;

import qnext.services.api.SkinAPI;

/**
 * Modal dialog that lets the user choose a colour.
 */
public class ColorChooserDialog
{
	/**
	 * The chooser of the dialog.
	 */
	public static class Chooser extends JColorChooser
	{
		public Chooser(Color initialColor)
		{
			super(initialColor);
		}

		public Color getSelectedColor()
		{
			return getColor();
		}
	}

	private JFrame owner;
	private String title = null;
	private Chooser chooser;
	private boolean approved = false;

	public ColorChooserDialog(SkinAPI api, JFrame owner, Color initialColor)
	{
		this.owner = owner;
		this.chooser = new Chooser(initialColor == null ? Color.white : initialColor);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Chooser getChooser()
	{
		return chooser;
	}

	/**
	 * Shows the dialog until it is closed; true when the user approved a colour.
	 */
	public boolean show()
	{
		approved = false;
		JColorChooser.createDialog(owner, title, true, chooser,
			e -> approved = true, null).setVisible(true);
		return approved;
	}
}

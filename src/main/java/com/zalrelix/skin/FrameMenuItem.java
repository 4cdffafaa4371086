/*
 * Holds a skinned menu item's settings: an icon, alternate and selection images, a check-box flag,
 * a mnemonic and a keystroke key and modifier. The image setters turn raw image bytes into icons
 * through Skin.findImage. getIconImage falls back to a lookup by the item's ID when no icon has
 * been set. output adds the icon and its size to the base component's console dump.
 */
package com.zalrelix.skin;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class FrameMenuItem extends FrameComponent
{
	// Artwork specific
	private ImageIcon iconImage = null;
	private ImageIcon alternateImage = null;
	private ImageIcon selectionImage = null;

	private boolean checkBox = false;

	private Mnemonic mnemonic = new Mnemonic();
	private int keystrokeKey = 0;
	private int keystrokeModifier = 0;

	@Override
	public void output()
	{
		super.output();

		System.out.println("	Icon Image: " + this.iconImage);
		if (this.iconImage != null)
		{
			System.out.println("	Icon Image width: " + this.iconImage.getIconWidth());
			System.out.println("	Icon Image height: " + this.iconImage.getIconHeight());
			System.out.println("	Icon Image height: " + this.iconImage.getIconHeight());
		}

		System.out.println("");
	}

	@Override
	protected void realize(SkinFrame frame, JComponent parent) throws SkinException
	{

	}

	public Mnemonic getMnemonic()
	{
		return mnemonic;
	}

	public KeyStroke getKeyStroke()
	{
		// A key code of 0 means no keystroke was set, so callers get null; otherwise the stored
		// modifier, 0 if never set, is combined with the key.
		if (getKeystrokeKey() == 0)
			return null;

		return KeyStroke.getKeyStroke(getKeystrokeKey(), getKeystrokeModifier());
	}

	public int getKeystrokeKey()
	{
		return keystrokeKey;
	}

	protected void setKeystrokeKey(int keyCode)
	{
		keystrokeKey = keyCode;
	}

	public int getKeystrokeModifier()
	{
		return keystrokeModifier;
	}

	protected void setKeystrokeModifier(int keyModifier)
	{
		keystrokeModifier = keyModifier;
	}

	public ImageIcon getIconImage()
	{
		// The lookup result is cached in the field, so later calls reuse it; if the lookup finds
		// nothing, the field stays null and the next call tries again.
		if (this.iconImage == null)
		{
			// Look the image up by this item's ID
			this.iconImage = Skin.findImage(this.getID(), true);
		}

		return this.iconImage;
	}

	protected void setIconImage(byte[] image)
	{
		// A null byte array leaves any earlier image in place instead of clearing it; the other
		// two image setters behave the same way.
		if (image != null)
			this.iconImage = Skin.findImage(image);
	}

	public ImageIcon getAlternateImage()
	{
		return this.alternateImage;
	}

	protected void setAlternateImage(byte[] image)
	{
		if (image != null)
			this.alternateImage = Skin.findImage(image);
	}

	public ImageIcon getSelectionImage()
	{
		return this.selectionImage;
	}

	protected void setSelectionImage(byte[] image)
	{
		if (image != null)
		{
			this.selectionImage = Skin.findImage(image);
		}
	}

	public boolean getCheckBox()
	{
		return this.checkBox;
	}

	protected void setCheckBox(boolean checkBox)
	{
		this.checkBox = checkBox;
	}

}

package qnext.client.dialog;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import qnext.client.server.QnextServerCore;

/**
 * Skin-based alert with up to five right-aligned buttons. Its width is binary-searched so the
 * dialog approaches a 2:1 width-to-height ratio.
 */
public final class AlertDialog
{
	/**
	 * The number of buttons on the dialog.
	 */
	private static final int MAX_BUTTONS = 5;

	/**
	 * The minimum and maximum dialog width.
	 */
	private static final int MIN_WIDTH = 160;

	/**
	 * Raised to the content width when the content alone is wider.
	 */
	private static final int MAX_WIDTH = 500;

	/**
	 * The desired dialog aspect ratio.
	 */
	private static final double ASPECT_RATIO = 2.0;

	/**
	 * Hold a reference to the dialog used to present the alert.
	 */
	private SkinDialog dialog = null;

	/**
	 * The object of focus query.
	 */
	private InstanceQuery focusQuery = null;

	/**
	 * The index of the button that closed the dialog, or -1.
	 */
	private int status = -1;

	/**
	 * Hold references to the components that require automatic layout.
	 */
	private InstanceLabel messageLabel = null;

	private InstancePanel buttonContainer = null;

	/**
	 * Holds MAX_BUTTONS entries, one per skin button alert.b1 to alert.b5.
	 */
	private InstanceButton[] buttons = new InstanceButton[MAX_BUTTONS];

	/**
	 * Hold a copy of the last result value in response to doAlert().
	 */
	private static int lastResult = 0;

	/**
	 * Construct a new AlertDialog instance. Once populated, the application must
	 * call 'show()' prior to retrieving the status using 'getStatus()'.
	 */
	private AlertDialog(QnextServerCore session, ImageIcon icon, String sound, JFrame frame, JDialog dialog, String message, String title, String buttons[], int selected, boolean modal)
	{
		// Check the calling thread.

		Skin.validateThread();

		// Build errors are printed, not thrown, and may leave the dialog null. The public methods
		// below check for that.
		try
		{
			build(session, icon, sound, frame, dialog, message, title, buttons, selected, modal);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Show the alert dialog.
	 */
	public void show()
	{
		Skin.validateThread();

		if (dialog != null)
		{
			// The focus policy is set only when the default index matched a button.
			if (focusQuery != null)
				dialog.setFocusTraversalPolicy(new ButtonFocusPolicy(focusQuery));
			dialog.setVisible(true);
		}
	}

	/**
	 * Hide the alert dialog.
	 */
	public void hide()
	{
		Skin.validateThread();

		if (dialog != null)
			dialog.setVisible(false);
	}

	/**
	 * Discard this instance of the alert dialog.
	 */
	public void dispose()
	{
		Skin.validateThread();

		if (dialog != null)
			dialog.dispose();
	}

	/**
	 * Bind a frame listener to this instance of AlertDialog.
	 */
	public void addSkinFrameListener(SkinFrameListener listener)
	{
		if (dialog != null)
			dialog.addSkinFrameListener(listener);
	}

	/**
	 * Unbind a frame listener from this instance of AlertDialog.
	 */
	public void removeSkinFrameListener(SkinFrameListener listener)
	{
		if (dialog != null)
			dialog.removeSkinFrameListener(listener);
	}

	/**
	 * Answer the index of the button that closed the dialog, or -1.
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Attach an action listener to the specified button.
	 */
	private void bindButtonAction(int button, final int result)
	{
		// Stores the caller's button index, not the slot, then only hides the dialog.
		buttons[button].addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				status = result;
				hide();
			}
		});
	}

	/**
	 * Determine the sum of the button dimensions.
	 */
	private int computeButtonsWidth(QnextServerCore session)
	{
		int buttonCount = 0;
		int width = 0;

		// Only visible buttons count. Two buttons of 80 and 90, margins 10 and 12 and gap 6 give
		// 198.
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i].isVisible())
			{
				width += buttons[i].getPreferredSize().width;
				buttonCount++;
			}
		}

		String marginX = session.skin.findConstant("Style.Left.Margin");
		String buttonRightX = session.skin.findConstant("Style.Right.Button.Margin");
		String buttonGap = session.skin.findConstant("Style.Button.Horizontal.Gap");

		// Skin constants must parse as integers or NumberFormatException is thrown.
		return width + Integer.parseInt(marginX) + Integer.parseInt(buttonRightX) + (buttonCount - 1) * Integer.parseInt(buttonGap);
	}

	/**
	 * Determine the minimum width for the message text.
	 */
	private int getMessageMinWidth()
	{
		return messageLabel.calculateMinimumWidth(1).width;
	}
	
	/**
	 * Convert the internal message width into the total content width.
	 */
	private int computeContentWidth(QnextServerCore session, int messageWidth, int iconWidth)
	{
		String marginX = session.skin.findConstant("Style.Left.Margin");
		String ltMarginRight = session.skin.findConstant("Style.Right.Margin");
		String containerMarginX = session.skin.findConstant("Style.Container.Left.Margin");
		String rtMarginRight = session.skin.findConstant("Style.Container.Right.Margin");

		// The container left margin is counted twice. With margins 10, 10, 8, 8, message 200 and
		// icon 32 the result is 276.
		return Integer.parseInt(marginX) + Integer.parseInt(containerMarginX) + messageWidth + Integer.parseInt(containerMarginX) + iconWidth + Integer.parseInt(rtMarginRight) + Integer.parseInt(ltMarginRight);
	}

	/**
	 * Adjust the layout based on the specified content width and return the
	 * resulting aspect ratio.
	 */
	private double computeAspectRatio(QnextServerCore session, ImageIcon icon, int contentWidth)
	{
		// Adjust the dialog width by the change in message width.

		int widthDelta = contentWidth - messageLabel.getWidth();
		Dimension size = dialog.getSize();

		size.width += widthDelta;
		dialog.setSize(size);
		dialog.getSkinContentPane();
		// Must run before the heights below are read, since they are taken after the width change.
		SkinWindow.updateSizedWindow(dialog, true, false);

		// The height adjustment is relative to the current container height.

		int saveHeight = buttonContainer.getHeight();

		String margin1 = session.skin.findConstant("Style.Container.Top.Margin");
		String margin2 = session.skin.findConstant("Style.Container.Bottom.Margin");
		String margin3 = session.skin.findConstant("Style.Alert.Banner.Offset");

		int heightDelta = Integer.parseInt(margin1) + Integer.parseInt(margin2) + Integer.parseInt(margin3);

		int labelHeight = messageLabel.getHeight();

		// The icon height replaces the label height when the icon is taller.
		if (icon != null && icon.getIconHeight() > messageLabel.getHeight())
			labelHeight = icon.getIconHeight();

		// The body is at least 32 high. Margins 32, label 48 and container 60 grow the dialog by
		// 20.
		heightDelta += Math.max(labelHeight, 32) - saveHeight;

		// Adjust the dialog height as desired.

		size.height += heightDelta;
		dialog.setSize(size);

		return size.getWidth() / size.getHeight();
	}

	/**
	 * Construct the contents and present the result.
	 */
	private void build(QnextServerCore session, ImageIcon icon, String sound, JFrame frame, JDialog dialog, String message, String title, String[] buttons, int defaultButton, boolean modal) throws Exception
	{
		// Create the dialog and tie everything together.

		if (frame != null)
			this.dialog = new SkinDialog(session.skin, null, frame, "ALERT", modal, null);
		else if (dialog != null)
			this.dialog = new SkinDialog(session.skin, null, dialog, "ALERT", null, modal, null);
		else
			this.dialog = new SkinDialog(session.skin, null, "ALERT", modal, null);

		// Locate and reference all the components that need to be updated
		// or otherwise monitored.

		InstanceImage iconLabel = this.dialog.getSkinContentPane().findComponent("alert.icon", InstanceImage.class);
		messageLabel = this.dialog.getSkinContentPane().findComponent("alert.body", InstanceLabel.class);
		buttonContainer = this.dialog.getSkinContentPane().findComponent("alert.container", InstancePanel.class);

		for (int i = 0; i < this.buttons.length; i++)
		{
			this.buttons[i] = this.dialog.getSkinContentPane().findComponent("alert.b" + (i + 1), InstanceButton.class);
		}

		// Set the window title and the label text.

		this.dialog.getSkinContentPane().setTitle(title);
		
		InstanceLabel titleLabel = this.dialog.getSkinContentPane().findComponent("alert.header", InstanceLabel.class);
		titleLabel.setText(title);
		
		iconLabel.setIcon(icon);
		messageLabel.setText(message);

		// Assign the button labels to the rightmost buttons.

		for (int i = 0; i < buttons.length; i++)
		{
			// Fills slots from the right. Two buttons use slots 3 and 4. More than MAX_BUTTONS
			// labels make the index negative and throw.
			int slot = MAX_BUTTONS - buttons.length + i;

			this.buttons[slot].setText(buttons[i]);

			// An index outside the labels leaves no default button.
			if (defaultButton == i)
				focusQuery = this.buttons[slot];

			bindButtonAction(slot, i);
		}

		// Hide the unused leftmost buttons.

		for (int i = 0; i < MAX_BUTTONS - buttons.length; i++)
			this.buttons[i].setVisible(false);

		/*
		 * Determine the button, message and content widths.
		 */
		int buttonWidth = computeButtonsWidth(session);
		int messageWidth = getMessageMinWidth();

		int iconWidth = 0;

		if (icon != null)
			iconWidth = icon.getIconWidth();
		
		int contentWidth = computeContentWidth(session, messageWidth, iconWidth);

		// When the buttons are wider, the message absorbs the difference so that content width
		// equals button width.
		if (buttonWidth > contentWidth)
		{
			messageWidth += buttonWidth - contentWidth;
			contentWidth = buttonWidth;
		}

		// Width of everything except the message.

		int unloadedSize = contentWidth - messageWidth;

		// Limit the range of dialog widths.

		int minWidth, maxWidth;

		minWidth = MIN_WIDTH;
		maxWidth = MAX_WIDTH;

		// Adjust the width limits if the content is too wide to begin
		// with.

		if (contentWidth > minWidth)
		{
			minWidth = contentWidth;

			if (minWidth > maxWidth)
				maxWidth = minWidth;
		}

		// Limits become message widths. With content 276 and message 200, the message range is 200
		// to 424.
		minWidth -= unloadedSize;
		maxWidth -= unloadedSize;

		// Perform a binary search for the aspect ratio.

		int width = (maxWidth + minWidth) / 2;
		double aspectRatio = computeAspectRatio(session, icon, width);

		// Stops once the range is under 6 pixels or the ratio is within 0.05. The dialog keeps the
		// last width tried.
		while (maxWidth - minWidth >= 6)
		{
			double error = ASPECT_RATIO - aspectRatio;

			if (Math.abs(error) < 0.05)
				break;

			// A negative error means the dialog is too wide, so the upper bound shrinks.
			if (error < 0.0)
				maxWidth = width;
			else
				minWidth = width;

			width = (maxWidth + minWidth) / 2;
			aspectRatio = computeAspectRatio(session, icon, width);
		}

		// Center the dialog horizontally and place it just above
		// the middle vertically.

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred horizontally. Vertically it sits at a third of the free space plus 20: 1024x768
		// and 400x200 give 312, 209.
		this.dialog.setLocation((screenSize.width - this.dialog.getSize().width) / 2, (screenSize.height - this.dialog.getSize().height) / 3 + 20);

		// The sound plays when building finishes, before the dialog is shown.
		if (sound != null)
			SoundEffects.play(sound);
	}

	/**
	 * Set the value that is to be returned in response to the doAlert() method.
	 */
	private static void setLastResult(int result)
	{
		AlertDialog.lastResult = result;
	}

	/**
	 * Create and display a modal alert dialog on the GUI thread and answer the
	 * resulting status.
	 */
	private static int runAlert(QnextServerCore session, ImageIcon icon, String sound, JFrame frame, JDialog dialog, String message, String title, String buttons[], int selected)
	{
		// Blocks the caller until the modal alert closes on the GUI thread. The result passes
		// through the static field because the Runnable cannot assign a local.
		Toolbox.invokeAndWait(new Runnable()
		{
			public void run()
			{
				AlertDialog alert = new AlertDialog(session, icon, sound, frame, dialog, message, title, buttons, selected, true);

				alert.show();
				// Closing the window without a button, or a failed build, yields -1.
				AlertDialog.setLastResult(alert.status);
				alert.dispose();
			}
		});

		return lastResult;
	}

	/**
	 * Show a modal alert dialog and answer the index of the button pressed.
	 */
	public static int doAlert(QnextServerCore session, ImageIcon icon, String sound, JFrame frame, String message, String title, String buttons[], int selected)
	{
		return runAlert(session, icon, sound, frame, null, message, title, buttons, selected);
	}

	public static int doAlert(QnextServerCore session, ImageIcon icon, String sound, JDialog dialog, String message, String title, String buttons[], int selected)
	{
		return runAlert(session, icon, sound, null, dialog, message, title, buttons, selected);
	}

	/**
	 * Create an alert dialog. The parent is previously created through some means
	 * external to this class.
	 */
	public static AlertDialog createAlert(QnextServerCore session, ImageIcon icon, String sound, JDialog dialog, String message, String title, String buttons[], int selected, boolean modal)
	{
		return new AlertDialog(session, icon, sound, null, dialog, message, title, buttons, selected, modal);
	}

	public static AlertDialog createAlert(QnextServerCore session, ImageIcon icon, String sound, JFrame frame, String message, String title, String buttons[], int selected, boolean modal)
	{
		return new AlertDialog(session, icon, sound, frame, null, message, title, buttons, selected, modal);
	}

	/**
	 * Focus policy that gives the initial focus to the default button.
	 */
	private class ButtonFocusPolicy extends DefaultFocusTraversalPolicy
	{
		InstanceQuery query = null;

		public ButtonFocusPolicy(InstanceQuery query)
		{
			this.query = query;
		}

		@Override
		public Component getDefaultComponent(Container focusCycleRoot)
		{
			// Initial focus goes to the default button's base component.
			return query.getBaseComponent();
		}
	}
}

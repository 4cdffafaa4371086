/*
 * Shows a modal skinned feedback form and, on a submit action, hands the entered text, the
 * selected type and, if the checkbox is ticked, collected log files to a background thread. That
 * thread sends them to the server along with a string of OS and JVM properties. The constructor
 * looks up every component that parseAction and SubmitWorker later use. The submitting flag and
 * the disabled submit button allow one worker at a time, and the worker's finally block clears the
 * flag and re-enables the button through a SWOP operation. Success hides the dialog; empty text
 * and server errors show as a timed error status.
 */
package qnext.client.dialog;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameItem;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.StatusControl;
import com.zalrelix.utility.FileTools;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JFrame;

import qnext.client.internal.ServerResponse;
import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;
import qnext.protocol.ErrorCodes;

public class FeedbackDialog implements ApplicationCallback
{
	private QnextServerCore server = null;
	private SkinDialog dialog = null;
	private InstanceTextPane feedbackText = null;
	private InstanceComboBox typeCombo = null;
	private InstanceButton submitButton = null;
	private InstanceCheckBox attachFilesCheck = null;
		private InstanceLabel statusLabel = null;
		private StatusControl statusControl = null;
	/**
	 * Set on the skin thread before a worker starts and cleared by that worker in its finally
	 * block; volatile so the reset is seen across threads.
	 */
	private volatile boolean submitting = false;

	public FeedbackDialog(QnextServerCore server)
	{
		Skin.validateThread();
		this.server = server;

		try
		{
			// Exceptions from building are printed and swallowed, so a failed build leaves the
			// later component fields null.
			buildDialog();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public void close()
	{
		Skin.validateThread();
		dialog.setVisible(true);
		dialog.dispose();
	}

	private void buildDialog() throws Exception
	{
	   	// The parent defaults to the application frame but is replaced by the active window when
	   	// that window is a JFrame, so the modal dialog attaches to the frame the user is working
	   	// in.
	   	JFrame parent = server.getFrame();
		{
			Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			if (focusedWindow instanceof JFrame)	// otherwise use the Qnext frame
				parent = (JFrame)focusedWindow;		// the focus window is a frame for us!
		}

		dialog = new SkinDialog(server.skin, this, parent, "FEEDBACK", true, null);
		feedbackText = dialog.getSkinContentPane().findComponent("FEEDBACK.text", InstanceTextPane.class);
		feedbackText.requestFocusInWindow();
		typeCombo = dialog.getSkinContentPane().findComponent("FEEDBACK.type", InstanceComboBox.class);
		// Preselects the item at index 2 of the type combo; that item's value becomes the type
		// sent with the feedback.
		typeCombo.setFrameItemSelected(2);

		submitButton = dialog.getSkinContentPane().findComponent("FEEDBACK.submit", InstanceButton.class);
		attachFilesCheck = dialog.getSkinContentPane().findComponent("FEEDBACK.files", InstanceCheckBox.class);

		statusLabel = dialog.getSkinContentPane().findComponent("Status", InstanceLabel.class);
		statusControl = new StatusControl(statusLabel);
		Color color = server.skin.resolveColor("Status.Error.Color", new Color(128, 0, 0));
		// Identity 2 is the one setFeedbackStatus uses for timed messages; the skin color falls
		// back to dark red (128, 0, 0).
		statusControl.registerIdentity(2, "error", color);
	}

	public void parseAction(InstanceQuery query, String[] atoms, int position)
	{
		Skin.validateThread();
		// The third atom names the action, and it is read only when position is greater than 2.
		if (position > 2 && atoms[2].equalsIgnoreCase("submit"))
		{
			// A second submit while a worker is still running is ignored.
			if (submitting == false)
			{
				submitting = true;
				submitButton.setEnabled(false);	// visible feedback
				new SubmitWorker().start();
			}
		}
	}

	/**
	 * Appends key@value| when the property is set; an unset property or an exception while reading
	 * it leaves the buffer unchanged. Example: os.arch set to amd64 adds "os.arch@amd64|".
	 */
	private String appendProperty(String buffer, String key)
	{
		try
		{
			String value = System.getProperty(key);
			if (value != null)
				buffer += key + "@" + value + "|";
		}
		catch (Exception ignored)
		{
		}

		return buffer;
	}

	/**
	 * Builds one string of up to nine properties in fixed order, each ending in a pipe; it is
	 * empty if none can be read.
	 */
	private String systemInfo()
	{
		String info = "";
		info = appendProperty(info, "os.name");
		info = appendProperty(info, "os.version");
		info = appendProperty(info, "os.arch");
		info = appendProperty(info, "java.version");
		info = appendProperty(info, "java.vendor");
		info = appendProperty(info, "java.vm.name");
		info = appendProperty(info, "java.vm.vendor");
		info = appendProperty(info, "java.vm.version");
		info = appendProperty(info, "java.class.version");

		return info;
	}

	/**
	 * With keep true, the plain status is cleared and the text is shown as a timed identity-2
	 * (error) status; with keep false, it replaces the plain status.
	 */
	protected void setFeedbackStatus(String text, boolean keep)
	{
		if (keep)
		{
			statusControl.setStatus("");
			statusControl.setTimedStatus(2, text);
		}
		else
		{
			statusControl.setStatus(text);
		}
	}

	private void appendLogFile(String name, StringBuffer data)
	{
		// When readFile returns null, the file is skipped and no header is written for it.
		byte[] contents = FileTools.readFile(QnextServerCore.getAppDataDirectory() + name);
		if (contents != null)
		{
			data.append("// ------------------------------------------------------\n");
			data.append("// " + name + "\n");
			data.append("// ------------------------------------------------------\n");

			// The bytes are decoded with the platform default charset.
			data.append(new String(contents));
			data.append("\n\n");
		}
	}

	private String collectLogs()
	{
		StringBuffer contents = new StringBuffer();
		// Covers console(1).txt through console(8).txt, since the bound 9 is exclusive.
		for (int i = 1; i < 9; i++)
			appendLogFile("console(" + i + ").txt", contents);

		appendLogFile("proxy.xml", contents);
		appendLogFile("debug/system.err.txt", contents);
		appendLogFile("debug/jmfdetect.log.0", contents);
		appendLogFile("debug/qnextmypc.log", contents);

		return contents.toString();
	}

	private class SubmitWorker extends Thread
	{
		String feedback;
		FrameItem feedbackType;

		private SubmitWorker()
		{
			setName("Feedback worker thread");
			// Trimming here means whitespace-only input counts as empty in run.
			feedback = feedbackText.getText().trim();	// copy for safe thread access
			feedbackType = (FrameItem) typeCombo.getSelectedItem();	// copy for safe thread access
		}

		@Override
		public void run()
		{
			try
			{
				String logs = "";
				// Unlike the text and the type, the checkbox is read on the worker thread; a null
				// checkbox means no logs are sent.
				if (attachFilesCheck != null && attachFilesCheck.isSelected() == true)
				{
					logs = collectLogs();
				}

				// Logs are collected before this check, so empty feedback with attachments ticked
				// still reads the files before it is rejected.
				if (feedback.length() == 0)
				{
					setFeedbackStatus(server.skin.findStringTableEntry("feedback.No_feedback_has_been"), true);
					return;
				}
				else
				{
					int type = feedbackType.getValue();
					setFeedbackStatus(server.skin.findStringTableEntry("feedback.Submitting_feedback_"), false);

					Account account = server.getAccountManager().getCurrentEntry();
					// Sends the current account's uid, session id and private id with the system
					// info, the trimmed text, the logs and the combo item's value.
					ServerResponse response = server.serverLayer.submitFeedback(account.getUid(), account.getSessionId(), account.getPrivateId(), systemInfo(), feedback, logs, type);

					// Only OPERATION_COMPLETED counts as success; any other code shows the
					// server's error string as a timed error.
					boolean success = (response.getErrorCode() == ErrorCodes.OPERATION_COMPLETED);
					// Hiding goes through a SWOP operation instead of a direct call, because this
					// code runs on the worker thread.
					if (success == true)
						new SWOP(SWOP.OP_SHOW_DIALOG, dialog, Boolean.FALSE, true).go();
					else
						setFeedbackStatus(response.getErrorString(), true);
				}
			}
			finally
			{
				// Runs on every exit, including the empty-feedback return and exceptions, so a
				// later submit can start.
				submitting = false;
				new SWOP(SWOP.OP_ENABLE_COMPONENT, submitButton, Boolean.TRUE, true).go();	// make sure we re-enable visible feedback
			}
		}
	}
}

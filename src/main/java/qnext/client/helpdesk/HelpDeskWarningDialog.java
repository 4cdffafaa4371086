package qnext.client.helpdesk;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import qnext.client.server.QnextServerCore;

/**
 * Confirmation dialog for help desk sessions.
 */
public class HelpDeskWarningDialog implements ApplicationCallback {
	private QnextServerCore context = null;
	private SkinDialog dialog = null;
	private InstanceCheckBox controlCheckBox;
	private InstanceCheckBox confirmCheckBox;
	private InstanceButton okButton;
	
	private boolean confirmed = false;
	
	/**
	 * Create a help desk warning dialog.
	 * 
	 * @param context client
	 * @param frame parent frame
	 */
	public HelpDeskWarningDialog(QnextServerCore context,JFrame frame) {
		// Must run on the thread that Skin.validateThread accepts, as must waitForConfirmation.
		Skin.validateThread();
		
		this.context = context;
		
		// If building fails before the dialog exists, waitForConfirmation returns false without
		// showing anything.
		try
		{
			buildDialog(frame);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Wait for dialog to be dismissed.
	 * 
	 * @return true if confirmed
	 */
	public boolean waitForConfirmation() {
		Skin.validateThread();
		
		if (dialog != null) {
			// The dialog is modal, so this blocks until it is hidden. confirmed becomes true only
			// through the "ok" action, so a dialog closed any other way reports false.
			dialog.setVisible(true);
			dialog.dispose();
			
			return confirmed;
		}
		
		return false;
	}
	
	/**
	 * Check if remote computer control is selected.
	 * 
	 * @return true if remote computer control is to be enabled
	 */
	public boolean isControlSelected() {
		if (controlCheckBox != null) {
			return controlCheckBox.isSelected();	
		}
		
		return false;
	}
	
	/**
	 * Build dialog.
	 * 
	 * @param frame parent frame
	 */
	private void buildDialog(JFrame frame) throws Exception
	{
		dialog = new SkinDialog(context.skin,this,frame,"HELPDESK.WARNING",true,null);
		
		controlCheckBox = dialog.getSkinContentPane().findComponent("HELPDESK.control",InstanceCheckBox.class);
		confirmCheckBox = dialog.getSkinContentPane().findComponent("HELPDESK.confirm",InstanceCheckBox.class);
		okButton = dialog.getSkinContentPane().findComponent("HELPDESK.ok",InstanceButton.class,true);
	
		// OK stays disabled until the confirm box is ticked. Unticking it disables OK again.
		okButton.setEnabled(false);
		
		confirmCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButton.setEnabled(confirmCheckBox.isSelected());
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.zalrelix.skin.ApplicationCallback#parseAction(com.zalrelix.skin.InstanceQuery, java.lang.String[], int)
	 */
	public void parseAction(InstanceQuery query,String chunks[],int position)
	{
		// chunks[2] is read only when position is above 2.
		if (position > 2)
		{
			if (chunks[2].equalsIgnoreCase("ok"))
			{
				confirmed = true;
				dialog.setVisible(false);
			}
		}
	}
}

package qnext.client.explorer.eim;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.skin.SkinFrameAdapter;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import qnext.client.explorer.Explorer;
import qnext.client.server.QnextServerCore;

/**
 * Creates the instant messaging accounts frame
 */
public final class EIMFrame implements ApplicationCallback {

	private SkinApplication skinApplication = null;
    private QnextServerCore session;
    private InstancePanel contentPanel;
    
	/**
	 * Create the instance
	 */
	public EIMFrame(QnextServerCore session) {
		// EIMCheck creates this frame inside Toolbox.invokeAndWait. Each entry point here checks
		// Skin.validateThread.
		Skin.validateThread();
        this.session = session;
		try {
			buildWindow();
		} catch (Exception e) {
			e.printStackTrace();
			// The frame could not be built, so it will never be hidden; finalize startup now.
			skinApplication = null;
			session.qnextApp.finalizeStartup();
			return;
		}
		// Hiding the frame finalizes startup. EIMCheck defers that call while this frame is in
		// use.
		skinApplication.addSkinFrameListener(new SkinFrameAdapter() {
			@Override
			public boolean windowHide() {
				EIMFrame.this.session.qnextApp.finalizeStartup();
				return true;
			}
		});
	}
	
	/**
	 * Shows the frame and brings it to front
	 */
	public void show() {
		Skin.validateThread();	
			// skinApplication stays null only if the window could not be built.
			if (skinApplication != null) {
				skinApplication.setVisible(true);
				skinApplication.toFront();
			}
	}
    
    ////////////////////////////////////////////////////////////////////////////////
	// Callbacks
    ////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Receive generic events
     * @param skinQuery
     * @param what
     * @param size
     */
	public void parseAction(InstanceQuery skinQuery, String[] what, int size) {
		Skin.validateThread();
	}
    
    ////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Retrieve the skin panel used to host explorer
	 */
	protected InstancePanel getContentPanel() {
		return contentPanel;
	}
	
	/**
	 * Gets the container that hosts the center panel (including toolbar)
	 */
	protected SkinFrame getSkinFrame() {
		return skinApplication;
	}
	
	/**
	 * Creates the window
	 */
	private void buildWindow() throws Exception {
		skinApplication = new SkinApplication();
		skinApplication.initializeSkin(session.skin,this,"EIMPANE",true,true);
		skinApplication.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
		// The native window handle is looked up by the window title.
		int windowHandle = session.nativeLink.getWindowHandle(skinApplication.getTitle());
		session.nativeLink.setControlMenu(windowHandle,true,false);
		// Insert explorer
		this.contentPanel = (InstancePanel)skinApplication.getSkinContentPane().findComponent("EIMPANE.content");
		contentPanel.setLayout(new BorderLayout());
		Explorer explorer = new Explorer(session);
		new EIMManager(session,this,explorer);
	}
}

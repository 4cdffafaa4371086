/*
 * Creates the zones application window from the ZONES skin and puts a LiveContent tab panel in
 * place of the skin's LIVE.content tab. initialize must run before getLiveContent returns anything
 * but null. Skin actions arrive in parseAction, which hands each one to the server bridge and then
 * to every registered listener.
 */
package qnext.client.live;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTab;
import com.zalrelix.skin.FrameTab;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceTab;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinTabKeyHandler;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.QnextServerCore;

public class ZoneWindow extends SkinApplication implements ApplicationCallback{
  
  private QnextServerCore owner;
  //..............................................................................
  private LiveContent liveContent;
  //..............................................................................
  private final List<ApplicationCallback> listeners = Collections.synchronizedList(new ArrayList<ApplicationCallback>());

  //--------------------------------------------------------------------------
  public ZoneWindow(QnextServerCore serverCore) {
    super();
    this.owner = serverCore;
  }
  //--------------------------------------------------------------------------
  public void addListener(ApplicationCallback callback){
    listeners.add(callback);
  }
  //--------------------------------------------------------------------------
  public void removeListener(ApplicationCallback callback){
    listeners.remove(callback);
  }
  //--------------------------------------------------------------------------
  public void initialize() throws SkinException {
    initializeSkin(owner.skin, this, "ZONES", true, false);

    InstanceTab tabContainer = getSkinContentPane().findComponent(
      "LIVE.content", InstanceTab.class);
    Skin skin = getSkin();

    ComponentTab componentTab = (ComponentTab)tabContainer.getComponentTemplate();
    FrameTab frameTab = (FrameTab)tabContainer.getFrameComponent();
    frameTab.setInnerBorder("Border.Tab.Main");
    
    Insets insets = frameTab.getBorderInsets(skin, componentTab);
    // LiveContent reuses the tab's template, frame and border insets, so it takes on the look of
    // the tab it replaces.
    liveContent = new LiveContent(owner, this, componentTab, frameTab, insets);

    Container parent = tabContainer.getParent();
    // The skin's tab leaves the window, and LiveContent becomes a child of the same parent in its
    // place.
    parent.remove(tabContainer);
    parent.add(liveContent);
    setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
    SkinTabKeyHandler.getInstance().registerTab(liveContent);
  }

  public void parseAction(InstanceQuery queryComponent, String[] params, int which){
    // The server bridge handles the command before any listener sees it.
    owner.serverBridge.handleCommand(queryComponent, params, which);
    synchronized (listeners){
      for(int i=0; i < listeners.size(); i++)
        listeners.get(i).parseAction(queryComponent, params, which);
    }
  }
  //--------------------------------------------------------------------------
  public LiveContent getLiveContent(){
    return liveContent;
  }
}

/*
 * Drives the zone search window. It loads the skinned frame and its controls, turns button
 * commands into searches or tree actions, and keeps buttons and the description label in step with
 * the tree selection. A new search goes through SearchObjectTable.addObject to launchSearch, which
 * builds a SearchRequest and hands it to SearchManager.propagate. Requests from other peers enter
 * through acceptRequest, and responses through handleResponse, which either feeds one of the
 * user's own searches or a request this peer relayed. In both cases a closed response lowers a
 * propagate count, and the search completes at zero.
 */
package qnext.client.search;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.utility.Toolbox;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.Qnext;
import qnext.client.server.PeerThread;
import qnext.client.server.QnextServerCore;

public final class SearchWindow implements ApplicationCallback, ActionListener
{
    //array of search objects which are active or have remaining results
    protected SearchObjectTable searchObjects = new SearchObjectTable(this);

    //responsible for the local searching
    private SearchManager searchManager = null;

    private QnextServerCore client        = null;
    private SkinApplication skinWindow    = null;

    private InstanceTextField searchField = null;
    private InstanceComboBox lookInCombo  = null;
    private InstanceLabel descriptionLabel = null;
    private SearchTree resultsView = null;

    private InstanceQuery openButton = null;
    private InstanceQuery clearButton = null;
    private InstanceQuery removeButton = null;
    private InstanceQuery stopButton = null;

    /**
     * Both are reset to null on every updateButtons call and set again only when the selected node
     * holds a SearchObject or a SharedZone. The open, remove and stop commands act on them.
     */
    private SearchObject selectedObject = null;
    private SharedZone selectedZone = null;


//#######################################################################################################################
// Constructors
//#######################################################################################################################
    public SearchWindow(QnextServerCore client)
    {
        Skin.validateThread();

        this.client = client;
        // Created before initWindow, so its cleanup thread runs even if window setup later fails.
        this.searchManager = new SearchManager(this);

        try
        {
            // Setup failures are printed and swallowed, leaving any component not yet looked up as
            // null.
            initWindow();
        }
        catch (Exception ex) { ex.printStackTrace();  }
    }



//#######################################################################################################################
// Standard accessors
//#######################################################################################################################

    public QnextServerCore getClient()
    {
        return client;
    }


//#######################################################################################################################
// Window management logic
//#######################################################################################################################


    public void show()
    {
        Skin.validateThread();

        searchField.requestFocusInWindow();
        skinWindow.setVisible(true);

        // A minimized frame is restored before being brought to the front.
        if (skinWindow.getWindowState() == SkinFrame.WINDOW_MINIMIZE)
            skinWindow.setWindowState(SkinFrame.WINDOW_NORMAL);

        skinWindow.toFront();
    }

    public void hide()
    {
        Skin.validateThread();

        if (skinWindow != null)
            skinWindow.setVisible(false);
    }

    public void dispose()
    {
        Skin.validateThread();

        if (skinWindow != null)
            skinWindow.dispose();
    }


//#######################################################################################################################
// Action Handlers
//#######################################################################################################################

    /** skin menu callback */
    public void actionPerformed(ActionEvent e)
    {
        // Only the maximize and restore IDs are handled, and each changes the window state only
        // when it differs; other IDs are ignored.
        switch (e.getID())
        {
        case Qnext.ID_CONTEXT_MAXIMIZED:

            if (skinWindow.getWindowState() != SkinFrame.WINDOW_MAXIMIZE)
                skinWindow.setWindowState(SkinFrame.WINDOW_MAXIMIZE);
            break;

        case Qnext.ID_CONTEXT_RESTORE:

            if (skinWindow.getWindowState() != SkinFrame.WINDOW_NORMAL)
                skinWindow.setWindowState(SkinFrame.WINDOW_NORMAL);
            break;
        }
    }


//#######################################################################################################################
// Initialization methods
//#######################################################################################################################

    private void initWindow() throws Exception
    {
        skinWindow = new SkinApplication();
        skinWindow.initializeSkin(client.skin, this, "ZONE_SEARCH", true, true);
        skinWindow.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));

        //register the window's control menu and context callback with the native link
        int handle = client.nativeLink.getWindowHandle(skinWindow.getTitle());

        client.nativeLink.setControlMenu(handle, true, true);
        client.nativeLink.addContextCallback(this, handle);

        //look up the skin components
        searchField    = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.search", InstanceTextField.class);
        lookInCombo    = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.lookin", InstanceComboBox.class);
        descriptionLabel = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.description", InstanceLabel.class);

        openButton = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.open");
        clearButton = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.clear");
        removeButton = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.remove");
        stopButton = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.stop");

        // The skin's tree entry supplies the display template and frame used to build the
        // SearchTree that actually shows results.
        InstanceTree skinTreeObject = skinWindow.getSkinContentPane().findComponent("ZONE_SEARCH.results", InstanceTree.class);

        ComponentTree displayModel =  (ComponentTree) skinTreeObject.getComponentTemplate();
        FrameTree scrollingModel =  (FrameTree) skinTreeObject.getFrameComponent();
        Insets skinInsets = scrollingModel.getBorderInsets(client.skin, displayModel);

        resultsView =  new SearchTree(this, client, skinWindow, displayModel, scrollingModel, skinInsets);

        //search for the scroll in the skin object. If one is not defined, then its up
        //to the window to manage the display directly.
        if (scrollingModel.getScrollPane() == null)
        {
            // When the skin frame has no scroll pane, the skin's tree is swapped for the
            // SearchTree's own component, and the frame model realizes it directly.
            skinWindow.getSkinContentPane().remove(skinTreeObject);
            skinWindow.getSkinContentPane().getContentContainer().add(resultsView.getBaseComponent());
            scrollingModel.realizeComponent(client.skin, resultsView, displayModel);
        }
        else  //scrollpane inside the tree
        {
            // When the skin frame does have a scroll pane, it is the tree's grandparent, and the
            // SearchTree becomes its viewport view.
            InstanceScrollPane scrollPane = (InstanceScrollPane) skinTreeObject.getParent().getParent();
            resultsView.setBounds(0,0,0,0);
            scrollPane.setViewportView(resultsView.getBaseComponent());
        }

        // Sets the initial button and description state.
        refresh();
    }




//#######################################################################################################################
// Client methods
//#######################################################################################################################

    public void launchSearch(SearchObject searchObject)
    {
        Skin.validateThread();

        resultsView.addSearch(searchObject);

        // The request is owned by the current account ID. Its local side is closed at once, and
        // launchSearch starts no local search thread for it.
        searchObject.request = new SearchRequest(searchObject, client.getAccountManager().getCurrentId());
        searchObject.request.setLocalClosed(true);

        // The search type picks the peer branch: 0 means friends, anything else means anonymous.
        // Parent is null, so send counts go to this request, and skip=false means no path check on
        // this first hop.
        searchManager.propagate(searchObject.getSearchType(), searchObject.request, null, false);

    }

    public void addZoneResult(SharedZone zone)
    {
        // Results that arrive after the search is complete, or for an invalid zone, are dropped.
        if (!zone.getSearchObject().isComplete() && zone.isValid())
            resultsView.addZone(zone);
    }

//#######################################################################################################################
// Command functions
//#######################################################################################################################


    /** sets the selected state of the pane and the buttons */
    private void updateButtons()
    {
        TreePath path = resultsView.getSelectionPath();
        Object selected = null;
        if (path != null)
            selected = path.getLastPathComponent();

        //clear the selection, its set again if something inside the zone
        String description = client.skin.findStringTableEntry("zonesearch.results.description");

        boolean zoneSelected = false;
        selectedObject = null;
        selectedZone = null;

        // A SharedZone node fills selectedZone, shows its description and enables Open. A
        // SearchObject node fills selectedObject and shows its started message.
        if (selected instanceof javax.swing.tree.DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selected;

            if (node.getUserObject() instanceof qnext.client.search.SharedZone)
            {
                selectedZone = (SharedZone) node.getUserObject();
                description = selectedZone.getDescription();
                zoneSelected = true;
            }

            if (node.getUserObject() instanceof qnext.client.search.SearchObject)
            {
                selectedObject = (SearchObject) node.getUserObject();
                description = selectedObject.getStartedMessage();
            }
        }

        descriptionLabel.setText(description);

        // Each button is optional and skipped when not found. Clear needs any search in the table,
        // Remove needs a selected search, and Stop needs a selected search that is not complete.
        if (openButton != null)
            openButton.getBaseComponent().setEnabled(zoneSelected);

        if (clearButton != null)
            clearButton.getBaseComponent().setEnabled(searchObjects.getCount() > 0);

        if (removeButton != null)
            removeButton.getBaseComponent().setEnabled(selectedObject != null);

        if (stopButton != null)
        {
            boolean stopEnabled = false;

            if (selectedObject != null)
                stopEnabled = !selectedObject.isComplete();

            stopButton.getBaseComponent().setEnabled(stopEnabled);
        }
    }

    /** refreshes the display (and by delegation) its dependants */
    public void refresh()
    {
        // Runs updateButtons through Toolbox.invokeAndWait, so the caller waits until the state is
        // updated. SearchObjectTable calls this while holding its table lock.
        Toolbox.invokeAndWait(new Runnable()
        {
            public void run()
            {
                updateButtons();
            }
        });
    }





    private void startSearch(int type, String searchFor)
    {
        int uid = client.getAccountManager().getCurrentId();

        // A search starts only if the current user's own node in the peer tree has an active peer
        // thread. Otherwise an error sound plays and nothing is created.
        if (client.getAccountManager().getCurrentEntry().getPeers().findNodeByUid(uid).threads.getActiveThread() == null)
        {
            SoundEffects.play("error");
            return;
        }

        searchObjects.addObject(type, searchFor);
    }


//#######################################################################################################################
// User Interface callbacks
//#######################################################################################################################

    public void parseAction(InstanceQuery source, String[] items, int itemCount)
    {
        Skin.validateThread();

        // The command word is items[2], so actions with fewer than three items are ignored.
        if (itemCount <= 2)
            return;

        if (items[2].equalsIgnoreCase("search"))
        {
            if (searchField.getText().trim().length() > 0)
            {
                // The look-in combo's selected index becomes the search type, and so the propagate
                // branch. The field is cleared whether or not startSearch accepted the search.
                startSearch(lookInCombo.getFrameItemSelected(0), searchField.getText().trim());
                searchField.setText("");
            }
        }
        else if (items[2].equalsIgnoreCase("open"))
        {
            if (selectedZone != null)
                resultsView.performAction(SearchTree.ACTION_OPEN, selectedZone, null);
        }
        else if (items[2].equalsIgnoreCase("remove"))
        {
            if (selectedObject != null)
                resultsView.performAction(SearchTree.ACTION_REMOVE, null, selectedObject);
        }
        else if (items[2].equalsIgnoreCase("stop"))
        {
            if (selectedObject != null)
                resultsView.performAction(SearchTree.ACTION_STOP, null, selectedObject);
        }
        else if (items[2].equalsIgnoreCase("clear"))
        {
            resultsView.performAction(SearchTree.ACTION_CLEAR, null, null);
        }

    }




    public boolean acceptRequest(SearchRequest request, PeerThread source)
    {
        // Transient state and the reply pipe are set before addRequest, whose refusal path sends
        // its closed response over that pipe. Always returns true.
        request.initializeTransients();
        request.setPipe(source);
        searchManager.addRequest(request);
        return true;
    }

    public void updateDescription(final SearchObject object)
    {
        Toolbox.invokeAndWait(new Runnable()
               {
                   public void run()
                   {
                       // Only the currently selected search gets its label refreshed here.
                       if (selectedObject == object)
                         descriptionLabel.setText(object.getStartedMessage());
                   }
               });
    }


    public boolean handleResponse(SearchResponse response, PeerThread source)
    {
        if (client.hasDebugToken("search"))
        {
            System.out.println("Node:" + source.getUid() + " ID: " + response.getSearchID() + " has returned a response");
            System.out.println("\tReporting: " + response.peersSearched + " searched");
        }

        // A response the source peer thread does not hold as outstanding is ignored, but is still
        // reported as handled.
        if (!source.removeSearch(response))
            return true;

        SearchObject searchObject;

        // A response owned by the current user's UID belongs to one of the user's own searches.
        // All other responses are for requests this peer relayed.
        if (client.getAccountManager().getCurrentEntry().getUid() == response.getOwnerUID())
        {
            searchObject = searchObjects.getObject(response.getSearchID());

            if (searchObject != null)
            {
                if (!searchObject.isComplete())
                {
                    // Counters add up across responses, and each newline-separated zone entry
                    // becomes a SharedZone result.
                    searchObject.peersSearched += response.peersSearched;
                    searchObject.zonesSearched += response.zonesSearched;
                    searchObject.servicesSearched += response.servicesSearched;

                    if (response.getZoneList() != null)
                    {
                        StringTokenizer strTok = new StringTokenizer(response.getZoneList(), "\n");
                        while (strTok.hasMoreTokens())
                            addZoneResult(new SharedZone(searchObject, strTok.nextToken()));
                    }

                    if (client.hasDebugToken("search"))
                    {
                        System.out.println("\tResponse object closed = " + response.isClosed());
                        System.out.println("\tPropogate count = " + searchObject.request.getPropogateCount());
                    }


                    // Each closed response stands for one peer that took the request. For example,
                    // a search sent to 3 peers completes on the third closed response, when the
                    // count drops from 1 to 0.
                    if (response.isClosed())
                    {
                        searchObject.request.setPropogateCount(searchObject.request.getPropogateCount() - 1);

                        if (searchObject.request.getPropogateCount() == 0)
                        {
                            searchObject.setComplete(true);

                            GenericTreeModel treeModel =  (GenericTreeModel)resultsView.getModel();

                            // Flags the search's tree node as changed so its completed state is
                            // redrawn.
                            SWOP swop = new SWOP(SWOP.OP_GENERIC_TREE_NODE_CHANGED, treeModel,
                                searchObject.getTreeNode(), true);
                            swop.go();

                            // Checks the search object's own propogateCount field, not the
                            // request's count tested above.
                            if (searchObject.propogateCount == 0)
                                resultsView.showNoZones(searchObject);

                            if (client.hasDebugToken("search"))
                                System.out.println("Local search ID: " + response.getSearchID() + " has completed");
                        }
                    }

                    updateDescription(searchObject);
                }
            }
            else if (client.hasDebugToken("search"))
                System.out.println("Local search ID: " + response.getSearchID() + " has been removed");

        }
        else
        {
            // Relayed case: the stored request is found by owner UID and search ID, and responses
            // for unknown or already closed requests are dropped.
            SearchRequest request = searchManager.findRequest(response);

            if (request != null && !request.isClosed())
            {
                request.peersSearched += response.peersSearched;
                request.zonesSearched += response.zonesSearched;
                request.servicesSearched += response.servicesSearched;

                request.addRemoteZoneList(response.getZoneList());

                if (response.isClosed())
                {
                    // The relayed request closes once every peer it reached has sent a closed
                    // response.
                    request.setPropogateCount(request.getPropogateCount() - 1);

                    if (request.getPropogateCount() == 0)
                        request.setClosed(true);
                }
            }
        }

        return true;
    }

} //end class SearchWindow

/*
 * Keeps a list of service-related objects and mirrors some of them as nodes under a Swing tree
 * root, so a tree built on getModel shows them. add and remove first insert or remove the tree
 * node for a PeerConfiguration, PeerClient or PeerService, built by that type's nodeFor helper,
 * and then change the list. Other objects enter the list only. findByIdentification scans the list
 * for the first object of five known types whose identification equals a name. The overridden list
 * methods share the manager's lock, so a scan sees a list that is not changing.
 */
package qnext.client.server;

import com.zalrelix.skin.GenericTreeModel;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.HTTPApplication;
import qnext.client.implement.LiveZonePanel;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.services.support.ClientServices;
import qnext.services.support.ConfigurationNodes;
import qnext.services.support.ServiceFormatter;

/**
 *
 * This class manages the swing tree root node of which the valid PeerService objects
 * will be added.
 */
public class ServiceManager extends ArrayList<java.lang.Object>
{
        /**
         * The root of the tree
         */
        private DefaultMutableTreeNode root = new DefaultMutableTreeNode( this );


        /**
         * The swing JTree model.  Note it is a generic tree model to allow for multiple root nodes.
         */
        private GenericTreeModel model = new GenericTreeModel( root );

       /**
        * Return the tree model
        * @return The tree model
        */
       public GenericTreeModel getModel()
        {
            return model;
        }

       /**
        * Return the root tree node
        * @return The root node
        */
       public DefaultMutableTreeNode getRoot()
        {
            return root;
        }

       /**
        * Returns the string representation of the root node
        * @return The formatted string.
        */
       public String toString()
        {
           // The root node's user object is this manager, so this string is the label a tree shows
           // for the root.
           return "Service Manager";
        }

       /**
        * size, toArray and get are synchronized to share the lock held by add, remove and
        * findByIdentification; other inherited list methods are not overridden here.
        */
       public synchronized int size()
        {
            return super.size();
        }

       public synchronized Object[] toArray()
        {
            return super.toArray();
        }

       public synchronized Object get( int index )
        {
            return super.get( index );
        }

       public synchronized Object findByIdentification(String name)
        {
           Object test = null;

           // Each object is compared through the first type it matches in this chain. A null name
           // matches no identification, so the call returns null.
           for(int i = 0;i < size();i++)
            {
                test = get( i );

                if(test instanceof PeerConfiguration)
                {
                  if( ((PeerConfiguration)test).getIdentification().equals(name) )
                     return test;
                }
                else if( test instanceof PeerClient )
                {
                    if(((PeerClient)test).getIdentification().equals( name ))
                        return test;
                }
                else if( test instanceof PeerService )
                {
                   if(((PeerService)test).getIdentification().equals( name ))
                       return test;
                }
                else if( test instanceof LiveZonePanel )
                {
                    // LiveZonePanel and HTTPApplication objects can be found here even though add
                    // gives them no tree node.
                    if(((LiveZonePanel)test).getIdentification().equals( name ))
                        return test;
                }
                else if( test instanceof HTTPApplication )
               {
                   if(((HTTPApplication)test).getIdentification().equals( name ))
                       return test;
               }

            }

           return null;
        }

       public synchronized boolean add( Object test )
        {

           if(test instanceof PeerConfiguration)
           {
             PeerConfiguration peer = (PeerConfiguration)test;
             // Each node goes after the root's existing children, so the tree keeps the order of
             // the add calls for these three types.
             getModel().insertNodeInto(ConfigurationNodes.nodeFor(peer),
                                                   getRoot(),
                                                  getRoot().getChildCount() );
           }
           else if(test instanceof PeerClient)
           {
               PeerClient client = (PeerClient) test;
               getModel().insertNodeInto( ClientServices.nodeFor(client), getRoot(), getRoot().getChildCount() );
           }

           else if(test instanceof PeerService)
           {
               PeerService service = (PeerService) test;
               getModel().insertNodeInto( ServiceFormatter.nodeFor(service), getRoot(), getRoot().getChildCount() );
           }

           // The list add runs after any tree insert and for every object, including types that
           // get no node.
           return super.add( test );

        }


        public synchronized boolean remove( Object test )
        {
          if(test instanceof PeerConfiguration)
           {
             PeerConfiguration peer = (PeerConfiguration)test;

             // The model can remove the node only if nodeFor returns the same node that add
             // inserted.
             getModel().removeNodeFromParent(ConfigurationNodes.nodeFor(peer));
           }
           else if(test instanceof PeerClient)
           {
               PeerClient client = (PeerClient)test;

               getModel().removeNodeFromParent( ClientServices.nodeFor(client) );
           }
           

           else if(test instanceof PeerService)
           {
               PeerService serv = (PeerService)test;

               getModel().removeNodeFromParent(ServiceFormatter.nodeFor(serv) );
           }
           
            // Returns whether the object was in the list; the tree removal above is attempted
            // either way.
            return super.remove( test );
        }

}

/*
 * Keeps the local user's own searches, each a SearchObject under a random positive int ID, and
 * makes the window redraw when one is added or removed. Creating, listing IDs and removing all
 * lock the table, and addObject creates, starts and launches a search in one locked step.
 */
package qnext.client.search;

import java.util.Enumeration;
import java.util.Hashtable;

public class SearchObjectTable
{
    private Hashtable objects = new Hashtable();
    private SearchWindow window = null;

    public SearchObjectTable(SearchWindow window)
    {
        this.window = window;
    }


    public int[] getIds()
    {
        synchronized (objects)
        {
            int[] ids = new int[objects.size()];
            int i = 0;

            for (Enumeration it=objects.keys(); it.hasMoreElements();)
            {
                Integer key = (Integer) it.nextElement();
                ids[i++] = key.intValue();
            }
            return ids;
        }
    }


    public SearchObject getObject(int id)
    {
        return (SearchObject) objects.get(new Integer(id));
    }


    private SearchObject createObject()
    {
        // generate a new search ID
        int id;
        do
        {
            // Math.random() * (MAX_VALUE - 1) truncates to 0..MAX_VALUE-2, so the +1 yields IDs
            // from 1 to MAX_VALUE-1. An ID already in the table is drawn again.
            id = (int) (Math.random() * (Integer.MAX_VALUE - 1)) + 1;
        } while (objects.containsKey(new Integer(id)));

        SearchObject object = new SearchObject(id, window);
        objects.put(new Integer(id), object);

        return object;
    }


    public int getCount()
    {
        return objects.size();
    }


    public void removeObject(int searchID)
    {
        synchronized (objects)
        {
            objects.remove(new Integer(searchID));
            window.refresh();
        }
    }


    public void addObject(int type, String searchString)
    {
        synchronized (objects)
        {
            SearchObject object = createObject();
            object.start(type, searchString);

            window.launchSearch(object);
            window.refresh();
        }
    }
}

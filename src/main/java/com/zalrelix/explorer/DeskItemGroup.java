/*
 * Holds a named, numbered list of DeskItems in a synchronized list, plus a back reference to the
 * collection that contains the group. The collection sets that reference in its add and remove;
 * toArray copies the items under the list lock, so other threads can add or remove while a caller
 * iterates the copy.
 */
package com.zalrelix.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// a group of DeskItems
public class DeskItemGroup {
  private String name;
  private int id;

  private final List<DeskItem> items = Collections.synchronizedList(new ArrayList<DeskItem>());
  private com.zalrelix.explorer.DeskItemCollection collection;

  public DeskItemGroup(String name, int id) {
    this.name = name;
    this.id = id;
  }
  protected void setCollection(DeskItemCollection collection) {
    this.collection = collection;
  }
  public String getName() {
    return name;
  }
  public int indexOf(DeskItem item) {
    // Returns -1 when the item is not in the group.
    return items.indexOf(item);
  }
  public int getID() {
    return id;
  }
  public int size() {
    return items.size();
  }
  public boolean add(DeskItem item) {
    return items.add(item);
  }
  public boolean remove(DeskItem item) {
    return items.remove(item);
  }
  public DeskItem get(int indx) {
    return items.get(indx);
  }
  public DeskItem[] toArray() {
    DeskItem[] result;
    synchronized(items) {
        result = new DeskItem[items.size()];
        items.toArray(result);
    }
    return result;
  }
}

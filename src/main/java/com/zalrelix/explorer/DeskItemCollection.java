/*
 * Keeps a named, ordered list of item groups and the content listener for them, and builds a
 * DeskItemCollectionView over it. add and remove also set or clear each group's back reference to
 * this collection. The list is synchronized; toArray copies it under its lock, so callers such as
 * the view's build can iterate over the copy without holding the lock.
 */
package com.zalrelix.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeskItemCollection {
  private String name;
    private final List<DeskItemGroup> groups = Collections.synchronizedList(new ArrayList<DeskItemGroup>());
    private IDeskItemContentListener listener;

    public DeskItemCollection(String name) {
        this.name = name;
    }

  public DeskItemCollection(String name, IDeskItemContentListener listener) {
    this(name);
    this.listener = listener;
  }

    public IDeskItemContentListener getListener() {
        return listener;
    }

    public String getName() {
        return name;
    }

  public int size() {
    return groups.size();
  }

  public void clear() {
    // Clears every group's back reference while holding the list lock, then empties the list.
    synchronized(groups) {
        for(int i=0; i<groups.size(); i++ )
            groups.get(i).setCollection(null);
    }
    groups.clear();
  }

  public boolean add(DeskItemGroup group) {
    group.setCollection(this);
    return groups.add(group);
  }

  public boolean remove(DeskItemGroup group) {
    group.setCollection(null);
    return groups.remove(group);
  }

  public DeskItemGroup get(int indx) {
    return groups.get(indx);
  }

    public DeskItemGroup[] toArray() {
        DeskItemGroup[] result;
        synchronized(groups) {
            result = new DeskItemGroup[groups.size()];
            groups.toArray(result);
        }
        return result;
    }

    public DeskItemCollectionView getView(com.zalrelix.skin.Skin skin) {
        return new DeskItemCollectionView(skin, this);
    }
}

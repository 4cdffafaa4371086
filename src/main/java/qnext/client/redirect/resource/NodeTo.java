/*
 * A plain tree node for a resource: name, unique id, size, parent link, child list and property
 * maps grouped by key. The child list and the parent link are separate fields: addChildNode
 * appends to the list but leaves the child's parent untouched, so keeping both directions
 * consistent takes a separate setParent call.
 */
package qnext.client.redirect.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeTo {

    private String uniqueResId;
    private String name;
    private List<NodeTo> children;
    private NodeTo parent;
    // Map of all properties set, grouped by key.
	Map<String, Map<String, Object>> mimePropertyMap;

	// Size of the resource.
	Long size;
	
    public NodeTo(String name, String uniqueResId) {
        this.uniqueResId = uniqueResId;
        this.name = name;
        this.children = new ArrayList<NodeTo>();
        this.mimePropertyMap = new HashMap<String, Map<String,Object>>();
        // Size starts at 0 rather than null, so getSize returns non-null unless setSize(null) is
        // called.
        this.size = new Long(0);
    }

	public Map<String, Map<String, Object>> getMimePropertyMap() {
		return mimePropertyMap;
	}
	
	/**
	 * The inner map for a key is created on first use. A repeated property under the same key
	 * overwrites its value: adding (k, p, 1) then (k, p, 2) leaves {k={p=2}}.
	 */
	public void addMimeProperty(String key, String property, Object value){
		Map<String, Object> map = mimePropertyMap.get(key);
		if (map == null){
			map = new HashMap<String, Object>();
			mimePropertyMap.put(key, map);
		}
		
		map.put(property, value);
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void addChildNode(NodeTo child){
        children.add(child);
    }

 public String getUniqueResId() {
        return uniqueResId;
    }

    public void setUniqueResId(String uniqueResId) {
        this.uniqueResId = uniqueResId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<NodeTo> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference itself, so later addChildNode calls append to the list passed in
     * here.
     */
    public void setChildren(List<NodeTo> children) {
        this.children = children;
    }

    public NodeTo getParent() {
        return parent;
    }

    public void setParent(NodeTo parent) {
        this.parent = parent;
    }


    @Override
    public String toString() {
        // Children and parent are left out of the text.
        return "NodeTo{" +
               "uniqueResId='" + uniqueResId + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                '}';
    }
}

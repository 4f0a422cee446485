/*
 * Forms a tree of named, typed inventory nodes with parent links, a per-instance tree key and
 * optional error messages. Adding a child sets its parent, and reading the children sorts them in
 * place: clusters first, then filers, then vFilers, then the rest by name. For consumers that need
 * arrays, createInventorySiteArray copies the child lists into arrays down the tree and fills each
 * top-level child's site host array. Equality and hashing use name, id and type, so all three must
 * be non-null.
 */
package com.soltevo.mcpv.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InventoryItem implements Serializable, Comparable<InventoryItem>{
	private static final long serialVersionUID = -3832334050934315435L;
	/**
	 * Counter shared by all items; each construction takes its current value as the tree key and
	 * advances it.
	 */
	private static int treeId = 0;
	public enum Type { Root, Folder, Cluster, Site, Filer, Datastore, VirtualMachine, Datacenter, ComputeResource, ClusterComputeResource, vFiler }

	protected Type type;
	protected String name;
	protected String id; /* MoRef value */
	protected Site site;

	private ArrayList<InventoryItem> children = new ArrayList<InventoryItem>();
	private InventoryItem parent;
	private InventoryItem[] childrenArray;
	private String typeString;
	/**
	 * Deserialization does not run this initializer, so a restored item keeps its stored key and
	 * does not advance the counter.
	 */
	private String treeKey = String.valueOf(treeId++);
	private String[] errorMessage;

	public InventoryItem() {
	}

	public InventoryItem(Type type, String name, String id, Site site) {
		this();
		this.type = type;
		this.name = name;
		this.id = id;
		this.site = site;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public ArrayList<InventoryItem> getChildren() {
		// Sorts the live list before returning it, so every caller, including toString and toTree,
		// sees it in compareTo order and leaves it sorted.
		Collections.sort(children);
		return children;
	}

	public void add(ArrayList<? extends InventoryItem> items) {
		for (InventoryItem item : items) {
			add(item);
		}
	}

	public void add(InventoryItem child) {
		children.add(child);
		// This parent link is what toString prints for each child.
		child.setParent(this);
	}

	public int getChildCount() {
		return children.size();
	}

	public InventoryItem getParent() {
		return parent;
	}

	public void setParent(InventoryItem parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("name=");
		builder.append(name);
		builder.append(", id=");
		builder.append(id);
		builder.append(", type=");
		builder.append(type);
		builder.append(", treeKey=");
		builder.append(treeKey);
		builder.append(", site=");
		if (site != null) {
			builder.append(site.getId());
		}
		builder.append(", parent=");
		if (parent != null) {
			builder.append(parent.getName());
		}
		builder.append(", children={ ");
		for (InventoryItem item : getChildren()) {
			builder.append(item.getName() + " ");
		}
		builder.append("}");
		builder.append("]");

		return builder.toString();
	}

	public String toTree(String tab) {
		StringBuffer sb = new StringBuffer();
		// Each level adds two spaces of indent; a root called with "" prints its children at two
		// spaces and grandchildren at four.
		sb.append(tab + this + "\n");
		for (InventoryItem item : getChildren()) {
			sb.append(item.toTree(tab + "  "));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so an InventoryItem and an InventoryHost with
		// equal name, id and type are unequal.
		if (!(obj.getClass().equals(this.getClass()))) {
			return false;
		}
		InventoryItem other = (InventoryItem) obj;
		if (!this.getName().equals(other.getName())) {
			return false;
		}
		if (!this.getId().equals(other.getId())) {
			return false;
		}
		if (!this.getType().equals(other.getType())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 101;
		int result = 0;

		// With prime 101 the result is (101*h(name) + h(id))*101 + h(type), under int overflow; a
		// null name, id or type throws.
		result = PRIME * result + this.getName().hashCode();
		result = PRIME * result + this.getId().hashCode();
		result = PRIME * result + this.getType().hashCode();

		return result;
	}

	public static Type getMoType(String moref) {
		// The prefix before the first colon must match a Type constant exactly: "Datastore:ds-12"
		// gives Datastore, "datastore-12" gives null; a null moref throws before the try.
		final String[] parts = moref.split(":");

		Type ret = null;
		try {
			ret = Type.valueOf(parts[0]);
		} catch (Exception e) {
			// unknown type prefix: leave the result null
		}
		return ret;
	}

	/**
	 * @return the treeKey
	 */
	public String getTreeKey() {
		return treeKey;
	}

	/**
	 * @return the childrenArray
	 */
	public InventoryItem[] getChildrenArray() {
		return childrenArray;
	}

	/**
	 * @param childrenArray the childrenArray to set
	 */
	public void setChildrenArray(InventoryItem[] childrenArray) {
		this.childrenArray = childrenArray;
	}

	/**
	 * @return the string form of the type
	 */
	public String getTypeString() {
		return type.toString();
	}

	/**
	 * Stores the string form of the current type; the argument is ignored.
	 */
	public void setTypeString(String typeString) {
		this.typeString = this.type.toString();
	}

	/**
	 * @return the message
	 */
	public String[] getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param message the message to set
	 */
	public void setErrorMessage(String[] message) {
		this.errorMessage = message;
	}

	/**
	 * 
	 * <p>Converts the children lists to arrays, recursively, and fills each child site's host array.</p>
	 *
	 */
	public void createInventorySiteArray() {
		this.setChildrenArray(this.getChildren().toArray(new InventoryItem[this.getChildren().size()]));

		String[] hostArray = null;
		for (int i = 0; i < this.getChildrenArray().length; i++) {
			// Every direct child must have a site, or this throws; that site's hosts are copied
			// into a fresh array for each child.
			hostArray = new String[this.getChildrenArray()[i].getSite().getHosts().size()];
			int count = 0;
			for (String str : this.getChildrenArray()[i].getSite().getHosts()) {
				hostArray[count++] = str;
			}
			this.getChildrenArray()[i].getSite().setSiteHosts(hostArray);
		}

		// Descendants below the direct children get only child arrays, not site host arrays.
		createInventoryArray(this.getChildren());
	}
	
	private void createInventoryArray(List<InventoryItem> items) {
		for (InventoryItem item : items) {
			// Items with no children keep whatever array they had, which may be null.
			if (item.getChildren() != null && item.getChildren().size() > 0) {
				item.setChildrenArray(item.getChildren().toArray(new InventoryItem[item.getChildren().size()]));
				createInventoryArray(item.getChildren());
			}
		}
	}
	
	@Override
    public int compareTo(InventoryItem object) {
        // The clusters, filers and vFilers should be top of list
		if (type == InventoryItem.Type.Cluster 
				&& object.type != InventoryItem.Type.Cluster) {
            return -1;
        }
		if (type != InventoryItem.Type.Cluster 
				&& object.type == InventoryItem.Type.Cluster) {
            return 1;
        }
		if (type == InventoryItem.Type.Filer 
				&& object.type != InventoryItem.Type.Filer) {
            return -1;
        }
		if (type != InventoryItem.Type.Filer 
				&& object.type == InventoryItem.Type.Filer) {
            return 1;
        }
		if (type == InventoryItem.Type.vFiler 
				&& object.type != InventoryItem.Type.vFiler) {
            return -1;
        }
		if (type != InventoryItem.Type.vFiler 
				&& object.type == InventoryItem.Type.vFiler) {
            return 1;
        }
        // Reached when both types are the same or both fall outside the three leading groups;
        // "abc" sorts before "ABD" regardless of case, and a null name throws.
        return name.compareToIgnoreCase(object.name);
    }
}

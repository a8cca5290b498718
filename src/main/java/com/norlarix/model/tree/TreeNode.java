package com.norlarix.model.tree;

import java.util.List;

/**
 * Type to represent a generic tree data structure node
 * 
 */
public interface TreeNode {
	
	/**
	 * Returns the list of children associated with the node
	 * 
	 * @return List of {@link TreeNode}s
	 */
	List<? extends TreeNode> getChildren();
	
	

	/**
	 * Sets whether this node is selected
	 */
	void setSelected(boolean isSelected);



	/**
	 * Returns whether this node should be enabled
	 * 
	 * @return True if enabled
	 * @return False if disabled
	 */
	boolean isEnabled();



	/**
	 * Returns the visibility of this node in a list.
	 * 
	 * @return The visibility of this node in a list
	 */
	boolean isVisible();

	
	/**
	 * Returns the title associated with this node
	 */
	String getTitle();

	/**
	 * Returns the number associated with this node
	 * 
	 * @return Associated count for view
	 */
	int getCount();

	/**
	 * Return whether this node's children have been loaded.
	 * 
	 * @return True if loaded. False, otherwise.
	 */
	boolean isLoaded();

	/**
	 * Return whether this node can be expanded or not
	 * 
	 * @return True if expandable. False if not.
	 */
	boolean isExpandable();

	/**
	 * The URL associated with this tree node
	 * 
	 * @return The URL string of the tree node
	 */
	String getUrl();
}

/*
 * Wraps a Category hierarchy as a tree of TreeNode objects. The category constructor copies a
 * whole subtree recursively and links each child to its parent, while the list constructor builds
 * a root with no category above several top-level categories. Each node keeps its own expanded
 * flag, and the depth and ancestor checks walk upward through the parent links.
 */
package com.norlarix.model.filter;

import com.norlarix.model.Category;
import com.norlarix.model.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class FilterTreeNode
    implements TreeNode
{
  private List<FilterTreeNode> children;
  private boolean expanded = true;
  private Category filter;
  private FilterTreeNode parent;

  public FilterTreeNode(Category category)
  {
    List<Category> childCategories = category.getChildren();
    this.children = new ArrayList(childCategories.size());

    for (Category child : childCategories)
    {
      // Each child subtree is fully built before its parent link is set here.
      FilterTreeNode node = new FilterTreeNode(child);
      node.parent = this;
      this.children.add(node);
    }

    this.filter = category;
  }

  public FilterTreeNode(List<Category> categories)
  {
    // This root keeps filter null, so getTitle gives an empty string and getUrl gives "-1".
    this.children = new ArrayList(categories.size());

    for (Category category : categories)
    {
      FilterTreeNode node = new FilterTreeNode(category);
      node.parent = this;
      this.children.add(node);
    }
  }

  @Override
  public List<? extends TreeNode> getChildren()
  {
    return this.children;
  }

  public int getChildCount()
  {
    return this.children == null ? 0 : this.children.size();
  }

  // Depth of this node below the root.
  @Override
  public int getCount()
  {
    // Example: a top-level category under a list-built root gives 1, and its child gives 2.
    return this.parent == null ? 0 : 1 + this.parent.getCount();
  }

  @Override
  public String getTitle()
  {
    return this.filter == null ? "" : this.filter.getCategoryLabel();
  }

  @Override
  public String getUrl()
  {
    return this.filter == null ? "-1" : this.filter.getEntityId();
  }

  @Override
  public boolean isEnabled()
  {
    return this.parent == null;
  }

  @Override
  public boolean isExpandable()
  {
    return 0 == getChildCount();
  }

  // True when some ancestor is collapsed.
  @Override
  public boolean isLoaded()
  {
    return (this.parent != null) && ((!this.parent.isVisible()) || (this.parent.isLoaded()));
  }

  @Override
  public boolean isVisible()
  {
    return this.expanded;
  }

  @Override
  public void setSelected(boolean selected)
  {
    // Selection and expansion share one flag, so this changes isVisible here and isLoaded in every
    // descendant.
    this.expanded = selected;
  }
}

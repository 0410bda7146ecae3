/*
 * Builds the contact picker as a tree of nodes. Each node holds an opaque value, a selection flag
 * and a view holder that draws it. addChild links parent and child both ways, so code can walk up
 * through getParent and down through getChildren. A holder must be bound with setViewHolder before
 * its getView is called, because getView reads the value through the node that this binding
 * stores.
 */
package cn.com.belterix.clover.model;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the contact picker tree. Its value is a ContactGroup or a User; a view holder turns
 * the value into the node's row.
 */
public class TreeNode {

    private final Object value;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private boolean selected;
    private BaseNodeViewHolder<?> viewHolder;

    public TreeNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode addChild(TreeNode child) {
        // The back link is set before the child is added, so the child can reach this node at
        // once. The method returns this parent, not the child, so several addChild calls can be
        // chained on one node.
        child.parent = this;
        children.add(child);
        return this;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /**
     * Any node with no children counts as a leaf, so an empty group also reads as a leaf.
     */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public BaseNodeViewHolder<?> getViewHolder() {
        return viewHolder;
    }

    /**
     * Binds the holder that makes this node's row.
     */
    public TreeNode setViewHolder(BaseNodeViewHolder<?> viewHolder) {
        this.viewHolder = viewHolder;
        // The back link lets the holder find this node and its value later. Passing null only
        // clears this node's holder.
        if (viewHolder != null)
            viewHolder.mNode = this;
        return this;
    }

    /**
     * Makes the row of one node from its value (E is the value's type).
     */
    public static abstract class BaseNodeViewHolder<E> {

        protected Context context;
        protected TreeNode mNode;
        private View mView;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        /**
         * The node's row, made on the first call.
         */
        @SuppressWarnings("unchecked")
        public View getView() {
            // createNodeView runs only on the first call, and every later call returns the same
            // View. mNode must already be set by setViewHolder, or this call throws a
            // NullPointerException.
            if (mView == null)
                mView = createNodeView(mNode, (E) mNode.getValue());
            return mView;
        }

        /**
         * Shows the node as expanded (active) or collapsed; false when the holder refuses.
         */
        public boolean toggle(boolean active) {
            // By default every toggle is refused; holders that can expand override this method.
            return false;
        }

        /**
         * Shows or hides the selection box.
         */
        public void toggleSelectionMode(boolean editModeEnabled) {
        }

        /**
         * Refreshes the row's title after the selection below it changed.
         */
        public void UpdateTitle(boolean isChecked) {
        }
    }
}

// Stand-in for the econnect framework's condition tree: a root joint node and the nodes added under it.
package com.jalratro.econnect.condutil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConditionTree implements Serializable {
    private ConditionJointNode root;

    public ConditionJointNode getRoot() {
        return root;
    }

    public void setRoot(ConditionJointNode root) {
        this.root = root;
    }

    public void addChildLast(ConditionJointNode parent, ConditionNode child) {
        parent.children.add(child);
    }

    /** The nodes directly under the root. */
    public List<ConditionNode> getNodes() {
        return root == null ? new ArrayList<>() : new ArrayList<>(root.children);
    }
}

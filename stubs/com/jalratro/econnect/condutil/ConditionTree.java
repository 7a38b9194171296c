// Stand-in for the econnect condition tree: the query conditions a client sends with a list call.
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

    /** The root's children (empty without a root). */
    public List<ConditionNode> getNodes() {
        return root == null ? new ArrayList<>() : root.children;
    }
}

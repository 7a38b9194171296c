// Stand-in for the econnect framework's condition joint node: an operator (AND, OR) over child nodes.
package com.jalratro.econnect.condutil;

import java.util.ArrayList;
import java.util.List;

public class ConditionJointNode extends ConditionNode {
    public final String operator;
    final List<ConditionNode> children = new ArrayList<>();

    public ConditionJointNode(String operator) {
        this.operator = operator;
    }

    public List<ConditionNode> getChildren() {
        return children;
    }
}

// Stand-in for the econnect condition tree: a node joining its children with AND or OR.
package com.jalratro.econnect.condutil;

import java.util.ArrayList;
import java.util.List;

public class ConditionJointNode extends ConditionNode {
    public String operator;
    final List<ConditionNode> children = new ArrayList<>();

    public ConditionJointNode(String operator) {
        this.operator = operator;
    }
}

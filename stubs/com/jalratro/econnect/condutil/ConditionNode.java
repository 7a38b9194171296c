// Stand-in for the econnect condition tree: a node of a query condition.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

public abstract class ConditionNode implements Serializable {
}

// Stand-in for the econnect framework's condition tree node: a joint node or a leaf.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

public abstract class ConditionNode implements Serializable {
}

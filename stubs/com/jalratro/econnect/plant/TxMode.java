// Stand-in for the econnect framework's transaction mode: 0 caller's or new, 1 join or begin, 2 always a new one.
package com.jalratro.econnect.plant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TxMode {
    int value();
}

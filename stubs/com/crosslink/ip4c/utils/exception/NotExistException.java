// Stand-in for the ip4c platform's exception for an unknown code.
package com.crosslink.ip4c.utils.exception;

public class NotExistException extends Exception {
    public NotExistException(String what, String value) {
        super(String.format("%s[%s]不存在", what, value));
    }
}

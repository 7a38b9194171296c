// Stand-in for the ip4c platform's exception for a record that is not there.
package com.crosslink.ip4c.utils.exception;

public class RecordNotFindException extends Exception {
    public RecordNotFindException(String table, String key) {
        super(String.format("表[%s]中记录[%s]不存在", table, key));
    }
}

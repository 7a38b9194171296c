// Stand-in for the econnect framework's transient record set (a record set that is not stored).
package com.jalratro.econnect.dataformat;

public class TransientRecordSet extends RecordSet {
    public TransientRecordSet() {
    }

    public TransientRecordSet(RecordFormat format) {
        super(format);
    }
}

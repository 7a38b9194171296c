// Stand-in for the econnect client's background job: the callbacks a job is made of (VisibleWireWorker runs them).
package com.jalratro.econnect.client;

public class WireWorker {

    /** The work, run off the event thread. */
    public interface Worker {
        Object work() throws Throwable;
    }

    /** Receives the work's result on the event thread. */
    public interface Hook {
        void hook(Object value);
    }

    /** Told on the event thread when the job is interrupted. */
    public interface Interrupter {
        void interrupt();
    }

    /** Receives the work's failure on the event thread instead of the error message. */
    public interface Corrector {
        void correct(Throwable t);
    }

    /** Runs on the event thread after an interrupted job. */
    public interface Resumer {
        void resume();
    }

    /** Runs on the event thread when a job ends, however it ends. */
    public interface Cleaner {
        void clean();
    }
}

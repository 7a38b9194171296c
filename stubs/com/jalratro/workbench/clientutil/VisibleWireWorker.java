// Stand-in for the workbench's background job: work off the event thread, its hook on it; errors shown unless corrected.
package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class VisibleWireWorker extends WireWorker {
    private Worker worker;
    private Hook hook;
    private Interrupter interrupter;
    private Corrector corrector;
    private Resumer resumer;
    private Cleaner cleaner;
    private String title;
    private JPanel progressPanel;
    private Component[] busyComponents = {};
    private final JProgressBar progress = new JProgressBar();
    /** The job whose result may land: a later start or an interrupt drops the earlier one. */
    private volatile int job;
    private volatile Thread thread;

    /** Names the jobs' window; the panel shows progress and the components are disabled while busy (nulls allowed). */
    public void attachDesktop(String title, int mode, JPanel progressPanel, Component[] busyComponents) {
        this.title = title;
        this.progressPanel = progressPanel;
        this.busyComponents = busyComponents;
        progress.setIndeterminate(true);
    }

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    public void setInterrupter(Interrupter interrupter) {
        this.interrupter = interrupter;
    }

    public void setCorrector(Corrector corrector) {
        this.corrector = corrector;
    }

    public void setResumer(Resumer resumer) {
        this.resumer = resumer;
    }

    public void setCleaner(Cleaner cleaner) {
        this.cleaner = cleaner;
    }

    public boolean isIdle() {
        return thread == null;
    }

    /** Runs the worker on a thread of its own; the callbacks set when it ends run on the event thread. */
    public void start() {
        int started = ++job;
        Worker work = worker;
        busy(true);
        thread = new Thread(() -> {
            Object value = null;
            Throwable error = null;
            try {
                value = work.work();
            } catch (Throwable t) {
                error = t;
            }
            Object result = value;
            Throwable failure = error;
            SwingUtilities.invokeLater(() -> end(started, result, failure));
        }, "VisibleWireWorker");
        thread.setDaemon(true);
        thread.start();
    }

    /** Drops the running job: its result will not land; the interrupter, resumer and cleaner run. */
    public void interrupt() {
        if (thread != null) {
            job++;
            thread.interrupt();
            thread = null;
            busy(false);
            if (interrupter != null) {
                interrupter.interrupt();
            }
            if (resumer != null) {
                resumer.resume();
            }
            if (cleaner != null) {
                cleaner.clean();
            }
        }
    }

    private void end(int ended, Object value, Throwable error) {
        if (ended != job) {
            return;
        }
        thread = null;
        busy(false);
        try {
            if (error == null) {
                if (hook != null) {
                    hook.hook(value);
                }
            } else if (corrector != null) {
                corrector.correct(error);
            } else {
                Component owner = busyComponents.length > 0 ? busyComponents[0] : null;
                JOptionPane.showMessageDialog(owner, ExceptionFormat.format(error), title, JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            if (cleaner != null) {
                cleaner.clean();
            }
        }
    }

    private void busy(boolean busy) {
        for (Component component : busyComponents) {
            if (component != null) {
                component.setEnabled(!busy);
            }
        }
        if (progressPanel != null) {
            if (busy) {
                progressPanel.add(progress, BorderLayout.CENTER);
            } else {
                progressPanel.remove(progress);
            }
            progressPanel.revalidate();
            progressPanel.repaint();
        }
    }
}

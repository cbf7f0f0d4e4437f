/*
 * A small stand-in for the hosting server's channel framework: the per-connection state that
 * grants the right to read, write or close. One read and one write may be in progress at a time;
 * once a close was asked for, no new read or write is granted. Closing waits only for a write in
 * progress, never for a pending read.
 */
package com.ibm.wsspi.channel.framework;

public class VirtualConnection {

    private boolean reading;
    private boolean writing;
    private boolean closing;

    public synchronized boolean requestPermissionToRead() {
        if (closing || reading) {
            return false;
        }
        reading = true;
        return true;
    }

    public synchronized void setReadStateToDone() {
        reading = false;
    }

    public synchronized boolean requestPermissionToWrite() {
        if (closing || writing) {
            return false;
        }
        writing = true;
        return true;
    }

    public synchronized void setWriteStateToDone() {
        writing = false;
        notifyAll();
    }

    /**
     * Marks the connection as closing and waits up to waitMillis for a write in progress to end.
     * @return true if no write is in progress any more
     */
    public synchronized boolean requestPermissionToClose(long waitMillis) {
        closing = true;
        long end = System.currentTimeMillis() + waitMillis;
        long left = waitMillis;
        while (writing && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return !writing;
    }
}

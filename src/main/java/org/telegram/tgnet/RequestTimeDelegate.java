package org.telegram.tgnet;

/** Receives a measured time, such as a proxy ping in milliseconds (-1 when it failed). */
public interface RequestTimeDelegate {
    void run(long time);
}

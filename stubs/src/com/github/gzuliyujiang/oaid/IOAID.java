package com.github.gzuliyujiang.oaid;

/**
 * Stand-in for the OAID library's source interface (the library is not served by a reachable
 * registry): only the members the app calls.
 */
public interface IOAID {
    boolean supported();

    void doGet(IGetter getter);
}

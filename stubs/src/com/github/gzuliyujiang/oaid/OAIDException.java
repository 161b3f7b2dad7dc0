package com.github.gzuliyujiang.oaid;

/** Stand-in for the OAID library's failure type: only the constructor the app calls. */
public class OAIDException extends Exception {
    public OAIDException(String message) {
        super(message);
    }
}

package com.brilavan.tj.dnstatistics.session;

/**
 * Holds the time (device clock, ms) at which the statistics were initialised; 0 until then.
 */
public class InitTimeHolder {
    private static InitTimeHolder instance;
    public long initTime = 0;

    /**
     * Built on first call; every later call returns that same instance.
     */
    public static InitTimeHolder getInstance() {
        if (instance == null) {
            instance = new InitTimeHolder();
        }
        return instance;
    }
}

package com.tortenex.app;

/**
 *
 * This is the log configuration for the application
 *
 */
public class LogConfig {
    /**
     * Compile-time constant that is inlined into the classes reading it; recompile them after
     * changing it.
     */
    static final boolean ENABLED = false;
}

package com.pelviza.config.util;

import java.util.logging.Logger;

/**
 * The system's debug log, written through java.util.logging at level FINE.
 */
public class SystemLog {

    private static final Logger logger = Logger.getLogger("com.pelviza");

    public static void debug(String message) {
        logger.fine(message);
    }
}

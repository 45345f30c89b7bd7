// Sign-in stand-in: replaces the Facebook SDK's Settings; it keeps the logging behaviours asked for.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public class Settings {
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}

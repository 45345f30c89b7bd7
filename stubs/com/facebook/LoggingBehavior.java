// Sign-in stand-in: replaces the Facebook SDK's LoggingBehavior.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}

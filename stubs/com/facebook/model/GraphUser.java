// Sign-in stand-in: replaces the Facebook SDK's GraphUser, a signed-in account.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getUsername();

    Object getProperty(String property);
}

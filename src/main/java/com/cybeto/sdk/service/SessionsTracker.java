package com.cybeto.sdk.service;

public class SessionsTracker {
    /** The tag of the SDK's notifications. */
    public static final String DUMMY_APP = "dummy_app";
}

/*
 * Base type whose onCreate does nothing; subclasses override it to run code at application start.
 */
package com.lorsabex.hcmobile.appplugin;

/**
 * A part of the app that HcmobileApp starts when the application is created.
 */
public class ApplicationObserver {
    public void onCreate() {
    }
}

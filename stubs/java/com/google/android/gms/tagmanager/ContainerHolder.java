/*
 * Stand-in for Google Tag Manager in Play services (not served): just the members the app calls.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;

/** Holds a loaded container; its status tells whether the load succeeded. */
public interface ContainerHolder extends Result {
    Container getContainer();
}

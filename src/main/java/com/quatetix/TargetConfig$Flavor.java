package com.quatetix;

/**
 * Product variants the build can be configured for; BuildSettings selects one.
 */
public enum TargetConfig$Flavor {FREE, AD_FREE, PRO}

package com.quatetix;

/**
 * Build targets: the product variant and the app store; BuildSettings selects one of each.
 */
public final class TargetConfig {

/**
 * Product variants the build can be configured for; BuildSettings selects one.
 */
public enum Flavor {FREE, AD_FREE, PRO}

/**
 * App stores the build can target; BuildSettings picks one.
 */
public enum Store {GPLAY, AMAZON, SAMSUNG}
}

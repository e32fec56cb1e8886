package com.quatetix;

/**
 * App stores the build can target; BuildSettings picks one.
 */
public enum TargetConfig$Store {GPLAY, AMAZON, SAMSUNG}

/*
 * Fixes the flavor as AD_FREE and the store as GPLAY at compile time.
 */
package com.quatetix.config;

import com.quatetix.TargetConfig;

public final class BuildSettings {
	public final static TargetConfig.Flavor flavor = TargetConfig.Flavor.AD_FREE;
	public final static TargetConfig.Store store = TargetConfig.Store.GPLAY;
}

/*
 * Cache kinds for loading splash images; SPLASH is the only one.
 */
package com.pelmetro.custom.splash;

public enum SplashCacheType {
	SPLASH
}

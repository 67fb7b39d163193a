package com.alrinor.colormeter;

/*
 * Synchronize preferences to dialog inputs to component 
 * inputs for the various objects, to allow for movement 
 * between screen and non-screen window.
 */

public interface PrefSync {
	/**
	 * Implementers keep dialog, preference and component in step through these three directions.
	 */
	void syncConfig();						// Dialog to preference
	void restoreConfig();					// preference to Dialog
	void activateConfig();					// preference to component
}

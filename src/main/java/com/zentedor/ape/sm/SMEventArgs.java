package com.zentedor.ape.sm;

/**
 * Event data passed to transitions; here it holds only a persistant flag.
 */
public class SMEventArgs {
	
	boolean persistant = false;
	
	public void setPersistant(boolean persistant) {
		this.persistant = persistant;
	}
	
	public boolean getPersistant() {
		return persistant;
	}
	
}

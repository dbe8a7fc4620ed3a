package com.zentedor.ape.sm;

/**
 * Decides whether an event name and its arguments trigger a transition.
 */
public interface SMEvent 
{
	public boolean evaluate(String eventName, SMEventArgs args);
}

/*
 * Answers whether an incoming event fires: its name must match this event's name, ignoring case,
 * and the SMCondition built from the condition text must accept the event arguments through eval;
 * anything else gives false.
 */
package com.zentedor.ape.sm;

/**
 * The SMSimpleEvent class is the implementation of the simple {@link SMEvent}.
 * 
 */
public class SMSimpleEvent implements SMEvent {

	// Name of the event 
	String eventName;
	// The condition which enables/disables the event
	SMCondition condition;

	/**
	 * Constructs the simple event
	 * 
	 * @param eventName Name of the event
	 * @param condition Condition of enabling/disabling the event
	 */
	public SMSimpleEvent(String eventName, String condition) {
		this.eventName = eventName;
		// The condition text is handed to SMCondition once here, not on every evaluate call.
		this.condition = new SMCondition(condition);
	}

	@Override
	public boolean evaluate(String eventName, SMEventArgs eventArgs) {
		// Comparison ignores case, so "Tap" matches "tap"; a null incoming name gives false.
		if (this.eventName.equalsIgnoreCase(eventName) == true) {
			try {
				return this.condition.eval(eventArgs);
			}
			catch (Exception e) {
				// a condition that can't be evaluated doesn't fire the event
			}

		}
		return false;
	}
	
}

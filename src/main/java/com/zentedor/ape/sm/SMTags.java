/*
 * Holds, as string constants for the package, the element and attribute names of the state machine
 * XML. STATE_ID and EXECUTE_ID share the value "id" and are told apart only by the element that
 * carries them.
 */
package com.zentedor.ape.sm;

/**
 * DTD tags of the state machine Xml file
 *
 */
class SMTags {

	// root
	public static final String SM = "sm";
	
	public static final String SM_INITIAL = "initial";

	// version attributes
	public static final String SM_VERSION = "version";			// Version number of the schema
	/**
	 * Version values are compared as strings, and SM_VERSION_2 holds "1.1", not "2".
	 */
	public static final String SM_VERSION_1 = "1.0";			// Schema Version 1.0
	public static final String SM_VERSION_2 = "1.1";			// Schema Version 1.1
	
	
	// states node
	public static final String STATES = "states";

	// state node
	public static final String STATE = "state";
	
	// required attributes start
	public static final String STATE_ID = "id";
	// required attributes end
	
	
	// on entry node
	public static final String ONENTRY = "onentry";
	
	
	// on exit node
	public static final String ONEXIT = "onexit";
	
	
	// execute node
	public static final String EXECUTE = "execute";
	
	// required attributes start
	public static final String EXECUTE_ID = "id";
	// required attributes end

	// transition node
	public static final String TRANSITION = "transition";

	// required attributes start
	public static final String TRANSITION_EVENT = "event";
	/**
	 * The condition attribute is spelled cond, so documents must use that short form.
	 */
	public static final String TRANSITION_CONDITION = "cond";
	public static final String TRANSITION_TARGET = "target";
	// required attributes end
}

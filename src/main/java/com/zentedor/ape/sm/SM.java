/*
 * Runs a state machine whose states are kept by id. start enters the initial state, and onEvent
 * fires the first transition of the current state whose event accepts the input, running the exit
 * hook, then the transition hook, then the entry hook. A state with no transitions is final and
 * leaves no current state, which isFinished reports.
 */
package com.zentedor.ape.sm;

import java.util.HashMap;

public class SM {
	
	String 							initialStateId;
	String 							currentStateId;
	boolean							started;
	
	HashMap< String, SMState > 		states		= null;

	public SM(String initialStateId) {
		this.started = false;
		this.initialStateId = initialStateId;
		this.currentStateId = null;
		this.states = new HashMap< String, SMState >();
	}
	
	public void setInitialState(String initialStateId) {
		this.initialStateId = initialStateId;
	}
	
	public SMState addState(String stateID, SMState sm) {
		states.put(stateID, sm);
		return sm;
	}
	
	public SMState getCurrentState() {
		return states.get(currentStateId);
	}
	
	public String getCurrentStateID() {
		return currentStateId;
	}
	
	public void start(int machineID) {
		// Does nothing if the machine is already started or if the initial id has no state, so
		// start can be retried after addState.
		if (!started && states.get(initialStateId) != null) {
			started = true;
			enterState(machineID, initialStateId);
		}
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isFinished() {
		return started && currentStateId == null; 
	}
	
	public boolean onEvent(int machineId, String evt, SMEventArgs eventArgs) {
		if (started) {
			SMState state = getCurrentState();
			if (state != null) {
				// Transitions are tested in list order, and only the first match fires.
				for (SMTransition t : state.transitions) {
					if (t.event != null && t.event.evaluate(evt, eventArgs)) {
						fireTransition(machineId, t);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void fireTransition(int machineId, SMTransition transition) {
		if (started) {
			SMState state = getCurrentState();
			if (state != null && transition != null) {
				state.onExit(machineId);
				transition.onTransition(machineId);
				enterState(machineId, transition.getTargetID());
			}
		}
	}	
	
	private void enterState(int machineId, String stateId) {
		SMState state = states.get(stateId);
		if (state != null) {
			this.currentStateId = stateId;
			state.onEntry(machineId);
			if (state.transitions.size() == 0) {
				state.onExit(machineId);
				this.currentStateId = null;
			}
		} else {
			// An unknown target id ends the machine just as a final state does.
			this.currentStateId = null;
		}
	}
}

/*
 * Keeps a registry of SM instances keyed by integer id, routes start requests and named events to
 * them, and reports results to registered Listener objects. Every operation on one machine goes
 * through executeCommand. It records the current state id, runs an SMCommand, then either drops a
 * finished machine (sending onRemoved) or sends onCurrentStateChanged when the state id moved.
 * Events go either to one id or to every stored id. The manager is reached through a lazily
 * created single instance, so the machine map and the listener list are shared by all callers.
 */
package com.zentedor.ape.sm;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SMManager is the state machine's **container**.
 * 
 * It adds/removes {@linkplain sm SM}s and dispatch
 * events notifying executions to the listeners.
 *
 */
public class SMManager {

	/**
	 * Listener for events on a SM
	 * 
	 */
	public static interface Listener {
		/**
		 *  An execution has been done on a state machine 
		 *  
		 * @param smId Id of the sm which did the execution
		 * @param state The key of the state that the execution occures
		 * @param executionBody Body of the execution
		 */
		void onExecute(int smId, String state, String executionBody);

		/**
		 * A state machine is being removed
		 * 
		 * @param smId Id of the sm which is being removed 
		 */
		void onRemoved(int smId);
		
		/**
		 * Current state of a state machine has been changed
		 * 
		 * @param smId Id of the sm which did the execution
		 * @param prevState Key of the old state
		 * @param newState Key of the new state
		 */
		void onCurrentStateChanged(int smId, String prevState, String newState);
	}

	/**
	 * Command to be executed on a state machine SM
	 * 
	 * 
	 */
	interface SMCommand{		
		/**
		 * To be executed on a state machine
		 * 
		 * @param smId Id of the sm that will be manipulated
		 * @param sm The SM that will be manipulated
		 */
		void execute(int smId, SM sm);
	}
	
	/**
	 * Ids are boxed to Integer keys, and an id maps to at most one machine because addStateMachine
	 * removes any earlier one first.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, SM> stateMachines = new HashMap<Integer, SM>();
	/**
	 * Registration order is notification order; addListener keeps entries unique, so each listener
	 * is called once per notification.
	 */
	List<Listener> listeners = new ArrayList<Listener>();
	
	// Singleton
	private static SMManager instance = null;
	
	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private SMManager(){}
	
	public static SMManager getInstance(){
		// Creates the instance on the first call and returns that same object on every later call.
		if(instance == null){
			instance = new SMManager();
		}
		
		return instance;
	}

	/**
	 * Adds a listener
	 * 
	 * @param listener
	 */
	public void addListener(Listener listener){
		// contains uses equals, so adding an equal listener twice has no effect.
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener
	 * 
	 * @param listener
	 * 
	 * @return True if the listener is removed from the listener list; false otherwise
	 */
	public boolean removeListener(Listener listener){
		// Returns false when the listener was never added.
		return listeners.remove(listener);
	}
	
	/**
	 * Adds a state machine with the given Id
	 * 
	 * @param smId Id of the state machine to be added
	 * @param sm SM to be added
	 * @param start True if the state machine will be fired immediately, false otherwise
	 */
	public void addStateMachine(int smId, SM sm, boolean start){
		// remove the sm
		removeStateMachine(smId);
		
		// A null sm leaves only the removal above, which sends onRemoved if an old machine
		// existed; a replacement therefore notifies removal of the old machine before the new one
		// is stored.
		if(sm != null){
			stateMachines.put(smId, sm);
		
			// fire the sm
			if(start){
				// Starting goes through executeCommand, so a machine that is finished right after
				// start is removed at once and onRemoved is sent.
				onStart(smId);
			}
		}
	}
	
	/**
	 * Removes a state machine with the given ID
	 * 
	 * @param smId Id of the state machine that will be removed
	 */
	public void removeStateMachine(int smId){
		// Listeners hear onRemoved only when a machine was really stored under smId, and removing
		// an unknown id is silent. The entry is already gone when listeners run, so
		// containsStateMachine returns false inside onRemoved.
		if(stateMachines.remove(smId) != null){
			// dispatch to listeners
			notifyRemoved(smId);
		}		
	}

	/**
	 * Does the state machine exists in the sm list?
	 * 
	 * @param smId Id of the state machine exists or not
	 * 
	 * @return True if the state machine exists; false otherwise
	 */
	public boolean containsStateMachine(int smId){
		return stateMachines.containsKey(smId);
	}
	
	/**
	 * Gets the corresponding state machine from its id
	 * 
	 * @param smId Id of the state machine exists or not
	 * 
	 * @return The state machine
	 */
	public SM getStateMachine(int smId){
		// Returns null when no machine has that id.
		return stateMachines.get(smId);
	}
	
	/**
	 * Executed when SM starts running
	 *  
	 * @param smId Id of the sm that will be executed
	 */
	public void onStart(final int smId){
		// Does nothing for an unknown id, because executeCommand skips ids with no machine.
		executeCommand(smId, new SMCommand() {			
			@Override
			public void execute(int smId, SM sm) {
				sm.start(smId);
			}
		});	
		
	}
	
	/**
	 *	The event given to all state machines
	 *	 
	 * @param eventName Name of the event which is fired
	 * @param eventArgs Arguments of the event
	 */
	public void onEvent(final String eventName, final SMEventArgs eventArgs){
		// iterate over a copy: finished state machines are removed while dispatching
		for(final int smId: new ArrayList<Integer>(stateMachines.keySet())){
			// Each machine's boolean result is dropped; the broadcast returns nothing.
			onEvent(eventName, eventArgs, smId);
		}
	}

	/**
	 *	The event given to a state machine
	 *	 
	 * @param eventName Name of the event which is fired
	 * @param eventArgs Arguments of the event
	 * @param smId Id of the sm which receives the event
	 * 
	 * @return Result of the state machine's event handling; false if there is no such state machine
	 */
	public boolean onEvent(final String eventName, final SMEventArgs eventArgs, final int smId){
		// A one-element array lets the anonymous command, which can capture only effectively final
		// locals, hand its result back; it stays false when smId is unknown.
		final boolean result[] = new boolean[]{false};
	
		this.executeCommand(smId, new SMCommand() {			
			@Override
			public void execute(int smId, SM sm) {
				result[0] = sm.onEvent(smId, eventName, eventArgs);
			}
		});
		return result[0];
	}
				

	/**
	 * Notifies the listners for an execution on the given sm
	 * 
	 * @param smID Id of the sm that did the execution
	 * @param stateKey Key of the state that the execution corresponds
	 * @param body Body of the execution
	 */
	void fireExecute(int smID, String stateKey, String body){		
		// Only forwards to notifyExecute; being package-private, it can be called only from this
		// package.
		notifyExecute(smID, stateKey, body);
	}
	
	
	/**
	 * Executes the command on the state machine with the given id, then removes
	 * the state machine if it is finished or notifies a change of its current state
	 * 
	 * @param smId Id of the sm that will be manipulated
	 * @param command The command to execute
	 */
	private void executeCommand(int smId, SMCommand command){
		// Unknown ids are ignored, so a command never runs without a machine.
		SM sm = stateMachines.get(smId);
		
		if(sm != null){
			// initialize previous state 
			final String prevState = sm.currentStateId;
			
			// execute the command
			command.execute(smId, sm);

			// is sm finished?
			if(sm.isFinished()){
				// remove it
				removeStateMachine(smId);	
				
			}else{
				// current state has been changed?
				if(sm.currentStateId != null && prevState != null && !sm.currentStateId.equals(prevState)){
					// Example: moving from state A to B sends (smId, A, B). Staying in A, or a
					// null id before or after the command, sends nothing. A finished machine gets
					// onRemoved instead, never a state change.
					notifyCurrentStateChanged(smId, prevState, sm.currentStateId);
				}
			}
		}
	}

	//====================================================================
	// Notify Listeners
	//====================================================================
	private void notifyExecute(int smId, String state, String executionBody){
		// Listeners are iterated directly, so a callback must not add or remove listeners, or the
		// for-each loop throws ConcurrentModificationException.
		for(Listener listener: listeners){
			listener.onExecute(smId, state, executionBody);
		}		
	}

	private void notifyRemoved(int instanceId){
		for(Listener listener: listeners){
			listener.onRemoved(instanceId);
		}
	}

	private void notifyCurrentStateChanged(int instanceId, String prevState, String newState){
		for(Listener listener: listeners){
			listener.onCurrentStateChanged(instanceId, prevState, newState);
		}
	}
}

/*
 * Holds one state's three ordered lists: executors to run on entry, executors to run on exit, and
 * outgoing transitions. The add methods only append, in call order, and onEntry and onExit run
 * their executors in that same order, passing the machine id through. Transitions are only stored
 * here; nothing in this class reads them.
 */
package com.zentedor.ape.sm;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMState class keeps execution structure which are 
 * *onEntry* and *onExit*, an array of {@link SMTransition}s 
 * which corresponds the state.
 * 
 */
public class SMState {
	
	// Executions which should be executed on entry to the state.
	List<SMExecutor> onEntryExecutors;
	// Executions which should be executed on exit from the state.
	List<SMExecutor> onExitExecutors;

	// Transitions which can be happened from the state.
	List<SMTransition> transitions;
	
	/**
	 * Constructs the state
	 */
	public SMState(){
		// All lists start empty, so a state built without executors runs nothing on entry or exit.
		this.onEntryExecutors = new ArrayList<SMExecutor>();
		this.onExitExecutors = new ArrayList<SMExecutor>();
		this.transitions = new ArrayList<SMTransition>();		
	}
	
	public void addOnEntryExecutor(SMExecutor onEntry){
		this.onEntryExecutors.add(onEntry);
	}

	/**
	 * Appends the given executors after the existing ones and keeps their order.
	 */
	public void addOnEntryExecutor(List<SMExecutor> onEntry){
		this.onEntryExecutors.addAll(onEntry);
	}

	
	public void addOnExitExecutor(SMExecutor onExit){
		this.onExitExecutors.add(onExit);
	}
	
	public void addOnExitExecutor(List<SMExecutor> onExits){
		this.onExitExecutors.addAll(onExits);
	}

	public void addTransition(SMTransition transition){
		this.transitions.add(transition);
	}
		
	/**
	 * State is entered: runs the on-entry executors
	 * 
	 * @param smId Id of the state machine
	 */
	public void onEntry(int smId){		
		// Runs in insertion order; an exception thrown by one executor stops the ones after it.
		for(SMExecutor onEntryExecutor: this.onEntryExecutors){
			onEntryExecutor.execute(smId);
		}
	}

	/**
	 * State is exited: runs the on-exit executors
	 * 
	 * @param smId Id of the state machine
	 */	
	public void onExit(int smId){
		for(SMExecutor onExitExecutor: this.onExitExecutors){
			onExitExecutor.execute(smId);
		}		
	}	

}

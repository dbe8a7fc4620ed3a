/*
 * Links an SMEvent to the id of the state it leads to and holds executors to run when the
 * transition is taken. Executors are appended in call order, and onTransition runs them in that
 * order with the machine id.
 */
package com.zentedor.ape.sm;

import java.util.ArrayList;
import java.util.List;

/**
 * The SMTransition class keeps information related 
 * with one transaction from one state to another. 
 * 
 * It consists of *event*, *cond*, *target* attributes.
 * 
 */
public class SMTransition {

	SMEvent event;
	/**
	 * Only the target state's id is kept, not the state object, so reaching the state needs a
	 * lookup by this id.
	 */
	String targetID;

	/**
	 * Starts empty, so a transition with no executors does nothing in onTransition.
	 */
	List<SMExecutor> executors;
	
	/**
	 * Constructs the transition
	 * 
	 * @param event Event to transit
	 * @param nextStateID Key of the next state
	 */
	public SMTransition(SMEvent event, String nextStateID){
		this.executors = new ArrayList<SMExecutor>();
		
		this.event = event;
		this.targetID = nextStateID;
	}
	
	public SMEvent getEvent() {
		return event;
	}
	
	public String getTargetID() {
		return targetID;
	}
	
	public void addExecutor(SMExecutor executor){
		this.executors.add(executor);
	}
	
	public void addExecutor(List<SMExecutor> executors){
		this.executors.addAll(executors);
	}
	
	/**
	 * Transition has been done: runs the transition's executors
	 * 
	 * @param smId Id of the state machine
	 */	
	public void onTransition(final int smId){		
		for(SMExecutor executor: executors){
			executor.execute(smId);
		}
	}
}

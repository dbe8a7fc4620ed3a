/*
 * Holds an executor id and its content, and forwards both with the machine id to the SMManager
 * singleton.
 */
package com.zentedor.ape.sm;

public class SMExecutor {
	
	String id;
	String content;

	public SMExecutor(String id, String content) {
		this.id = id;
		this.content = content;
	}
	
	void execute(int machineId) {
		SMManager.getInstance().fireExecute(machineId, id, content);
	}
}

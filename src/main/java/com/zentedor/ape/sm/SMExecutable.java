package com.zentedor.ape.sm;

/**
 * Action that receives a machine id and the content text of an executor.
 */
public interface SMExecutable 
{
	public void execute(int machineId, String content);
}

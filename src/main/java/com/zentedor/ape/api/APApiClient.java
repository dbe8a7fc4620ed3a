/*
 * Queues commands and runs them in batches on one background thread while the wrapped API is
 * connected. Queuing while disconnected starts a connect unless one is already in progress, and
 * onConnected starts the first batch. When a batch ends, an empty queue disconnects the API;
 * otherwise the next batch starts if the API is still connected. This object's monitor guards the
 * shared commands list and the thread field.
 */
package com.zentedor.ape.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Classe parent de tous les ApiClient.
 * Permet d'ajouter des commandes à executer en fonction du resultat de la connection
 * 
 */
public class APApiClient implements APApi.ConnectionListener
{
	private final List<Command> commands;

	protected APApi api;
	private Thread thread;

	protected APApiClient(APApi api)
	{
		commands = new ArrayList<>();

		this.api = api;
		this.api.setListener(this);
	}

	public void send(Command command)
	{
		queueCommand(command);
	}
	
	protected boolean isConnected() {
		return api != null ? api.isConnected() : false; 
	}

	protected boolean isConnecting() {
		return api != null ? api.isConnecting() : false;
	}

	private void startExecutor()
	{
		// The batch is a copy taken before the list is cleared, so commands queued during the run
		// wait for the next batch.
		thread = new Thread(new Executor(new ArrayList<>(commands)));
		commands.clear();
		thread.start();
	}

	private synchronized void queueCommand(Command command)
	{	    
		commands.add(command);
		if (api.isConnected()) {
			if (thread == null) {
				startExecutor();
			}
		} else {
			if (!api.isConnecting()) {
				api.connect();
			}
		}
	}

	private synchronized void runPendingCommands()
	{
		// A reconnect while a batch still runs leaves the next batch to onExecutorFinished.
		if (thread == null) {
			startExecutor();
		}
	}

	private synchronized void onExecutorFinished()
	{
		thread = null;
		if (commands.isEmpty()) {
			api.disconnect();
		} else {
			if (api.isConnected()) {
				startExecutor();
			}
		}
	}

	@Override
	public void onConnected()
	{
		runPendingCommands();
	}

	@Override
	public void onConnectionSuspended()
	{

	}

	@Override
	public void onConnectionFailed(String message)
	{

	}

	class Executor implements Runnable
	{
		private Collection<Command> commands;

		Executor(Collection<Command> commands)
		{
			this.commands = commands;
		}

		@Override
		public void run()
		{
			for (Command command : commands) {
				try {
					// A failing command is printed and skipped, so later commands in the batch
					// still run.
					command.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			onExecutorFinished();
		}
	}

	public interface Command
	{
		public void execute() throws Exception;
	}

}

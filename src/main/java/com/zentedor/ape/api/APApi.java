package com.zentedor.ape.api;

/**
* Classe parent de toutes les API. 
* <p>
* Cette classe oblige une implementation des methodes connect(), isConnected(), isConnecting() et disconnect() 
* et relaie les evenements onConnected(), onConnectionSuspended() et onConnectionFailed() a son ecouteur 
* @see APGoogleApi#connect()
* @see APGoogleApi#isConnected()   
* @see APGoogleApi#isConnecting()
* @see APGoogleApi#disconnect()
* 
* 
*/
public abstract class APApi 
{
	private ConnectionListener listener;
	
	/**
	 * Package-private so that only APApiClient in this package attaches itself. There is one
	 * listener at a time, and a later call replaces it.
	 */
	void setListener(ConnectionListener listener)
	{
		this.listener = listener;
	}
	
    /**
     * Protected so that only subclasses and classes in this package can start a connection.
     */
    protected abstract void connect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void disconnect();

    /**
     * Events raised before a listener is set are dropped, not queued.
     */
    public void onConnected()
    {
    	if(listener != null)
    		listener.onConnected();
    }
    
    public void onConnectionSuspended()
    {
    	if(listener != null)
    		listener.onConnectionSuspended();
    }
    
    public void onConnectionFailed(String message)
    {
    	if(listener != null)
    		listener.onConnectionFailed(message);
    }
    
    
    public interface ConnectionListener
    {
        public void onConnected();

        public void onConnectionSuspended();

        public void onConnectionFailed(String message);
    }

}

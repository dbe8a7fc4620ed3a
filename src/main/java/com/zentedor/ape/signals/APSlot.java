/*
 * Base for receivers that APSignal.emit calls with the sender and the arguments.
 */
package com.zentedor.ape.signals;

public abstract class APSlot<ARG extends APSignal.Arg> {
     
    public APSlot() {
    }
    
    protected abstract void onNotified( Object sender, ARG args );
}

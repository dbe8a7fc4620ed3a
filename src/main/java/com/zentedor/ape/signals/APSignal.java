/*
 * Keeps an ordered list of slots and calls each one, in connection order, with the sender and
 * argument passed to emit.
 */
package com.zentedor.ape.signals;

import java.util.List;

public class APSignal<ARG extends APSignal.Arg> {
    
    // Emit walks a snapshot, so a slot may connect or disconnect slots from its callback.
    private List< APSlot<ARG> > slots = new java.util.concurrent.CopyOnWriteArrayList< APSlot<ARG> >();
    
    public interface Arg {
    }
    
    public APSignal() {
    }
    
    /**
     * Null and an already connected slot, compared by equals, are ignored, so each slot is
     * notified at most once per emit.
     */
    public void connect(APSlot<ARG> slot) {
        if (slot == null) {
            return;
        } else if (slots.contains(slot)) {
            return;
        }
        
        slots.add(slot);
    }
    
    public boolean disconnect(APSlot<ARG> slot) {
    	if (slot == null) {
            return false;
        } else if (slots.contains(slot)) {
        	return slots.remove(slot);
        }
    	return false;
    }
    
    public void emit( Object sender, ARG args )
    {
        for (APSlot<ARG> s : slots) {
            s.onNotified(sender, args);
        }
    }
}

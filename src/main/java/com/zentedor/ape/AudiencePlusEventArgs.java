package com.zentedor.ape;

import com.zentedor.ape.sm.SMEventArgs;

/**
 * Event arguments for AudiencePlus related events.
 */
public class AudiencePlusEventArgs extends SMEventArgs {
}

// Stand-in for the runtime's marker interface of event handler classes.
package com.sap.cds.services.handler;

public interface EventHandler {
}

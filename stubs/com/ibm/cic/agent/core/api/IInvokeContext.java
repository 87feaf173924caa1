/*
 * Stand-in for the installer program's API: the context it hands to a custom action's run.
 * Only the members the actions call.
 */
package com.ibm.cic.agent.core.api;

public interface IInvokeContext {
   /**
    * @return the profile being installed into
    */
   IProfile getProfile();
}

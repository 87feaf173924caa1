/*
 * Stand-in for the installer program's API: the profile that carries the install location and
 * the user data (user.*). Only the members the actions call.
 */
package com.ibm.cic.agent.core.api;

public interface IProfile {
   String getUserData(String key);
   
   void setUserData(String key, String value);
   
   String getInstallLocation();
}

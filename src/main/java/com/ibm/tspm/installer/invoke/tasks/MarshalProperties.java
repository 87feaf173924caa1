/*
 * Handles the connection-property step of an installer action. A phase containing "post_" only
 * resets password user data; otherwise the trailing arguments become admin client properties
 * through the AdminClientProperties singleton, and WebSphereUtils derives a second set of queried
 * properties from them. Install writes both sets to files under the WebSphere etc directory, and a
 * plain uninstall updates those files. Rolling back an uninstall reads the saved admin file back
 * into profile user data, checks the connection, refreshes the queried file and publishes script
 * and ear locations as user data.
 */
package com.ibm.tspm.installer.invoke.tasks;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.tspm.installer.platform.common.BaseAction;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public class MarshalProperties extends BaseAction {
   /**
    * Version details.
    */
   public static final String MarshalProperties_java_sourceCodeID=
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
   
   private static final String MYCLASS = MarshalProperties.class.getName();
   
   /**
    * Entry point: arguments are the phase, the WebSphere install location,
    * the current action and then the connection property name/value pairs.
    * @param context
    * @param arguments
    * @param pw
    */
   public void run(IInvokeContext context, String[] arguments, 
      PrintWriter pw) throws Exception{
      final String methodName = "run";
      
      setLogger(pw);
      _log.entering(MYCLASS, methodName);
      
      final int MIN_ARGS = 3;
      
      // check to see if args are valid to work with.
      if (arguments == null) {
         final String msg = "Args passed into " + MYCLASS + " were null.";
         
         _log.finest(msg);
         
         throw new Exception(msg); 
      }
      
      // The phase test comes before the length check, so a single "post_" argument is enough to
      // reset the passwords and return.
      if (arguments[0].indexOf("post_") >= 0) {
         _log.finest("MarshalProperties:" + methodName + ":post_configure begin.");
        
         unsetPasswords(context);
        
         _log.finest("MarshalProperties:" + methodName + ":post_configure end.");
         return;
      } else if (arguments.length < MIN_ARGS) {
         final String msg = "Too few args passed into " + MYCLASS + 
            " were null. Min req'd: " + MIN_ARGS;
         
         _log.finest(msg);
         
         throw new Exception(msg);
      }

      // Passing false reuses any existing instance, and setAdminProperties returns the properties
      // it already holds, so a second run in the same JVM gets the first run's parsed set back.
      AdminClientProperties admProps =
         AdminClientProperties.getInstance(false, pw);

      // The first three arguments are the phase, the WebSphere install location and the current
      // action, in that order.
      String phase = arguments[0].trim();
      String wasInstallLocation = arguments[1].trim();
      String currentAction = arguments[2].trim();
      _log.finest("The phase is: " + phase + " The action being performed is: " + 
         currentAction);
       
      Properties props = new Properties();
      Properties qProps = new Properties();
       
      // On rollback nothing is parsed or queried, and props and qProps stay empty.
      if (!currentAction.equalsIgnoreCase("rollback")){
         // Everything from index 3 on is name/value pairs:
         // {"install","/opt/was","install","host","h","port","8880"} yields jProps
         // {"host","h","port","8880"}.
         String[] jProps = new String[arguments.length - 3];
         System.arraycopy(arguments, 3, jProps, 0, jProps.length);
 
         props = admProps.setAdminProperties(jProps);
         WebSphereUtils wsUtils = 
         WebSphereUtils.getInstance(wasInstallLocation, props, true);
          
         qProps = wsUtils.getQueriedProps();
       }

      // Setup some local variables
      final String ADMIN_PROPS_FILE_LOCATION =
         wasInstallLocation + File.separator + "etc" +
         File.separator + "admin.client.properties";
       
      final String QUERIED_PROPS_FILE_LOCATION =
         wasInstallLocation + File.separator + "etc" + 
         File.separator + "queried.app.svr.properties";
       
      PropertiesManager pm = new PropertiesManager(pw);
       
      // run for install or uninstall
      if (phase.indexOf("uninstall") >= 0) {
         _log.finest("Detected uninstall");
         if (currentAction.equalsIgnoreCase("rollback")){
            _log.finest("Detected rollback of uninstall");
            try {
               IProfile profile = context.getProfile();
               // The map must be built before setRollbackUserData, which looks names up in it;
               // before createMap the static map is null.
               admProps.createMap();
               admProps.setRollbackUserData(profile, 
                  ADMIN_PROPS_FILE_LOCATION, pm);
               // The file is loaded a second time here to get the property set used for the
               // connection check and the queries.
               Properties adminPropsOnRollback = 
                  pm.loadPropertiesFromFile(ADMIN_PROPS_FILE_LOCATION);
               //validate connection properties
               validateConnectionProperties(wasInstallLocation,
                  adminPropsOnRollback);
               //updated other property file
               WebSphereUtils ws = 
                  WebSphereUtils.getInstance(wasInstallLocation, 
                     adminPropsOnRollback, true);
               pm.updateExistingProperties(ws.getQueriedProps(), 
                  QUERIED_PROPS_FILE_LOCATION, true);          
               // The profile path must be stored before iuPropertyExposer runs, because that
               // method builds the wsadmin script path from this user data value.
               profile.setUserData("user.wasProfilePath", 
                  ws.getProfilePath());
               iuPropertyExposer(profile);
            } catch (Exception e){
               _log.finest("Exception caught while attempting to set user.* " + 
                  "variables from admin.client.properties file.\n" + 
                  e.getMessage());
               // The failure is wrapped and rethrown, so a failed rollback stops run instead of
               // finishing quietly.
               throw new Exception(e);
            }
         } else {
            _log.finest("Detected not a rollback.");
            try {         
               // Outside of rollback an uninstall refreshes both files from the freshly parsed and
               // queried sets.
               pm.updateExistingProperties(props, 
                  ADMIN_PROPS_FILE_LOCATION, true);
               pm.updateExistingProperties(qProps, 
                  QUERIED_PROPS_FILE_LOCATION, true);    
            } catch (Exception e){
               // failures while updating the files are ignored outside of rollback
               _log.finer("Exception caught during uninstall while updating prop files. Nothing fatal.");
            }
         } 

      } else if (phase.indexOf("install") >= 0) {
         _log.finest("Detected install");
         String comments = "These properties are set at install time.";
         // Install writes the same comment into both files.
         pm.writePropertiesToFile(ADMIN_PROPS_FILE_LOCATION, 
            props, comments, true);    
         pm.writePropertiesToFile(QUERIED_PROPS_FILE_LOCATION, 
            qProps, comments, true);
      } else {
         // unknown phase
         final String msg = "Unknown action passed in: " + arguments[0];
         
         _log.finest(msg);
         
         throw new Exception(msg);
      }
     
      _log.exiting(MYCLASS, methodName);
   }

   /**
    * Reset the passwords on teardown
    * @param context
    */
   protected void unsetPasswords(IInvokeContext context){
      _log.entering(MYCLASS, "unsetPasswords");

      // These password entries in profile user data are overwritten with fixed text, so the values
      // entered earlier are no longer held there.
      IProfile profile = context.getProfile();
      
      profile.setUserData("user.wasAdminUserPwd", "USER_WAS_ADMIN_USER_PWD");
      profile.setUserData("user.wasKeystorePwd", "USER_WAS_KEYSTORE_PWD");
      profile.setUserData("user.wasTruststorePwd", "USER_WAS_TRUSTSTORE_PWD");
      profile.setUserData("user.tipAdminUserPwd", "USER.tipAdminUserPwd");
      
      _log.exiting(MYCLASS, "unsetPasswords");
   }
   
   /**
    * Queries the server name to check the connection properties.
    * @param wasInstallLocation
    * @param props
    * @throws Exception
    */
   private void validateConnectionProperties(String wasInstallLocation,
      Properties props) throws Exception{
       // Only the server name query matters here; its result is just logged, and any exception it
       // raises reaches the rollback catch block in run.
       WebSphereUtils ws = WebSphereUtils.getInstance(wasInstallLocation, 
          props, true);
       String serverName = ws.getServerName();
       
       _log.finest("Websphere server connection details returned serverName " +
          "value of: " + serverName);
   }
   
   /**
    * Exposes the script locations, platform quotes and ear file locations
    * as profile user data for use by composite command lines.
    * @param profile
    */
   private void iuPropertyExposer(IProfile profile){
      try {
         File wsAdminScript = null;
         String adminAppTasksScript = null;
         String sanitizedCommand = null;
         String platformQuote = "\"";
         String escapedQuote = "\\\"";
      
         // Windows gets backslash paths and keeps the quote characters; on other systems both
         // quote values become empty strings.
         if (System.getProperty("os.name").startsWith("Windows")){
            wsAdminScript = 
               new File (profile.getUserData("user.wasProfilePath") + 
                  "\\bin\\wsadmin.bat");
            // getCanonicalPath can throw IOException; the catch at the end then logs it and the
            // remaining user data values are not set.
            sanitizedCommand = wsAdminScript.getCanonicalPath();
            adminAppTasksScript = 
               profile.getInstallLocation() + 
                  "\\bin\\AdminAppTasks.py";
         } else {
            wsAdminScript = 
               new File (profile.getUserData("user.wasProfilePath") + 
                  "/bin/wsadmin.sh");
            sanitizedCommand = wsAdminScript.getCanonicalPath();
            adminAppTasksScript = 
               profile.getInstallLocation() + 
                  "/bin/AdminAppTasks.py";
            // override because we're on *NIX
            platformQuote = "";
            escapedQuote = "";
         }
         
         _log.finest("wsadmin script location: " + sanitizedCommand);
         profile.setUserData("user.wasWsAdminScript", sanitizedCommand);
         _log.finest("AdminAppTasks.py script location: " + 
            adminAppTasksScript);
         profile.setUserData("user.adminAppTasksScript", 
            adminAppTasksScript);
         profile.setUserData("user.platformQuote", platformQuote);
         profile.setUserData("user.escapedQuote", escapedQuote);
         
         // The ear path is joined with "/" rather than File.separator, so the result is in
         // forward-slash form on every platform.
         String earFileLocation = profile.getInstallLocation() +
            "/" +  // yeah, we don't want the file.sep here
            "pkg" +
            "/" +  // yeah, we don't want the file.sep here
            "com.ibm.tspm.server.ear";
            
         _log.finest("non-normalized ear file location: " + earFileLocation);
         
         // The regex "\\\\" matches one backslash, so an install location of C:\IBM\app gives
         // C:/IBM/app/pkg/com.ibm.tspm.server.ear.
         earFileLocation = earFileLocation.replaceAll("\\\\", "/");
         
         _log.finest("normalized ear file location: " + earFileLocation);
         
         profile.setUserData("user.tspmEarFileLocationFwdSlashes", 
            earFileLocation);
         
         // The two other ear locations are built and normalised the same way, each from its own
         // path under the ear directory.
         earFileLocation = (profile.getInstallLocation() + "/ear/com.ibm.tscc.rtss.agent.ear")
            .replaceAll("\\\\", "/");
         _log.finest("normalized ear file location: " + earFileLocation);
         
         profile.setUserData("user.rtssAgentEarFileLocationFwdSlashes", 
            earFileLocation);
         
         earFileLocation = (profile.getInstallLocation() + "/ear/com.ibm.tscc.rtss.ear")
            .replaceAll("\\\\", "/");
         _log.finest("normalized ear file location: " + earFileLocation);
            
         profile.setUserData("user.rtssSvcEarFileLocationFwdSlashes", 
            earFileLocation);
      } catch (Exception e){
         // Errors here are only logged as severe, and the rollback in run carries on as if the
         // properties had been set.
         final String msg = "Exception while exposing properties: " + e.getMessage();
         
         _log.severe(msg);
      }
   }
}

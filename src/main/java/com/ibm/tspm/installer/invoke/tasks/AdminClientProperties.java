package com.ibm.tspm.installer.invoke.tasks;

import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.tspm.installer.platform.common.BaseAction;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class allows a pre-configure step to dynamically generate the connection properties expected at runtime.
 */
public class AdminClientProperties extends BaseAction {
   /**
    * Version details.
    */
   public static final String AdminClientProperties_java_sourceCodeID=
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
   
   /**
    * Constants
    */
   private static String MYCLASS = AdminClientProperties.class.getName();
   
   /**
    * Singleton of this class
    */
   private static AdminClientProperties _acp = null;
   
   /**
    * Map to house the connection properties to user data properties
    */ 
   private static Map<String, String> _acpToUd = null;
   
   /* pre-defined criteria:
    * username|user.wasAdminUser
    * password|user.wasAdminUserPwd
    * port|user.wasSoapPortName
    * javax.net.ssl.trustStore|user.wasTruststoreFile
    * javax.net.ssl.trustStorePassword|user.wasTruststorePwd
    * javax.net.ssl.keyStore|user.wasKeystoreFile
    * javax.net.ssl.keyStorePassword|user.wasKeystorePwd
    * securityEnabled|user.wasSecEnabledName
    */
   
   /**
    * java.util.Properties instance to store all the WebSphere connection parameters.
    */
   private Properties _properties = null;
   
   /**
    * Flag to indicate if security is enabled.
    */
   private boolean _securityEnabled = false;
   
   /**
    * This method allows one time construction of a singleton beast
    * @param recreate
    * @param pw
    * @return AdminClientProperties class instance
    */
   public static AdminClientProperties getInstance (boolean recreate, 
      PrintWriter pw) {
      // A new instance is built on first use or whenever recreate is true. Otherwise the existing
      // instance, with any properties it already holds, is returned and pw is ignored.
      if(_acp == null ||
         _acp != null && recreate) {
         _acp = new AdminClientProperties(pw);
      }
      
      return _acp;
   }
   
   /**
    * Sets up map of admin connection properties to user data properties
    */
   public void createMap() {
      // The map is static and rebuilt on every call, so all instances share it.
      // setRollbackUserData reads it without a null check, so this must run before that call.
      _acpToUd = new HashMap<String, String>();
      // Keys are admin client property names and values are the profile user data names they are
      // copied into. Names absent here, such as host or type, are skipped when user data is
      // restored.
      _acpToUd.put("username", "user.wasAdminUser");
      _acpToUd.put("password", "user.wasAdminUserPwd");
      _acpToUd.put("port", "user.wasSoapPortName");
      _acpToUd.put("javax.net.ssl.trustStore", "user.wasTruststoreFile");
      _acpToUd.put("javax.net.ssl.trustStorePassword", "user.wasTruststorePwd");
      _acpToUd.put("javax.net.ssl.keyStore", "user.wasKeystoreFile");
      _acpToUd.put("javax.net.ssl.keyStorePassword", "user.wasKeystorePwd");
      _acpToUd.put("securityEnabled", "user.wasSecEnabledName");
   }
   
   /**
    * Constructor
    * @param pw
    */
   private AdminClientProperties(PrintWriter pw){
      setLogger(pw);
      
      _log.finer("initializing AdminClientProperties instance.");
   }
   
   /**
    * Initialize WebSphere variables, validate them (if they're valid WebSphere 
    * properties) and store them in a java.util.Properties object instance 
    * meant to be persisted to disk for access by product runtime .jar.
    * Example args: type SOAP host somehost port somePort 
    * securityEnabled (true|false) username someUser password somePassword
    * javax.net.ssl.trustStore absolutePath
    * javax.net.ssl.trustStorePassword trustStorePassword
    * javax.net.ssl.keyStore keyStore
    * javax.net.ssl.keyStorePassword password
    * @param args
    * @return java.util.Properties instance
    */
   public Properties setAdminProperties(String[] args){
      _log.entering(MYCLASS, "setAdminClientProperties"); 
      // Once properties are stored on this instance, later calls return them unchanged and ignore
      // args. getInstance(true, ...) gives a fresh instance that parses again.
      Properties props = getProperties();
      if (props != null){
         return props;
      }

      Properties adminProps = new Properties();

      // args are read as name/value pairs, with the name at the even index and its value at the
      // next one. For example, {"host","h1","port","8880"} yields host=h1 and port=8880.
      for (int i = 0; i < args.length; i += 2) {
         String aProp = args[i];
         // A null or blank name ends parsing, so every pair after it is dropped.
         if (aProp != null && aProp.trim().length() > 0){
            _log.finer("Validating property: " + aProp);

            // A final name with no value after it gets an empty value.
            String aValue = i + 1 < args.length ? args[i + 1] : null;
            // Any unknown name makes the whole call return null. Nothing is stored, so the next
            // call parses from scratch.
            if (!validateProperty(args[i].trim(), aValue)){
               return null;
            } else if (aValue == null || 
               aValue.trim().length() <= 0 || 
               aValue.trim().equals("")){
               _log.finer("Empty AdminClient Property value encountered.");
               String name = args[i].trim();
               String value = "";
               _log.finer("Setting name: " + name + " value: " + value);
               adminProps.setProperty(name, value);
            } else {
               String name = args[i].trim();
               String value = aValue.trim();
                
               // Any name containing "password", in any letter case, has its value masked in the
               // log.
               if (name.toLowerCase().indexOf("password") >= 0){
                  _log.finer("Setting name: " + name + " value: " + "****");
               } else {
                  _log.finer("Setting name: " + name + " value: " + value);
               }

               adminProps.setProperty(name, value);
            }
            
            // Parsing stops when no further pair follows or the next name slot is null.
            if (args.length <= i + 2 || args[i + 2] == null){
               break;
            }
         } else {
            break;
         }
      }
       
      // Fixed connection settings added to every property set.
       adminProps.setProperty("cacheDisabled", "true");
       adminProps.setProperty("location", "remote");
       
       setProperties(adminProps);
       
       _log.exiting(MYCLASS, "setAdminClientProperties");
       return adminProps;
   }
   
   /**
    * Checks whether the given name is a known WebSphere connection property.
    * A securityEnabled name also records its value as the security flag.
    * @param aProp
    * @param aValue the value given with aProp
    * @return true if aProp is a known WebSphere property, false otherwise
    */
   private boolean validateProperty(String aProp, String aValue){
      // Matching is case-insensitive, so "HOST" is accepted. The caller's spelling is what gets
      // stored.
      boolean rc = false;
      
      if (aProp == null) {
         _log.fine("Property passed into validateProperty() was null");
         return rc;
      }
       
      // These are the accepted names. cacheDisabled and location are also added by
      // setAdminProperties itself.
      final String[] RMIProperties  = new String[] {
         "host", "port",
         "type",    "securityEnabled",  "username",   "password",
         "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
         "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
         "cacheDisabled", "autoAcceptSignerForThisConnectionOnly",
         "ssl.disable.url.hostname.verification", 
         "location"
         };

      for (int i = 0; i < RMIProperties.length; i++){
         if (aProp.equalsIgnoreCase(RMIProperties[i])){
            _log.finer("Property: " + aProp + " is valid.");
            
            if (aProp.equalsIgnoreCase("securityEnabled") && 
               aValue != null){
                setSecurityEnabled(Boolean.parseBoolean(aValue.trim()));
            }
            
            return true;
         }
      }
      
      _log.finer("Property: " + aProp + " is not a known WebSphere property.");
      return rc;
   }
   
   /**
    * Copies the admin client properties from the given file into the profile user data.
    * @param profile
    * @param fileName
    * @param pm
    * @throws Exception
    */
   public void setRollbackUserData(IProfile profile, 
      String fileName, PropertiesManager pm) throws Exception{
      _log.entering(MYCLASS, "setRollbackUserData");
      
      // Every key in the file must be a known property. The first unknown key throws, and keys
      // handled before it have already been written to the profile.
      Properties props = pm.loadPropertiesFromFile(fileName);
      Iterator<Object> it = props.keySet().iterator();

      while (it != null && it.hasNext()){
         String propName = String.valueOf(it.next());
          
         if (!validateProperty(propName, props.getProperty(propName))){
            String msg = "Invalid AdminClient property encountered: " + propName;
            throw new Exception(msg);
         }
         
         // returns user.* var name
         String userDataPropName = _acpToUd.get(propName); 
         // returns value of admin prop name
         String adminPropertyValue = props.getProperty(propName); 
         
         // Properties with no user data mapping, or with no value, are only logged and never
         // copied.
         if (userDataPropName != null && adminPropertyValue != null){
            profile.setUserData(userDataPropName, adminPropertyValue);
            
            // password values are masked in the log
            String loggedValue = propName.toLowerCase().indexOf("password") >= 0 ?
               "****" : profile.getUserData(userDataPropName);
            
            String msg = 
               "Just set IM profile:user.* property to: " +
               userDataPropName + ": " +
               loggedValue;
            
            _log.finest(msg);
         } else {
            String msg =
               "null value encountered. profile user data property: " + 
               userDataPropName + " profile user value: " + adminPropertyValue;
            
            _log.finest(msg);
         }
      }
      
      _log.exiting(MYCLASS, "setRollbackUserData");
   }
   
   /**
    * Getters and Setter follows
    */
   public Properties getProperties() {
      return _properties;
   }
   public void setProperties(Properties props) {
      _properties = props;
   }
   
   public void setSecurityEnabled(boolean isSecurityEnabled) {
      _securityEnabled = isSecurityEnabled;
   }
   public boolean isSecurityEnabled() {
      return _securityEnabled;
   }
}

package com.ibm.tspm.installer.invoke.tasks;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;

import java.util.Properties;

import javax.management.ObjectName;

/**
 * Connects to the application server that the admin client properties reach and queries its
 * server, node and cell names and its profile path.
 */
public class WebSphereUtils {
   /**
    * Version details.
    */
   public static final String WebSphereUtils_java_sourceCodeID=
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
   
   /**
    * Singleton of this class
    */
   private static WebSphereUtils _wsu = null;
   
   /**
    * What was queried from the server.
    */
   private Properties _queriedProps = new Properties();
   
   /**
    * One time construction of the singleton, or a new one when recreate is true.
    * @param wasInstallLocation
    * @param adminClientProps properties from AdminClientProperties.setAdminProperties
    * @param recreate
    * @return WebSphereUtils class instance
    * @throws Exception when the server refuses the connection
    */
   public static WebSphereUtils getInstance(String wasInstallLocation, 
      Properties adminClientProps, boolean recreate) throws Exception {
      if (_wsu == null || recreate) {
         _wsu = new WebSphereUtils(adminClientProps);
      }
      
      return _wsu;
   }
   
   /**
    * Constructor: connects and queries the server.
    * @param adminClientProps
    * @throws Exception
    */
   private WebSphereUtils(Properties adminClientProps) throws Exception {
      if (adminClientProps == null) {
         throw new Exception("No valid admin client properties to connect with.");
      }
      
      AdminClient client = AdminClientFactory.createAdminClient(adminClientProps);
      ObjectName server = client.getServerMBean();
      String serverName = server.getKeyProperty("process");
      
      ObjectName adminOperations = (ObjectName) client.queryNames(
         new ObjectName("WebSphere:type=AdminOperations,process=" + serverName + ",*"),
         null).iterator().next();
      String profilePath = (String) client.invoke(adminOperations, "expandVariable", 
         new Object[] { "${USER_INSTALL_ROOT}" }, new String[] { "java.lang.String" });
      
      _queriedProps.setProperty("serverName", serverName);
      _queriedProps.setProperty("nodeName", server.getKeyProperty("node"));
      _queriedProps.setProperty("cellName", server.getKeyProperty("cell"));
      _queriedProps.setProperty("profilePath", profilePath);
   }
   
   public String getServerName() {
      return _queriedProps.getProperty("serverName");
   }
   
   public String getProfilePath() {
      return _queriedProps.getProperty("profilePath");
   }
   
   public Properties getQueriedProps() {
      return _queriedProps;
   }
}

/*
 * Drives MarshalProperties through RunAction the way the installer would, handing it a user data
 * map and a log writer, then checks the properties files it writes under the temporary folder's
 * etc directory and the user data it sets. setUp builds a new AdminClientProperties instance with
 * getInstance(true, ...), and tests that make several runs do so again between runs, so no run
 * reuses the admin client settings of an earlier one. The connection checks rely on the described
 * server accepting port 8880 and wasadmin/wasadmin, and refusing any other port or, with
 * securityEnabled true, other credentials.
 */
package com.ibm.tspm.installer.invoke.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import installer.RunAction;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MarshalProperties run as the example calls it, against the stand-in server
 * described in stubs (port 8880, wasadmin/wasadmin).
 */
public class MarshalPropertiesTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   
   /**
    * RunAction's profile reads and writes this map directly, so values the action sets are visible
    * here once run returns.
    */
   private final Map<String, String> userData = new HashMap<String, String>();
   private final StringWriter log = new StringWriter();
   /**
    * Passed as the second run argument; the action writes etc/admin.client.properties and
    * etc/queried.app.svr.properties under it.
    */
   private String wasLoc;
   
   @Before
   public void setUp() {
      wasLoc = tmp.getRoot().getPath();
      AdminClientProperties.getInstance(true, new PrintWriter(log));
   }
   
   private void run(String... args) throws Exception {
      // The rollback test expects script and EAR paths built under /opt/inst.
      RunAction.run("MarshalProperties", "/opt/inst", userData, args, new PrintWriter(log));
   }
   
   private void install(String password) throws Exception {
      // The first argument names the action phase, the third selects what it does (install,
      // uninstall or rollback here), and the rest are key/value pairs for the admin client.
      run("install", wasLoc, "install", "type", "SOAP", "host", "localhost", "port", "8880",
         "securityEnabled", "true", "username", "wasadmin", "password", password);
   }
   
   private Properties load(String name) throws Exception {
      // Fails if the action did not write the file.
      return new PropertiesManager(new PrintWriter(log))
         .loadPropertiesFromFile(wasLoc + File.separator + "etc" + File.separator + name);
   }
   
   private void assertFails(String expected, String... args) {
      try {
         // fail throws an AssertionError, which this catch of Exception does not swallow, so a run
         // that succeeds still fails the test; toString keeps the exception class in the text the
         // failure shows.
         run(args);
         fail("expected a failure");
      } catch (Exception e) {
         assertTrue(e.toString(), e.toString().contains(expected));
      }
   }
   
   @Test
   public void installWritesAdminAndQueriedProperties() throws Exception {
      install("wasadmin");
      
      Properties admin = load("admin.client.properties");
      assertEquals("8880", admin.getProperty("port"));
      assertEquals("wasadmin", admin.getProperty("password"));
      // Neither cacheDisabled nor location is passed in, so the action is expected to add both.
      assertEquals("true", admin.getProperty("cacheDisabled"));
      assertEquals("remote", admin.getProperty("location"));
      assertTrue(AdminClientProperties.getInstance(false, null).isSecurityEnabled());
      // WebSphereUtils takes serverName from the server MBean's process key and profilePath from
      // expanding ${USER_INSTALL_ROOT} through the AdminOperations MBean.
      Properties queried = load("queried.app.svr.properties");
      assertEquals("server1", queried.getProperty("serverName"));
      assertEquals("appNode01", queried.getProperty("nodeName"));
      assertEquals("appCell01", queried.getProperty("cellName"));
      assertEquals("/opt/appserver/profiles/AppSrv01", queried.getProperty("profilePath"));
      assertTrue(log.toString().contains("Detected install"));
   }
   
   @Test
   public void installAndPhaseFailures() throws Exception {
      // This text is what WebSphereUtils throws when it gets no admin client properties, so this
      // input must leave the action without any.
      assertFails("No valid admin client properties",
         "install", wasLoc, "install", "type", "SOAP", "port", "8880", "flavour", "x");
      AdminClientProperties.getInstance(true, new PrintWriter(log));
      // With securityEnabled true and the wrong password, AdminClientFactory throws a
      // ConnectorException reporting the failed authentication.
      assertFails("Authentication failed", "install", wasLoc, "install", "port", "8880",
         "securityEnabled", "true", "username", "wasadmin", "password", "wrong");
      AdminClientProperties.getInstance(true, new PrintWriter(log));
      // Port 8881 is not the server's port, so the connection is refused before credentials are
      // looked at.
      assertFails("Connection refused", "install", wasLoc, "install", "port", "8881");
      // Only the phase and folder are given, with nothing after them.
      assertFails("Too few args", "install", wasLoc);
      AdminClientProperties.getInstance(true, new PrintWriter(log));
      assertFails("Unknown action passed in: configure",
         "configure", wasLoc, "install", "port", "8880");
      // None of the failed runs may have left an etc directory behind.
      assertFalse(new File(wasLoc, "etc").exists());
   }
   
   @Test
   public void uninstallUpdatesBothFiles() throws Exception {
      install("wasadmin");
      AdminClientProperties.getInstance(true, new PrintWriter(log));
      // No password is passed, so the password stored by install must survive while username and
      // trust store change.
      run("uninstall", wasLoc, "uninstall", "type", "SOAP", "host", "localhost", "port", "8880",
         "username", "admin2", "javax.net.ssl.trustStore", "/opt/trust.p12");
      
      Properties admin = load("admin.client.properties");
      assertEquals("/opt/trust.p12", admin.getProperty("javax.net.ssl.trustStore"));
      assertEquals("admin2", admin.getProperty("username"));
      assertEquals("wasadmin", admin.getProperty("password"));
      assertEquals("server1", load("queried.app.svr.properties").getProperty("serverName"));
   }
   
   @Test
   public void rollbackRestoresUserDataAndRefusesBadPassword() throws Exception {
      install("wasadmin");
      AdminClientProperties.getInstance(true, new PrintWriter(log));
      // Rollback gets no key/value pairs and is expected to fill the user data from the files
      // install wrote.
      run("uninstall", wasLoc, "rollback");
      
      assertEquals("wasadmin", userData.get("user.wasAdminUser"));
      assertEquals("wasadmin", userData.get("user.wasAdminUserPwd"));
      assertEquals("8880", userData.get("user.wasSoapPortName"));
      assertEquals("true", userData.get("user.wasSecEnabledName"));
      assertEquals("/opt/appserver/profiles/AppSrv01", userData.get("user.wasProfilePath"));
      // The script path is the profile path plus /bin/wsadmin.sh.
      assertEquals("/opt/appserver/profiles/AppSrv01/bin/wsadmin.sh",
         userData.get("user.wasWsAdminScript"));
      assertEquals("/opt/inst/bin/AdminAppTasks.py", userData.get("user.adminAppTasksScript"));
      assertEquals("/opt/inst/pkg/com.ibm.tspm.server.ear",
         userData.get("user.tspmEarFileLocationFwdSlashes"));
      assertEquals("", userData.get("user.platformQuote"));
      
      Properties admin = load("admin.client.properties");
      // Changing the stored password makes rollback, which connects with the stored settings and
      // security enabled, meet a refusal.
      admin.setProperty("password", "changed");
      new PropertiesManager(new PrintWriter(log)).updateExistingProperties(admin,
         wasLoc + "/etc/admin.client.properties", true);
      assertFails("Authentication failed", "uninstall", wasLoc, "rollback");
   }
   
   @Test
   public void postPhaseOverwritesPasswords() throws Exception {
      userData.put("user.wasAdminUserPwd", "secret");
      // Only the phase is given; each password entry, set beforehand or not, is expected to hold a
      // fixed placeholder afterwards.
      run("post_install");
      
      assertEquals("USER_WAS_ADMIN_USER_PWD", userData.get("user.wasAdminUserPwd"));
      assertEquals("USER_WAS_KEYSTORE_PWD", userData.get("user.wasKeystorePwd"));
      assertEquals("USER_WAS_TRUSTSTORE_PWD", userData.get("user.wasTruststorePwd"));
      assertEquals("USER.tipAdminUserPwd", userData.get("user.tipAdminUserPwd"));
   }
}

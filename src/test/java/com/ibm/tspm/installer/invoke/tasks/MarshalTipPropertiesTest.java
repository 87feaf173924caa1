/*
 * Drives MarshalTipProperties through RunAction and checks the files it writes under the temporary
 * folder (etc/tip.properties, etc/tip.admin.client.properties and the rsp files) along with the
 * user data it sets. The ports in the written files follow from tip.consolePort by fixed offsets:
 * 16310 gives 16312 for the bootstrap address, 16313 for the admin client and SOAP connector, and
 * 16315 for the admin host. setUp puts /opt/tip into user data so every run sees the install
 * location there as well as in the arguments.
 */
package com.ibm.tspm.installer.invoke.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import installer.RunAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MarshalTipProperties run as the example calls it.
 */
public class MarshalTipPropertiesTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   
   private final Map<String, String> userData = new HashMap<String, String>();
   private final StringWriter log = new StringWriter();
   private String dir;
   
   @Before
   public void setUp() {
      dir = tmp.getRoot().getPath();
      // The console WAR path in user data is expected under this location.
      userData.put("user.tipInstallLocation", "/opt/tip");
   }
   
   private void run(String... args) throws Exception {
      RunAction.run("MarshalTipProperties", "/opt/inst", userData, args, new PrintWriter(log));
   }
   
   private void install(String user, String port) throws Exception {
      // The port is a parameter so a test can pass a value that is not a number.
      run("install", dir, "install", "tip.adminUser", user, "tip.adminUserPwd", "s3cret",
         "tip.installLocation", "/opt/tip", "tip.consolePort", port);
   }
   
   private Properties load(String path) throws Exception {
      // path is relative to the temporary folder, for example etc/tip.properties or
      // rsp/tip-install.rsp.
      return new PropertiesManager(new PrintWriter(log)).loadPropertiesFromFile(dir + "/" + path);
   }
   
   @Test
   public void installWritesFilesAndUserData() throws Exception {
      // The trust store path and wsadmin script are expected under this profile path.
      userData.put("user.tipProfilePath", "/opt/tip/profiles/TIPProfile");
      PrintStream out = System.out;
      ByteArrayOutputStream listed = new ByteArrayOutputStream();
      // The action's listing of the response files is captured here; restoring System.out in
      // finally keeps a failed install from leaving it redirected for other tests.
      System.setOut(new PrintStream(listed, true));
      try {
         install("tipadmin", "16310");
      } finally {
         System.setOut(out);
      }
      
      assertEquals("16310", load("etc/tip.properties").getProperty("tip.consolePort"));
      Properties admin = load("etc/tip.admin.client.properties");
      // 16310 plus 3.
      assertEquals("16313", admin.getProperty("port"));
      // The host is never passed; the action is expected to use this machine's canonical name.
      assertEquals(InetAddress.getLocalHost().getCanonicalHostName(), admin.getProperty("host"));
      assertEquals("/opt/tip" + File.separator + "profiles" + File.separator + "TIPProfile" +
         File.separator + "etc" + File.separator + "trust.p12",
         admin.getProperty("javax.net.ssl.trustStore"));
      Properties rsp = load("rsp/tip-install.rsp");
      assertEquals("16312", rsp.getProperty("IAGLOBAL_BOOTSTRAP_ADDRESS"));
      assertEquals("16315", rsp.getProperty("IAGLOBAL_WC_adminhost"));
      assertEquals("s3cret", load("rsp/tip-uninstall.rsp").getProperty("IALOCAL_WASPassword"));
      // The password is masked in the printed listing, yet stored as given in the uninstall
      // response file.
      assertTrue(listed.toString().contains("IALOCAL_WASPassword=********"));
      assertFalse(listed.toString().contains("s3cret"));
      assertEquals("/opt/tip/profiles/TIPProfile/bin/wsadmin.sh", userData.get("user.tipWsAdminScript"));
      assertEquals("/opt/inst/bin/AdminAppTasks.py", userData.get("user.adminAppTasksScript"));
      assertEquals("/opt/tip/systemApps/isclite.ear/com.ibm.tspm.console.war",
         userData.get("user.tspmConsoleWarFileLocationFwdSlashes"));
   }
   
   @Test
   public void installFailsOnTooFewArgsOrBadPort() throws Exception {
      try {
         // Only one key/value pair follows the phase, which the action rejects as too few.
         run("install", dir, "install", "tip.adminUser", "tipadmin");
         fail("expected too few args");
      } catch (Exception e) {
         assertTrue(e.getMessage().contains("Too few args"));
      }
      try {
         // RunAction unwraps the InvocationTargetException, so the NumberFormatException from
         // parsing the port arrives as itself and names the bad text.
         install("tipadmin", "console");
         fail("expected a bad port");
      } catch (NumberFormatException e) {
         assertTrue(e.getMessage().contains("console"));
      }
   }
   
   @Test
   public void uninstallUpdatesFiles() throws Exception {
      install("tipadmin", "16310");
      // 16400 plus 3 gives the 16403 checked below.
      run("uninstall", dir, "uninstall", "tip.adminUser", "admin2", "tip.adminUserPwd", "n3w",
         "tip.installLocation", "/opt/tip", "tip.consolePort", "16400");
      
      assertEquals("admin2", load("etc/tip.properties").getProperty("tip.adminUser"));
      assertEquals("16403", load("etc/tip.admin.client.properties").getProperty("port"));
      assertEquals("n3w", load("rsp/tip-uninstall.rsp").getProperty("IALOCAL_WASPassword"));
      // The install response file is not rewritten on uninstall, so it keeps 16313 from the first
      // run.
      assertEquals("16313", load("rsp/tip-install.rsp").getProperty("IAGLOBAL_SOAP_CONNECTOR_ADDRESS"));
   }
   
   @Test
   public void rollbackSetsProfilePathUnderProfiles() throws Exception {
      install("tipadmin", "16310");
      // user.tipProfilePath is not set in this test, so rollback is expected to derive it as the
      // install location plus profiles/TIPProfile.
      run("uninstall", dir, "rollback");
      
      assertEquals("/opt/tip/profiles/TIPProfile", userData.get("user.tipProfilePath"));
      assertEquals("/opt/tip/profiles/TIPProfile/bin/wsadmin.sh", userData.get("user.tipWsAdminScript"));
   }
   
   @Test
   public void postPhaseResetsPassword() throws Exception {
      userData.put("user.tipAdminUserPwd", "s3cret");
      run("post_install");
      
      // The password is expected to be replaced by the text of its own key.
      assertEquals("user.tipAdminUserPwd", userData.get("user.tipAdminUserPwd"));
   }
}

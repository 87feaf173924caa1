/*
 * Checks how PropertiesManager writes, merges, removes and loads properties files, and how it
 * fails on a missing file, a null name or empty properties. Its messages go to a StringWriter so
 * the logged text can be asserted.
 */
package com.ibm.tspm.installer.invoke.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The properties files every action writes, through PropertiesManager.
 */
public class PropertiesManagerTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   
   private final StringWriter log = new StringWriter();
   private final PropertiesManager pm = new PropertiesManager(new PrintWriter(log));
   
   /**
    * Takes keys and values in turn; an odd count throws ArrayIndexOutOfBoundsException.
    */
   private static Properties props(String... pairs) {
      Properties props = new Properties();
      for (int i = 0; i < pairs.length; i += 2) {
         props.setProperty(pairs[i], pairs[i + 1]);
      }
      return props;
   }
   
   @Test
   public void writeLoadUpdateAndRemove() throws Exception {
      // Folders a and b do not exist yet, so the write must create them.
      String file = tmp.getRoot() + "/a/b/test.properties";
      pm.writePropertiesToFile(file, props("k1", "v1", "k2", "v2"), "Set at install.", true);
      
      String text = new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
      assertTrue(text.contains("#This file is a repository"));
      assertTrue(text.contains("#Set at install."));
      
      // Writing with true merges into the file: k1 stays, k2 is replaced by new, k3 is added, and
      // a null comment is accepted.
      pm.writePropertiesToFile(file, props("k2", "new", "k3", "v3"), null, true);
      assertEquals(props("k1", "v1", "k2", "new", "k3", "v3"), pm.loadPropertiesFromFile(file));
      
      // Called with false, the listed keys are removed whatever values they carry, leaving only
      // k2.
      pm.updateExistingProperties(props("k1", "x", "k3", "x"), file, false);
      assertEquals(props("k2", "new"), pm.loadPropertiesFromFile(file));
   }
   
   @Test
   public void missingFileFailsWithBundleMessage() throws Exception {
      String file = tmp.getRoot() + "/missing.properties";
      try {
         pm.loadPropertiesFromFile(file);
         fail("expected a missing file");
      } catch (Exception e) {
         // The message is logged while an exception is still thrown.
         assertTrue(log.toString().contains("The properties file " + file + " was not found."));
      }
      try {
         pm.loadPropertiesFromFile(null);
         fail("expected a null file name");
      } catch (Exception e) {
         assertEquals("The properties file name passed was null.", e.getMessage());
      }
      try {
         // Empty properties are refused before the file is created.
         pm.writePropertiesToFile(file, new Properties(), null, true);
         fail("expected empty properties");
      } catch (Exception e) {
         assertFalse(new File(file).exists());
      }
   }
}

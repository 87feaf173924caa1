package com.ibm.tspm.installer.invoke.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the messages of the invoke tasks from their resource bundle.
 */
public class Messages {
   /**
    * Version details.
    */
   public static final String Messages_java_sourceCodeID=
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
   
   private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle(Messages.class.getName());
   
   /**
    * @param key
    * @return the message stored under key
    */
   public static String getString(String key) {
      return RESOURCE_BUNDLE.getString(key);
   }
   
   /**
    * @param key
    * @param args
    * @return the message stored under key with {0}, {1}, ... replaced by args
    */
   public static String getFormattedString(String key, Object[] args) {
      return MessageFormat.format(getString(key), args);
   }
}

package com.ibm.tspm.installer.platform.common;

import java.io.PrintWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Superclass of the custom actions: sends the log records of the calling class to the log
 * writer that the installer hands in.
 */
public class BaseAction {
   /**
    * Version details.
    */
   public static final String BaseAction_java_sourceCodeID=
      "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
   
   /**
    * Logger named after the calling class.
    */
   protected Logger _log = Logger.getLogger(getClass().getName());
   
   /**
    * The writer the log records go to.
    */
   private PrintWriter _writer = null;
   
   /**
    * Makes the log records of the calling class, at every level, go to pw.
    * @param pw
    */
   public void setLogger(PrintWriter pw) {
      _writer = pw;
      
      // A logger is shared by name, so the handler of an earlier call is replaced.
      for (Handler handler : _log.getHandlers()) {
         _log.removeHandler(handler);
      }
      
      if (pw != null) {
         Handler handler = new Handler() {
            public void publish(LogRecord record) {
               if (isLoggable(record)) {
                  _writer.print(getFormatter().format(record));
                  _writer.flush();
               }
            }
            public void flush() {
               _writer.flush();
            }
            public void close() {
            }
         };
         handler.setFormatter(new SimpleFormatter());
         handler.setLevel(Level.ALL);
         _log.addHandler(handler);
         _log.setUseParentHandlers(false);
      }
      _log.setLevel(Level.ALL);
   }
   
   /**
    * @return the writer set by setLogger
    */
   public PrintWriter getWriter() {
      return _writer;
   }
}

/*
 * The start: does the installer program's part and no more. It builds a profile with the
 * install location and user data given, a context that hands that profile out, calls the
 * action's run with a writer for its log (standard error), then prints the profile's user data.
 *
 * Usage: RunAction <MarshalProperties|MarshalTipProperties> <installLocation>
 *                  [user.name=value ...] <run arguments ...>
 */
package installer;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class RunAction {
   public static void main(String[] args) throws Exception {
      Map<String, String> userData = new TreeMap<String, String>();
      int i = 2;
      for (; i < args.length && args[i].startsWith("user.") && args[i].contains("="); i++) {
         userData.put(args[i].substring(0, args[i].indexOf('=')),
            args[i].substring(args[i].indexOf('=') + 1));
      }
      
      try {
         run(args[0], args[1], userData, Arrays.copyOfRange(args, i, args.length),
            new PrintWriter(System.err, true));
      } catch (Exception e) {
         System.out.println(args[0] + " failed: " + e);
         System.exit(1);
      }
      
      for (Map.Entry<String, String> entry : userData.entrySet()) {
         System.out.println(entry.getKey() + "=" + entry.getValue());
      }
   }
   
   /**
    * Calls the named action's run on a profile holding installLocation and userData.
    */
   public static void run(String action, final String installLocation,
      final Map<String, String> userData, String[] runArgs, PrintWriter log) throws Exception {
      final IProfile profile = new IProfile() {
         public String getUserData(String key) {
            return userData.get(key);
         }
         public void setUserData(String key, String value) {
            userData.put(key, value);
         }
         public String getInstallLocation() {
            return installLocation;
         }
      };
      IInvokeContext context = new IInvokeContext() {
         public IProfile getProfile() {
            return profile;
         }
      };
      
      Object instance = Class.forName("com.ibm.tspm.installer.invoke.tasks." + action).newInstance();
      try {
         instance.getClass().getMethod("run", IInvokeContext.class, String[].class, PrintWriter.class)
            .invoke(instance, context, runArgs, log);
      } catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }
}

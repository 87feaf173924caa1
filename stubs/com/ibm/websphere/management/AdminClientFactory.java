/*
 * Stand-in for the application server's admin client library, playing one running server
 * described in AppServer.properties (or the file the system property appserver.description
 * names). It refuses a connection whose port is not the server's port, or, with security
 * enabled, whose username or password differ from the server's admin user.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminClientFactory {
   /**
    * Connects to the server with the admin client properties given.
    * @param props
    * @return a client of the server
    * @throws ConnectorException when the server refuses the connection
    */
   public static AdminClient createAdminClient(Properties props) throws ConnectorException {
      Properties server = loadServer();
      String port = props.getProperty("port", "").trim();
      
      if (!port.equals(server.getProperty("port"))) {
         throw new ConnectorException("Connection refused: no server listens on host " +
            props.getProperty("host") + " port " + port);
      }
      if (Boolean.parseBoolean(props.getProperty("securityEnabled", "").trim()) &&
         (!server.getProperty("username").equals(props.getProperty("username")) ||
          !server.getProperty("password").equals(props.getProperty("password")))) {
         throw new ConnectorException("Authentication failed for user " +
            props.getProperty("username"));
      }
      
      try {
         return new ServerClient(server);
      } catch (JMException e) {
         throw new ConnectorException(e.getMessage(), e);
      }
   }
   
   private static Properties loadServer() throws ConnectorException {
      String file = System.getProperty("appserver.description");
      Properties server = new Properties();
      
      try (InputStream in = file != null ? new FileInputStream(file) :
         AdminClientFactory.class.getResourceAsStream("AppServer.properties")) {
         server.load(in);
      } catch (IOException e) {
         throw new ConnectorException("Cannot read the server description: " + e.getMessage(), e);
      }
      return server;
   }
   
   /**
    * A connection to the described server: its server MBean and its AdminOperations MBean.
    */
   private static class ServerClient implements AdminClient {
      private final Properties _server;
      private final ObjectName _serverMBean;
      private final ObjectName _adminOperations;
      
      ServerClient(Properties server) throws JMException {
         _server = server;
         _serverMBean = mBeanName("Server", server);
         _adminOperations = mBeanName("AdminOperations", server);
      }
      
      private static ObjectName mBeanName(String type, Properties server) throws JMException {
         Hashtable<String, String> keys = new Hashtable<String, String>();
         keys.put("type", type);
         keys.put("process", server.getProperty("serverName"));
         keys.put("node", server.getProperty("nodeName"));
         keys.put("cell", server.getProperty("cellName"));
         return new ObjectName("WebSphere", keys);
      }
      
      public ObjectName getServerMBean() {
         return _serverMBean;
      }
      
      public Set queryNames(ObjectName name, QueryExp query) {
         Set<ObjectName> names = new HashSet<ObjectName>();
         for (ObjectName mBean : new ObjectName[] { _serverMBean, _adminOperations }) {
            if (name == null || name.apply(mBean)) {
               names.add(mBean);
            }
         }
         return names;
      }
      
      public Object invoke(ObjectName name, String operationName, Object[] params,
         String[] signature) throws InstanceNotFoundException, ReflectionException {
         if (!_adminOperations.equals(name)) {
            throw new InstanceNotFoundException(String.valueOf(name));
         }
         if (!"expandVariable".equals(operationName)) {
            throw new ReflectionException(new NoSuchMethodException(operationName));
         }
         
         // ${NAME} takes the value of NAME in the server description; unknown names stay.
         Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(String.valueOf(params[0]));
         StringBuffer expanded = new StringBuffer();
         while (m.find()) {
            m.appendReplacement(expanded,
               Matcher.quoteReplacement(_server.getProperty(m.group(1), m.group())));
         }
         m.appendTail(expanded);
         return expanded.toString();
      }
   }
}

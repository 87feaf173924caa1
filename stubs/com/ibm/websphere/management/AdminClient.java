/*
 * Stand-in for the application server's admin client library: a connection to a running
 * server's MBeans. Only the members WebSphereUtils calls.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.ConnectorException;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public interface AdminClient {
   /**
    * @return the MBean of the server this client is connected to
    */
   ObjectName getServerMBean() throws ConnectorException;
   
   /**
    * @return the names of the server's MBeans that match name
    */
   Set queryNames(ObjectName name, QueryExp query) throws ConnectorException;
   
   /**
    * Calls an operation of one of the server's MBeans.
    */
   Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
      throws InstanceNotFoundException, MBeanException, ReflectionException, ConnectorException;
}

package com.ibm.tspm.installer.invoke.tasks;

import com.ibm.cic.agent.core.api.IInvokeContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.tspm.installer.platform.common.BaseAction;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Saves user provided props into files for future reference once they are
 * gathered on the install.
 */
public class MarshalTipProperties extends BaseAction
{
	
	public static final String MarshalTipProperties_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	
	private static final String MYCLASS = MarshalTipProperties.class.getName();
	
	/**
	 * Map to enable linkage between Admin Client Tasks properties & AGL.
	 */
	private static Map<String, String> _tipAcpToUd = null;
	
	public static final Logger _log = Logger.getLogger(MYCLASS);
	
	private String fsp = File.separator;
	
	public void run(IInvokeContext ctx, String[] args, PrintWriter log) throws Exception
	{
		setLogger(log);
		_log.entering(MYCLASS, "run");
		
		/*
		 * TIP may be passed an action to perform (install, uninstall, etc.), 
		 * followed by pairs of properties in the form of
		 * <property>
		 * <value>
		 * This is the bare minimum.  Check validity for each usage: a rollback
		 * reads the saved properties and needs none of the pairs.
		 */
		final int minArgs = 10;
		
		if (args == null)
		{
			_log.finest("Args passed into " + MYCLASS + " were null.");
			throw new Exception("Args passed into " + MYCLASS + " were null.");
		}
		
		/* 
		 * See if passed argument is to run after processing (pre_/post_).
		 * If so unset passwords and return
		 * without adding them into child responsefiles.
		 */
		if (args[0].indexOf("post_") >= 0)
		{
			_log.finest("TIP - Detected post");
			unsetPasswords(ctx);
			/* Truly return on post. */
			return;
		}
		else if (args.length < minArgs
				 && (args.length < 3 || ! args[2].trim().equalsIgnoreCase("rollback")))
		{
			_log.finest("Too few args passed into " + MYCLASS +
					" were null. Min req'd: " + minArgs);
			throw new Exception("Too few args passed into " + MYCLASS +
					" were null. Min req'd: " + minArgs);
		}
		
		/* 
		 * Expose some profile variables so the correct values can be
		 * substituted for the AGL $<user.variableName>$ constructs
		 * in the question IUs.
		 */
		if (ctx.getProfile() != null)
		{
			iuPropertyExposer(ctx.getProfile());
		}
		
		/* 
		 * Set a new args array, leaving out the command line args added before.
		 */
		String[] newArgsContainer = null;
		if (! args[2].trim().equalsIgnoreCase("rollback"))
		{
			_log.finest("TIP - Detected NOT rollback");
			newArgsContainer = new String[args.length - 3];
			System.arraycopy(args, 3, newArgsContainer, 0, newArgsContainer.length);
		}
		
		/* Determine operation requested. */
		if (args[0].indexOf("uninstall") >= 0)
		{
			_log.finest("TIP - Detected uninstall");
			if (args[2].trim().equalsIgnoreCase("rollback"))
			{
				_log.finest("TIP - Detected rollback of uninstall.");
				rollback(ctx, args, log);
			}
			else
			{
				uninstall(args[1], newArgsContainer);
			}
		}
		else if (args[0].indexOf("install") >= 0)
		{
			_log.finest("TIP - Detected install");
			install(args[1], newArgsContainer);
		}
		else
		{
			_log.finest("Unknown action passed in: " + args[0]);
			throw new Exception("Unknown action passed in: " + args[0]);
		}
	}
	
	/**
	 * The TIP CFG question page will collect passwords as part 
	 * of the install. In general, passwords should not
	 * be propogated further. This allows cleanup of passwords
	 * once we're done using them.
	 * @param ctx InvokeContext
	 */
	protected void unsetPasswords(IInvokeContext ctx)
	{
		_log.entering(MYCLASS, "unsetPasswords");
		IProfile profile = ctx.getProfile();
		
		/* To wipe out a user data variable, just set it to the same value. */
		String pwdVariable = "user.tipAdminUserPwd";
		
		profile.setUserData(pwdVariable, pwdVariable);
		
		_log.exiting(MYCLASS, "unsetPasswords");
	}
	
	private void rollback(IInvokeContext ctx, String[] args, PrintWriter log) throws Exception
	{
		try
		{
			IProfile profile = ctx.getProfile();
			
			/* Load the saved TIP properties from the etc directory. */
			PropertiesManager propsMgr = new PropertiesManager(log);
			String propsFile = args[1].trim() + fsp + "etc" + fsp + "tip.properties";
			Properties tipProps = propsMgr.loadPropertiesFromFile(propsFile);
			
			/* Set the profile path into the profile first. */
			String profilePath = tipProps.getProperty("tip.installLocation") + fsp + "profiles" + fsp + "TIPProfile";
			profile.setUserData("user.tipProfilePath", new File(profilePath).getCanonicalPath());
			iuPropertyExposer(profile);
		}
		catch (Exception e)
		{
			_log.finest("Exception caught while attempting to set user.* " +
						"variables from admin.client.properties file.\n" + e.getMessage());
			throw new Exception(e);
		}
	}
	
	/**
	 * For use during the install stage of the installer.
	 * @param installDir
	 * @param args
	 * @throws Exception
	 */
	private void install(String installDir, String[] args) throws Exception
	{		
		Properties tipProps = parseTipProperties(args);
		
		/* Write out props to etc directory. */
		String propsFile = installDir + fsp + "etc" + fsp + "tip.properties";
		PropertiesManager propsMgr = new PropertiesManager(getWriter());
		propsMgr.writePropertiesToFile(propsFile, tipProps, "These properties are set at install time.", true);
		
		/* Write out responsefile to rsp directory. */
		Properties rspFileProps = propertiesToResponseFile(tipProps);
		
		/* Get new admin client properties along the way. */
		Properties adminClProps = mapTipToAdminClientProps(rspFileProps);
		propsMgr.writePropertiesToFile(installDir + fsp + "etc" + fsp + "tip.admin.client.properties", adminClProps, null, true);
		listWithoutPassword(rspFileProps);
		propsMgr.writePropertiesToFile(installDir + fsp + "rsp" + fsp + "tip-install.rsp", rspFileProps, null, true);
		
		/* Write out uninstall rspfile values too. */
		Properties uninstallRspFileProps = new Properties();
		
		uninstallRspFileProps.put("INSTALLER_UI", "SILENT");
		uninstallRspFileProps.put("IAGLOBAL_WASUserID", tipProps.getProperty("tip.adminUser"));
		uninstallRspFileProps.put("IALOCAL_WASPassword", tipProps.getProperty("tip.adminUserPwd"));
		listWithoutPassword(uninstallRspFileProps);
		propsMgr.writePropertiesToFile(installDir + fsp + "rsp" + fsp + "tip-uninstall.rsp", uninstallRspFileProps, null, true);
	}

	/**
	 *  For use during the uninstall stage of the installer.
	 * @param installDir The installation directory of the application (e.g. $WAS_HOME).
	 * @param args Arguments containing relevant configuration information.
	 * @throws Exception If anything untoward occurs.
	 */
	private void uninstall(String installDir, String[] args) throws Exception
	{		
		Properties tipProps = parseTipProperties(args);
		
		String propsFile = installDir + fsp + "etc" + fsp + "tip.properties";
		PropertiesManager propsMgr = new PropertiesManager(getWriter());
		propsMgr.updateExistingProperties(tipProps, propsFile, true);

		/* Get new admin client properties along the way. */
		Properties updatedTipProps = mapTipToAdminClientProps(propertiesToResponseFile(tipProps));
		
		propsFile = installDir + fsp + "etc" + fsp + "tip.admin.client.properties";
		propsMgr.updateExistingProperties(updatedTipProps, propsFile, true);
		
		/* Write out uninstall rspfile values too. */
		Properties uninstallRspFileProps = new Properties();
		
		uninstallRspFileProps.put("INSTALLER_UI", "SILENT");
		uninstallRspFileProps.put("IAGLOBAL_WASUserID", tipProps.getProperty("tip.adminUser"));
		uninstallRspFileProps.put("IALOCAL_WASPassword", tipProps.getProperty("tip.adminUserPwd"));
		listWithoutPassword(uninstallRspFileProps);
		propsMgr.updateExistingProperties(uninstallRspFileProps, installDir + fsp + "rsp" + fsp + "tip-uninstall.rsp", true);
	}
	
	/**
	 * Lists the properties to standard out with the password value masked.
	 * @param props The properties to list.
	 */
	private static void listWithoutPassword(Properties props)
	{
		Properties shown = (Properties) props.clone();
		if (shown.containsKey("IALOCAL_WASPassword"))
		{
			shown.put("IALOCAL_WASPassword", "********");
		}
		shown.list(System.out);
	}
	
	/**
	 * Turn the passed in TIP properties object into a Tasks responsefile.
	 * @param properties Contains TIP properties defined in tip.properties.
	 * @return A properties object containing Admin Client Properties specific
	 *         properties.
	 */
	private Properties propertiesToResponseFile(Properties properties)
	{
		Properties rspFileProps = new Properties();
		
		/* Port bump the consolePort. */
		String consolePort = properties.getProperty("tip.consolePort");
		int portNum = Integer.parseInt(consolePort);
		
		_log.fine("tip.adminUser: " + properties.getProperty("tip.adminUser"));
		_log.fine("tip.installLocation: " + properties.getProperty("tip.installLocation"));
		
		rspFileProps.put("IAGLOBAL_WASUserID", properties.getProperty("tip.adminUser"));
		rspFileProps.put("IALOCAL_WASPassword", properties.getProperty("tip.adminUserPwd"));
		rspFileProps.put("IAGLOBAL_WC_defaulthost", String.valueOf(portNum));
		rspFileProps.put("IAGLOBAL_WC_defaulthost_secure", String.valueOf(portNum + 1));
		rspFileProps.put("IAGLOBAL_BOOTSTRAP_ADDRESS", String.valueOf(portNum + 2));
		rspFileProps.put("IAGLOBAL_SOAP_CONNECTOR_ADDRESS", String.valueOf(portNum + 3));
		rspFileProps.put("IAGLOBAL_WC_adminhost", String.valueOf(portNum + 5));
		rspFileProps.put("IAGLOBAL_WC_adminhost_secure", String.valueOf(portNum + 6));
		rspFileProps.put("IAGLOBAL_DCS_UNICAST_ADDRESS", String.valueOf(portNum + 8));
		rspFileProps.put("IAGLOBAL_ORB_LISTENER_ADDRESS", String.valueOf(portNum + 10));
		rspFileProps.put("IAGLOBAL_SAS_SSL_SERVERAUTH_LISTENER_ADDRESS", String.valueOf(portNum + 11));
		rspFileProps.put("IAGLOBAL_CSIV2_SSL_MUTUALAUTH_LISTENER_ADDRESS", String.valueOf(portNum + 12));
		rspFileProps.put("IAGLOBAL_CSIV2_SSL_SERVERAUTH_LISTENER_ADDRESS", String.valueOf(portNum + 13));
		rspFileProps.put("USER_INSTALL_DIR", properties.getProperty("tip.installLocation"));
		rspFileProps.put("IAGLOBAL_INSTALL_LOCATION_SELECTION", "create");
		rspFileProps.put("INSTALLER_UI", "SILENT");
		rspFileProps.put("LICENSE_ACCEPTED", "true");
		rspFileProps.put("IAGLOBAL_AUTHENTICATION_SVC_SELECTION", "YES");
		rspFileProps.put("IAGLOBAL_HA_SELECTED", "false");
		rspFileProps.put("IAGLOBAL_USER_REGISTRY_OBJECTSERVER_SELECTED", "false");
		rspFileProps.put("IAGLOBAL_ITM_WEB_SERVICE_SELECTED", "true");
		rspFileProps.put("CHOSEN_INSTALL_SET", "default");
		rspFileProps.put("IAGLOBAL_USER_REGISTRY_LDAP_SELECTED", "false");
		rspFileProps.put("IAGLOBAL_TIPCHART_SELECTED", "true");
		rspFileProps.put("IAGLOBAL_BACKUP_PROCEDURE_DONE", "true");
		
		return rspFileProps;
	}
	
	/**
	 * Turn cmd line args into Properties object.
	 * @param args The args passed in from eclipse to the install or uninstall commands
	 * @return Properties object containing Admin Client specific
	 *         properties.
	 */
	private Properties parseTipProperties(String[] args)
	{
		_log.entering(MYCLASS, "parseTipProperties");
		
		Properties tipProps = new Properties();
		
		_log.fine("NUMBER of props: " + args.length);
		
		/* Loop through args and set them into the properties object. */
		for (int i = 0; i < args.length; i += 2)
		{
			String key = args[i];
			if (key == null || key.trim().length() <= 0)
			{
				break;
			}
			if (args[i + 1] != null
				&& args[i + 1].trim().length() > 0
				&& !args[i + 1].trim().equals(""))
			{
				key = args[i].trim();
				tipProps.setProperty(key, args[i + 1].trim());
				if (key.equals("tip.consolePort"))
				{
					_log.fine("Found prop match: " + key + " == " + "tip.consolePort");
				}
			}
			else
			{
				_log.finer("Empty AdminClient Property value encountered.: " + args[i]);
			}
			/* If next 2 spaces aren't set, break out of the loop now. */
			if (args.length <= i + 2 || args[i + 2] == null)
			{
				break;
			}
		}
		
		_log.exiting(MYCLASS, "parseTipProperties");
		return tipProps;
	}
	
	/**
	 * Map TIP admin user from tip.properties & other props to
	 * the Admin Client Properties specific properties.
	 * @param properties Containing TIP properties defined in tip.properties.
	 * @return A properties object containing Admin Client Properties specific
	 *         properties.
	 */
	private Properties mapTipToAdminClientProps(Properties properties)
	{
		_log.entering(MYCLASS, "mapTipToAdminClientProps");
		
		Properties acProperties = new Properties();
		
		String profilePath = properties.getProperty("USER_INSTALL_DIR") + fsp + "profiles" + fsp + "TIPProfile";
		String trustStore = profilePath + fsp + "etc" + fsp + "trust.p12";
		String keyStore = profilePath + fsp + "etc" + fsp + "key.p12";
		
		_log.fine("SOAP port: " + properties.getProperty("IAGLOBAL_SOAP_CONNECTOR_ADDRESS"));
		_log.fine("TIP admin: " + properties.getProperty("IAGLOBAL_WASUserID"));
		_log.fine("Truststore: " + trustStore);
		_log.fine("Keystore: " + keyStore);
		
		InetAddress ipAddr = null;
		String hostname = null;
		String longHostname = null;
		
		try
		{
			ipAddr = InetAddress.getLocalHost();
			hostname = ipAddr.getHostName();
			longHostname = ipAddr.getCanonicalHostName();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		
		_log.fine("ipAddr: " + ipAddr.getHostAddress());
		_log.fine("hostname: " + hostname);
		_log.fine("long hostname: " + longHostname);
		_log.fine("using long hostname for the TIP AdminClient host: " + longHostname);
		
		acProperties.setProperty("host", longHostname);
		acProperties.setProperty("port", properties.getProperty("IAGLOBAL_SOAP_CONNECTOR_ADDRESS"));
		acProperties.setProperty("username", properties.getProperty("IAGLOBAL_WASUserID"));
		acProperties.setProperty("password", properties.getProperty("IALOCAL_WASPassword"));
		acProperties.setProperty("securityEnabled", "true");
		acProperties.setProperty("javax.net.ssl.trustStore", trustStore);
		acProperties.setProperty("javax.net.ssl.trustStorePassword", "WebAS");
		acProperties.setProperty("type", "SOAP");
		acProperties.setProperty("cacheDisabled", "true");
		acProperties.setProperty("autoAcceptSignerForThisConnectionOnly", "true");
		acProperties.setProperty("ssl.disable.url.hostname.verification", "true");
		acProperties.setProperty("location", "remote");
		
		_log.exiting(MYCLASS, "mapTipToAdminClientProps");
		return acProperties;
	}
	
	/**
	 * Tie profile variables to TIP admin client properties.
	 * This is necessary during an eclipse install only as 
	 * the tip.properties/admin.client.properties data isn't available
	 * until the install has taken place.
	 */
	public void createMap()
	{
		_log.entering(MYCLASS, "createMap");
		_tipAcpToUd = new HashMap<String, String>();
		
		/* TIP admin client properties. */
		_tipAcpToUd.put("tip.adminUser", "user.tipAdminUser");
		_tipAcpToUd.put("tip.adminUserPwd", "user.tipAdminUserPwd");
		_tipAcpToUd.put("tip.installLocation", "user.tipInstallLocation");
		_tipAcpToUd.put("tip.consolePort", "user.tipConsolePort");
		
		_log.exiting(MYCLASS, "createMap");
	}
	
	/**
	 * Exposes the install unit properties for later use in page descriptions.
	 * prior to the installer being launched.
	 * @param profile
	 */
	private void iuPropertyExposer(IProfile profile)
	{
		_log.entering(MYCLASS, "iuPropertyExposer");
		try
		{
			String wsadminScript = null;
			String adminAppTasksScript = null;
			String platformQuote = null;
			String escapedQuote = null;
			
			if (System.getProperty("os.name").startsWith("Windows"))
			{
				wsadminScript = new File(profile.getUserData("user.tipProfilePath") + "\\bin\\wsadmin.bat").getCanonicalPath();
				adminAppTasksScript = profile.getInstallLocation() + "\\bin\\AdminAppTasks.py";
				platformQuote = "\"";
				escapedQuote = "\\\"";
			} 
			else
			{
				wsadminScript = new File(profile.getUserData("user.tipProfilePath") + "/bin/wsadmin.sh").getCanonicalPath();
				/* Get the AdminAppTasks script. */
				adminAppTasksScript = profile.getInstallLocation() + "/bin/AdminAppTasks.py";
				platformQuote = "";
				escapedQuote = "";
			} 
			
			_log.finest("wsadmin script location: " + wsadminScript);
			profile.setUserData("user.tipWsAdminScript", wsadminScript);
			
			_log.finest("AdminAppTasks.py script location: " + adminAppTasksScript);
			profile.setUserData("user.adminAppTasksScript", adminAppTasksScript);
			
			profile.setUserData("user.platformQuote", platformQuote);
			profile.setUserData("user.escapedQuote", escapedQuote);
			
			String slashValue = (profile.getUserData("user.tipInstallLocation") +
								 "/systemApps/isclite.ear/com.ibm.tspm.console.war").replaceAll("\\\\", "/");
			profile.setUserData("user.tspmConsoleWarFileLocationFwdSlashes", slashValue);
			
		}
		catch (Exception e)
		{
			_log.severe("Exception while exposing properties: " + e.getMessage());
		}	
		_log.exiting(MYCLASS, "iuPropertyExposer");
	}
}

package com.ibm.tspm.installer.invoke.tasks;

import com.ibm.tspm.installer.invoke.messages.Messages;
import com.ibm.tspm.installer.platform.common.BaseAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads properties from file on system. Can find if they are set and set them
 * if they are.
 */
public class PropertiesManager extends BaseAction
{
	
	public static final String PropertiesManager_java_sourceCodeID = "$Id: %Z%%M%    %I%  %W%  %G%  %U% $";
	
	/**
	 * Constructor for the PropertiesManager object.
	 * @param out The print writer calling the object.
	 */
	public PropertiesManager(PrintWriter out)
	{
		setLogger(out);
	}
	
	/**
	 * Just write out the properties passed in to a file.
	 * @param propsFile The properties file to write into.
	 * @param properties Object containing properties to store into the
	 *                   preferences file.
	 * @param comments Comments that appear at the top of the properties file.
	 * @param install Set true if this is called from the install.
	 * @throws Exception When untoward things occur.
	 */
	public void writePropertiesToFile(String propsFile,
									  Properties properties,
									  String comments,
									  boolean install) throws Exception
	{
		if (propsFile == null)
		{
			throw new Exception("File name variable passed was null.");
		}
		else if (properties.isEmpty())
		{
			String msg = "Properties Object to write properties into " +
						 "properties file is empty.";
			_log.fine(msg);
			throw new Exception(msg);
		}
		else
		{
			try
			{
				File propertiesFile =
					new File(new File(propsFile.trim()).getCanonicalPath());
				
				FileOutputStream fos = null;
				if (!propertiesFile.exists())
				{
					_log.finest("Properties file " +
								propertiesFile +
								" does not exist.");
					
					/* On uninstall there is nothing to remove from a missing file. */
					if (!install)
					{
						throw new FileNotFoundException(propertiesFile.getPath());
					}
					
					/* Add the file structure as it may not exist. */
					File parentDir = propertiesFile.getParentFile();
					if (!parentDir.exists())
					{
						_log.finest("Directory " +
									propertiesFile.getParent() +
									" does not exist.  Creating.");
						parentDir.mkdirs();
					}
					if (!parentDir.isDirectory())
					{
						_log.finest("Parent is not a directory and is " +
									"supposed to be - " +
									parentDir.getAbsolutePath());
						parentDir.delete();
						parentDir.mkdirs();
					}
					
					if (!propertiesFile.exists())
					{
						_log.finest("File " +
									propertiesFile.getAbsoluteFile() +
									" does not exist, creating.");
						boolean result = propertiesFile.createNewFile();
						
						if (! result)
						{
							_log.finest("File create failed.");
						}
					}
					
					comments = "This file is a repository for application server " +
							   "information used by the (un)installer.\n\n" +
							   "#" + comments;
					fos = new FileOutputStream(propertiesFile);
				}
				else
				{
					_log.finest("Properties file " +
								propertiesFile.getAbsolutePath() +
								" exists.");
					
					properties = updateExistingProperties(properties, 
														  propsFile, 
														  install);
					
					fos = new FileOutputStream(propertiesFile);
				}
				try
				{
					properties.store(fos, comments);
				}
				finally
				{
					fos.close();
				}
				
				if (properties.isEmpty())
				{
					_log.finest("Properties file: " +
								propsFile +
								" is empty.  Will leave empty.");
				}
			}
			catch (FileNotFoundException fnfe)
			{
				/* On uninstall a missing file is only logged. */
				if (install)
				{
					_log.severe(Messages.getFormattedString(
						"ERR_MSG_FILE_NOT_FOUND_EXCEPT", new Object[] { propsFile }));
					throw new Exception(fnfe.getMessage());
				}
				else
				{
					_log.finer("Properties file not found on uninstall. Could have " +
							   "been cleaned up already.");
				}
			}
			catch (IOException ioe)
			{
				_log.severe(Messages.getFormattedString(
						"ERR_MSG_IOEXCEPT_FILE_LOAD", new Object[] { propsFile }));
				throw new Exception(ioe.getMessage());
			}
		}
	}
	
	/**
	 * Load properties from file passed in.
	 * @param propsFile The properties file to load from.
	 * @return The properties object.
	 * @throws Exception Untoward behaviour.
	 */
	public Properties loadPropertiesFromFile(String propsFile) throws Exception
	{
		if (propsFile == null)
		{
			throw new Exception(Messages.getString("ERR_MSG_FILENAME_VAR_PASSED_NULL"));
		}
			
		Properties properties = new Properties();
		try
		{
			File propertiesFile = new File(propsFile);
			
			FileInputStream fis = new FileInputStream(propertiesFile.getAbsolutePath());
			try
			{
				properties.load(fis);
			}
			finally
			{
				fis.close();
			}
			return properties;
		}
		catch (FileNotFoundException fnfe)
		{
			_log.severe(Messages.getFormattedString(
				"ERR_MSG_FILE_NOT_FOUND_EXCEPT", new Object[] { propsFile }));
			throw new Exception(fnfe.getMessage());
		}
		catch (IOException ioe)
		{
			_log.severe(Messages.getFormattedString(
				"ERR_MSG_IOEXCEPT_FILE_LOAD", new Object[] { propsFile }));
			throw new Exception(ioe.getMessage());
		}
	}
	
	/**
	 * Update existing properties with new values.
	 * @param newProperties An object containing the new properties desired.
	 * @param propsFile The file to be updated.
	 * @param install Set true if this is called from the install. Set false if this is
	 *                called from the uninstall stage.
	 * @return properties after the update operation has taken place.
	 * @throws Exception 
	 */
	public Properties updateExistingProperties(Properties newProperties,
											   String propsFile,
											   boolean install) throws Exception
	{
		FileOutputStream fos = null;
		if (newProperties == null || propsFile == null)
		{
			String msg = Messages.getString("ERR_MSG_PROPS_FILE_NULL");
			_log.fine(msg);
			throw new Exception(msg);
		}
		else
		{
			if (!new File(propsFile).exists())
			{
				new File(new File(propsFile).getParent()).mkdirs();
				new File(propsFile).createNewFile();
			}
			
			Properties savedProps = loadPropertiesFromFile(propsFile);
			
			Enumeration propEnum = newProperties.propertyNames();
			String key = null;
			
			while (propEnum.hasMoreElements())
			{
				key = String.valueOf(propEnum.nextElement());
				if (install)
				{
					if (savedProps.containsKey(key))
					{
						_log.finest("Property: " + key + " exists. Updating.");
						savedProps.setProperty(key, newProperties.getProperty(key));
					}
					else
					{
						_log.finest("Property: " + key + " does not exist. Adding.");
						savedProps.setProperty(key, newProperties.getProperty(key));
					}
				}
				else
				{
					savedProps.remove(key);	
				}
			}
			fos = new FileOutputStream(propsFile);
			try
			{
				savedProps.store(fos, "");
				fos.flush();
			}
			finally
			{
				fos.close();
			}
			
			return savedProps;
		}
	}
}

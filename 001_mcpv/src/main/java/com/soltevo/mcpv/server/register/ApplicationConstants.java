package com.soltevo.mcpv.server.register;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 
 * Application wide constants.
 * 
 * 
 */
public class ApplicationConstants {

	/**
	 * This must stay above the constants. Static fields initialize in textual order, so the load
	 * below has to run before any getProperty.
	 */
	private final static Properties properties = new Properties();
	static {
		InputStream inputStream = ApplicationConstants.class.getClassLoader().getResourceAsStream ("application.properties");
		try {
			// An IOException is only printed. Every property-backed constant then reads null, as
			// does any key missing from the file.
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * This will be used as the name of the MetroCluster ESX plugin zip file.
	 */
	public static String ZIP_FILE_NAME = properties.getProperty("metrocluster_zip_file_name");

	/**
	 * This will be used as the vSphere client serenity value.
	 */
	public static String VSPHERE_CLIENT_SERENITY = properties.getProperty("vsphere_client_serenity");
	
	/**
	 * This will be used as the SSL algorithm name.
	 */
	public static String SSL_ALGORITHM_NAME = properties.getProperty("ssl_algorithm_name");

	/**
	 * Unlike the constants further down, these property-backed fields are not final and can be
	 * reassigned.
	 */
	public static String VCENTER_SERVER_EXTENSIBILITY = properties.getProperty("vcenter_server_extensibility");

	/**
	 * Key of the plugin registered with vCenter.
	 **/
	public static String KEY = properties.getProperty("mcez_key_name"); 

	public static String REGISTER_GWT_CLIENT_WITH_VCENTER = properties.getProperty("register_gwt_client_with_vcenter");
	public static String REGISTER_FLEX_CLIENT_WITH_VCENTER = properties.getProperty("register_flex_client_with_vcenter");

	/**
	 * Role names.
	 */
	public static final String MCPV_READ_ONLY_ROLE = "MCPV Read Only";
	/**
	 * The role names are fixed here, not read from the properties file.
	 */
	public static final String MCPV_OPERATOR_ROLE = "MCPV Operator";
	public static final String MCPV_ADMIN_ROLE = "MCPV Admin"; 


	/**
	 * Delimiters of the placeholders in ASUP messages.
	 */
	public static final String LEFT_CURLY_BRACKET = "{";
	/**
	 * formatMessage builds placeholders from these, e.g. index 2 gives "{2}".
	 */
	public static final String RIGHT_CURLY_BRACKET = "}";


	/**
	 * The message templates below are null when their key is absent from application.properties.
	 */
	public static final String ADD_STORAGE_SYSTEM = properties.getProperty("add_storage_system_success_message");
	public static final String MODIFY_STORAGE_SYSTEM = properties.getProperty("modify_storage_system_success_message");
	public static final String REMOVE_STORAGE_SYSTEM = properties.getProperty("remove_storage_system_success_message");
	

	/**
	 * These values will be used in AutoSupport EMS messages.
	 */
	public static final String ASUP_EVENT_SOURCE = properties.getProperty("asup_eventSource");
	public static final String ASUP_VERSION = properties.getProperty("asup_version");
	
	public static final String TAKE_OVER_STARTED = properties.getProperty("take_over_started_message");
	public static final String TAKE_OVER_SUCCESSFUL = properties.getProperty("take_over_successful_message");
	public static final String TAKE_OVER_FAILED = properties.getProperty("take_over_failed_message");
	
	public static final String GIVE_BACK_STARTED = properties.getProperty("give_back_started_message");
	public static final String GIVE_BACK_SUCCESSFUL = properties.getProperty("give_back_successful_message");
	public static final String GIVE_BACK_FAILED = properties.getProperty("give_back_failed_message");


}

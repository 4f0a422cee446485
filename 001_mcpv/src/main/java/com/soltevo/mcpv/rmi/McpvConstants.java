/*
 * Shared string constants: message keys for storage controller add, edit and giveback errors, plus
 * a host-systems label and the log directory path.
 */
package com.soltevo.mcpv.rmi;

public interface McpvConstants {
    // message keys for storage controller errors
    public static final String DUPLICATE_CONTROLLER_ERROR_MESSAGE = "add.storageController.duplicateController";
    public static final String CONTROLLER_NOT_FOUND_ERROR_MESSAGE = "add.storageController.controllerNotFound";
    public static final String AUTHENTICATION_FAILURE_ERROR_MESSAGE = "add.storageController.authenticationFailure";
    public static final String SERVER_ERROR_MESSAGE = "add.storageController.serverError";

    public static final String HOST_SYSTEMS = "Host Systems";
    /**
     * The trailing slash matters because the log export servlet passes this to
     * FilenameUtils.getPath, which keeps "logs/" but would return an empty path for "logs".
     */
    public static final String LOG_DIRECTORY = "logs/";

    // key value for edit controller case.
    public static final String HAS_NO_MANAGEMENT_IP = "edit.storageController.hasNoManagementIp";
    
    public static final String GIVEBACK_ERROR = "storageController.giveback";
    
}

package com.soltevo.mcpv.server.asup;

/**
 *  enum to keep the AutoSupport Error Messages Category  
 * 
 */
public enum AsupCategoryEnum {

	/**
	 * The string is the category text sent in the EMS category field.
	 */
	CONFIGURATION("Configuration"),
	FAIL_OVER("Failover");

	private final String asupCategory;

	private AsupCategoryEnum(String asupCategory) {
		this.asupCategory = asupCategory;
	}

	public String getasupCategory() {
		return asupCategory;
	}


}

package com.soltevo.mcpv.server.asup;

/**
 * enum to keep the AutoSupport Error Messages Log  
 * 
 */
public enum AsupLogEnum {

	DEBUG(0x7),
	INFO(0x6),
	ERROR(0x3),
	FATAL(0x2);
	
	private final int asupEmsLevel;
	
	private AsupLogEnum(int asupEmsLevel){
		this.asupEmsLevel = asupEmsLevel;
	}
	
	/**
	 * Returns decimal text, e.g. ERROR (0x3) gives "3", which is sent as log-level.
	 */
	public String asupEmsLevel () {
		return Integer.toString(asupEmsLevel);
	}
}

/*
 * Reads title, vendor, version and build date from the main attributes of a jar manifest. Each
 * attribute that is absent falls back to its own default, and all four use defaults when no
 * manifest stream is given. The values are fixed at construction and the getters only return them.
 */
package com.soltevo.mcpv.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Version 
{
	private static final String DEF_VERSION = "";
	private static final String DEF_VENDOR = "NetApp, Inc.";
	private static final String DEF_TITLE = "MetroCluster plug-in for vSphere";
	private static final String DEF_BUILDDATE = "";
	
	private final String title;
	private final String vendor;
	private final String version;
	private final String buildDate;

	/**
	 * Class.getResourceAsStream returns null when no manifest is found on the classpath, which
	 * leads to the all-defaults branch.
	 */
	public Version() throws IOException
	{
		this(Version.class.getResourceAsStream("/META-INF/MANIFEST.MF"));
	}
	
	/**
	 * Takes ownership of the stream and closes it once the manifest has been parsed.
	 */
	public Version(InputStream stream) throws IOException
	{
		if (stream == null)
		{
			this.title = DEF_TITLE;
			this.vendor = DEF_VENDOR;
			this.version = DEF_VERSION;
			this.buildDate = DEF_BUILDDATE;
		}
		else
		{
			Manifest manifest = new Manifest(stream);
			stream.close();
	        Attributes attributes = manifest.getMainAttributes();
	        this.title = getManifestAttr(attributes, "Implementation-Title", DEF_TITLE);
	        this.vendor = getManifestAttr(attributes, "Implementation-Vendor", DEF_VENDOR);
	        this.version = getManifestAttr(attributes, "Implementation-Version", DEF_VERSION);
	        // custom attribute in our manifest file
	        this.buildDate = getManifestAttr(attributes, "Built-Date", DEF_BUILDDATE);
		}
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getVendor()
	{
		return this.vendor;
	}
	
	public String getVersion()
	{
		return this.version;
	}
	
	public String getBuildDate()
	{
		return this.buildDate;
	}
	
    /**
     * Only an absent attribute gets the default; an attribute present with an empty value is
     * returned as the empty string.
     */
    private String getManifestAttr(Attributes attributes, String name, String def)
    {
   	 	String value = attributes.getValue(name);
    	return value == null ? def : value;
    }
}

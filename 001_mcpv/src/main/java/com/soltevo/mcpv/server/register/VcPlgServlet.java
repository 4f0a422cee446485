/*
 * Answers GET requests with an XML plugin descriptor for the vSphere Client. It turns the request
 * URL into a service base URL, reads version, title and vendor from the web application's
 * manifest, and builds a scriptConfiguration document whose extension entry points at mcpv.html
 * under that base. The document is written indented to the response, and also to the debug log
 * when debug logging is on.
 */
package com.soltevo.mcpv.server.register;

import com.jamesmurty.utils.XMLBuilder;
import com.soltevo.mcpv.data.PrivId;
import com.soltevo.mcpv.util.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;

import org.apache.log4j.Logger;

/**
 * vCenter Servlet used to return plugin xml to the vSphere Client.
 * 
 *
 */
public class VcPlgServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(VcPlgServlet.class);

    @Override
    protected void doGet(HttpServletRequest pReq, 
                    HttpServletResponse pResp) throws ServletException, 
                                                    IOException {

        StringBuffer reqURL = pReq.getRequestURL();
        logger.debug("Request URL: " + reqURL);

        // The trailing slash is trimmed first so that lastIndexOf finds the slash before the last
        // path segment: a URL ending in /app/plugin/ becomes /app/plugin, which gives a service
        // URL ending in /app.
        if (reqURL.toString().endsWith("/")) {
            reqURL.setLength(reqURL.length() - 1);
        }

        String serviceURL = 
            reqURL.substring(0, reqURL.lastIndexOf("/"));
        logger.debug("Service URL: " + serviceURL);

        PrintWriter out = pResp.getWriter();
        
        // Any failure while building or writing the descriptor is logged and rethrown as a
        // ServletException.
        try {
            writePlugin(out, serviceURL);
        } catch (Exception e) {
            logger.error("Exception writing registration", e);
            throw new ServletException("Exception writing registration", e);
        }
    }
 

    /**
     * Writes the plugin xml out using an <code>XMLBuilder</code>.
     * 
     * @param pWriter
     * @param pUrl
     * @throws Exception
     */
    private void writePlugin(PrintWriter pWriter, String pUrl) 
                    throws Exception {

        ServletContext application = getServletConfig().getServletContext();
        InputStream inputStream = 
            application.getResourceAsStream("/META-INF/MANIFEST.MF");

        // Version parses the manifest stream and supplies the version attribute, the name, the
        // description and the vendor used below.
        Version version = new Version(inputStream);
        logger.info("VcPlgServlet - Version: " + version.getVersion());

        // Each up() returns to the parent element. The indentation follows the nesting, and the
        // last up() closes extension, leaving the builder at scriptConfiguration.
        XMLBuilder builder = XMLBuilder.create("scriptConfiguration")
            .a("version", version.getVersion())
            .e("key").t(ApplicationConstants.KEY).up()
            .e("name").t(version.getTitle()).up()
            .e("description").t(version.getTitle()).up()
            .e("vendor").t(version.getVendor()).up()
            .e("supportNonSecureCommunication").t("true").up()
            .e("extension").a("parent", "InventoryView.Cluster").a("privilege", PrivId.MCP_ACCESS_PRIVID.getId())
                .e("url").a("display", "modalwindow").t(pUrl + "/mcpv.html").up()
                .e("title").a("locale", "en").t("MetroCluster").up()
            .up();

        Properties outputProperties = new Properties();
        outputProperties.put(OutputKeys.INDENT, "yes");
        // This key is the Apache XSLT output property for indent width; together with INDENT it
        // makes the output use two-space indentation.
        outputProperties.put("{http://xml.apache.org/xslt}indent-amount", 
                             "2");
        // The string copy is built only when debug logging is enabled, so in that case the builder
        // is serialized twice.
        if (logger.isDebugEnabled()) {
            StringWriter sw = new StringWriter();
            builder.toWriter(sw, outputProperties);

            logger.debug("Plugin:\n" + sw.toString());
        }

        builder.toWriter(pWriter, outputProperties);
    }
}

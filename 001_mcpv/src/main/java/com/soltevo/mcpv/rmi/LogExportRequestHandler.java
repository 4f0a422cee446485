package com.soltevo.mcpv.rmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class LogExportRequestHandler extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger _logger = Logger.getLogger(LogExportRequestHandler.class);
    private static final Format FILE_NAME_DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * LogExportRequestHandler constructor.
     */
    public LogExportRequestHandler() {
        super();
    }

    /**
     * An overloaded doGet(HttpServletRequest,HttpServletResponse), which just calls doPost.
     * 
     * @param req
     *            HttpServletRequest
     * @param resp
     *            HttpServletResponse
     * @exception ServletException
     *                If error occurs
     * @exception IOException
     *                If error occurs
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        // GET and POST behave the same, so either method triggers the export.
        doPost(req, resp);
    }

    /**
     * Zips the log directory and sends the archive to the client.
     * 
     * @param req
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @exception ServletException
     *                If error occurs
     * @exception IOException
     *                If error occurs
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse response)
        throws ServletException, IOException {

        _logger.info("Executing the dopost method to collect logs of mcpv.");
        // getPath keeps the directory part of the constant. The relative "logs/" resolves against
        // the process working directory.
        final File dir = new File(FilenameUtils.getPath(McpvConstants.LOG_DIRECTORY));

        _logger.debug("Absolute path of log directory: " + dir.getAbsolutePath());

        File tempZipFile = null;
        try {
            // A unique temp name keeps concurrent exports from writing to the same archive.
            tempZipFile = File.createTempFile("mcpvLog", ".zip");
        } catch (IOException e) {
            _logger.error("Error in create temp file : " + e.getMessage());
            throw e;
        }
        File zippedLogFiles = new LogZipper().getZippedFile(dir.getAbsolutePath(),
            tempZipFile.getAbsolutePath());

        // Headers must be set before the body is copied, because writing output commits the
        // response.
        response.setContentType("application/zip");

        String timestamp;
        // SimpleDateFormat is not thread-safe, and requests may run at the same time.
        synchronized (FILE_NAME_DATE_FORMAT) {
            timestamp = FILE_NAME_DATE_FORMAT.format(Calendar.getInstance().getTime());
        }
        // The timestamp follows FILE_NAME_DATE_FORMAT, so each download gets a distinct name
        // ordered by time.
        String contentDisposition = String.format("inline; filename=mcpv_logs_%s.zip;", timestamp);
        response.setHeader("Content-Disposition", contentDisposition);
        // The length is sent as an int, so it is only accurate for archives below 2 GiB.
        response.setContentLength((int) zippedLogFiles.length());

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(zippedLogFiles);
            IOUtils.copy(fileInputStream, response.getOutputStream());
            response.getOutputStream().flush();
        } finally {
            // closeQuietly accepts null when opening failed and hides close errors.
            IOUtils.closeQuietly(fileInputStream);

            // Delete the temporary zip file, also when sending it failed
            FileUtils.forceDelete(zippedLogFiles);
        }
    }
}

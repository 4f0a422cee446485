package com.soltevo.mcpv.rmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Zips the files of a directory into one archive.
 */
public class LogZipper {
    private static final Logger _logger = Logger.getLogger(LogZipper.class);

    /**
     * Zips the files directly under dir into zipFile.
     * 
     * @param dir
     *            the directory whose files are zipped
     * @param zipFile
     *            the path of the archive to write
     * @return the archive
     * @exception IOException
     *                If error occurs
     */
    public File getZippedFile(String dir, String zipFile) throws IOException {
        File zip = new File(zipFile);
        File[] files = new File(dir).listFiles();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            if (files != null) {
                for (File file : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    _logger.debug("Adding to the log archive: " + file.getName());
                    out.putNextEntry(new ZipEntry(file.getName()));
                    FileInputStream in = new FileInputStream(file);
                    try {
                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    out.closeEntry();
                }
            }
        } finally {
            out.close();
        }
        return zip;
    }
}

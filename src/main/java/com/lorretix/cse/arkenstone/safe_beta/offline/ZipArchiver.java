package com.lorretix.cse.arkenstone.safe_beta.offline;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;

public class ZipArchiver {

    /**
     * Opens the zip at targetLocation and extracts it into extractTo, supplying the password only
     * when the archive reports it is protected.
     */
    public static void addPasswordToZip(String targetLocation, String extractTo, String password) throws ZipException, CloneNotSupportedException {

        // initiate ZipFile object with the path/name of the zip file.
        ZipFile zipFile = new ZipFile(targetLocation);

        // if zip file is password protected then set the password
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }

        zipFile.extractAll(extractTo);

    }

    /**
     * Zips a single file or a whole directory into targetLocation; a path that is neither is
     * silently skipped, and any failure is only printed.
     */
    public static void zipFileOrDirectory(String sourcePath, String targetLocation, String password) {

        try {
            // Parameters for the files added to the zip file
            ZipParameters parameters = new ZipParameters();

            // Set compression method to deflate compression
            parameters.setCompressionMethod(8);

            // Set compression level
            parameters.setCompressionLevel(5);

            // set the password provided by user for zip file
            if (password.length() > 0) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(99);
                parameters.setAesKeyStrength(3);
                parameters.setPassword(password);
            }

            ZipFile zipFile = new ZipFile(targetLocation);

            File toBeZipped = new File(sourcePath);

            // add the file or folder to the zip file
            if (toBeZipped.isFile()) {
                // Files and directories need different add calls, so the type is checked first.
                zipFile.addFile(toBeZipped, parameters);
            } else if (toBeZipped.isDirectory()) {
                zipFile.addFolder(toBeZipped, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

package com.lorretix.cse.arkenstone.safe_beta.offline;

import g.b.a.a.c_2;
import g.b.a.c.a;
import g.b.a.e.m;

import java.io.File;

public class ZipArchiver {

    /**
     * Opens the zip at targetLocation and extracts it into extractTo, supplying the password only
     * when the archive reports it is protected.
     */
    public static void addPasswordToZip(String targetLocation, String extractTo, String password) throws a, CloneNotSupportedException {

        // initiate ZipFile object with the path/name of the zip file.
        c_2 zipFile = new c_2(targetLocation);

        // if zip file is password protected then set the password
        if (zipFile.i()) {
            zipFile.k(password);
        }

        zipFile.g(extractTo);

    }

    /**
     * Zips a single file or a whole directory into targetLocation; a path that is neither is
     * silently skipped, and any failure is only printed.
     */
    public static void zipFileOrDirectory(String sourcePath, String targetLocation, String password) {

        try {
            // Parameters for the files added to the zip file
            m parameters = new m();

            // Set compression method to deflate compression
            parameters.s(8);

            // Set compression level
            parameters.r(5);

            // set the password provided by user for zip file
            if (password.length() > 0) {
                parameters.u(true);
                parameters.v(99);
                parameters.q(3);
                parameters.w(password);
            }

            c_2 zipFile = new c_2(targetLocation);

            File toBeZipped = new File(sourcePath);

            // add the file or folder to the zip file
            if (toBeZipped.isFile()) {
                // Files and directories need different add calls, so the type is checked first.
                zipFile.a(toBeZipped, parameters);
            } else if (toBeZipped.isDirectory()) {
                zipFile.c(toBeZipped, parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

/*
 * Gathers file paths under a base folder, then either writes them into a zip archive or copies
 * them to another folder. generateFileList must run first: it walks the given file or tree and
 * fills the shared fileList with paths relative to the base folder. zipIt and copyFile only
 * iterate that list, so without it they produce an empty archive or copy nothing. Errors in either
 * output step are logged, not thrown.
 */
package com.obbetia.connect.healthmanager.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the files under a source folder (the log files and the copied database) and packs them
 * into one zip archive, or copies them into another folder.
 */
public class AppZip {

    private static final String TAG = AppZip.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(AppZip.class);

    private final String sourceFolder;
    /** Paths of the collected files, relative to the source folder. */
    private final List<String> fileList = new ArrayList<String>();

    public AppZip(String sourceFolder) {
        // Stored as an absolute path so the prefix test in getRelativePath compares like with like
        // against File.getAbsolutePath.
        this.sourceFolder = new File(sourceFolder).getAbsolutePath();
    }

    /** Adds the file, or every file below the folder; a missing path adds nothing. */
    public void generateFileList(File node) {
        if (node == null || !node.exists()) {
            return;
        }
        if (node.isFile()) {
            String entry = getRelativePath(node);
            // Skipping a path already listed keeps zip entry names unique; ZipOutputStream rejects
            // a second entry with the same name by throwing, which would end zipIt.
            if (!fileList.contains(entry)) {
                fileList.add(entry);
            }
        } else if (node.isDirectory()) {
            // list() returns null when the folder cannot be read; such a folder adds nothing.
            String[] children = node.list();
            if (children != null) {
                for (String child : children) {
                    generateFileList(new File(node, child));
                }
            }
        }
    }

    public int getFileListCount() {
        return fileList.size();
    }

    /** Writes the collected files into the zip file, under their relative paths. */
    public void zipIt(String zipFile) {
        String zipPath = new File(zipFile).getAbsolutePath();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[8192];
            for (String entry : fileList) {
                File file = new File(sourceFolder, entry);
                // Skips the archive itself when it lies inside the base folder, so it is not
                // packed into itself, and skips paths that are no longer regular files.
                if (file.getAbsolutePath().equals(zipPath) || !file.isFile()) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(entry));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
            log.info(TAG + " zipIt : " + fileList.size() + " files into " + zipFile);
        } catch (IOException e) {
            log.error(TAG + " zipIt error : " + e.getMessage());
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    log.error(TAG + " zipIt close error : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Copies each collected file from sourceDirectory into destinationDirectory, keeping its
     * relative path. A file that fails is logged and the others are still copied.
     */
    public void copyFile(String destinationDirectory, String sourceDirectory) {
        byte[] buffer = new byte[8192];
        for (String entry : fileList) {
            File source = new File(sourceDirectory, entry);
            // Example: entry logs/app.log with destination /backup becomes /backup/logs/app.log,
            // and /backup/logs is created first if it is missing.
            File target = new File(destinationDirectory, entry);
            InputStream in = null;
            OutputStream out = null;
            try {
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                in = new FileInputStream(source);
                out = new FileOutputStream(target);
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                log.error(TAG + " copyFile error for " + entry + " : " + e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    log.error(TAG + " copyFile close error : " + e.getMessage());
                }
            }
        }
    }

    private String getRelativePath(File file) {
        String path = file.getAbsolutePath();
        // Adding the separator keeps a sibling such as /data/appx from matching base /data/app;
        // for base /data/app, /data/app/logs/a.log gives logs/a.log.
        if (path.startsWith(sourceFolder + File.separator)) {
            return path.substring(sourceFolder.length() + 1);
        }
        // A file outside the base folder is listed by its bare name, so two such files with the
        // same name collapse into one entry.
        return file.getName();
    }
}

/*
 * Creates, lists, searches and deletes files under the external storage root, mostly in a
 * "supercanteen" folder. Each path is built from getSDCardDir, which throws IOException when
 * storage is not mounted. The instance is a lazy singleton, but the Context is a separate static
 * set by initContext, which must run before deleteFile, deleteFiles or getPackageDir. The cache,
 * upgrade and crash-log getters create their folder on first use, add an empty ".nomedia" file and
 * return null if the folder cannot be made.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telvevex.supercanteen.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalDiskManager {
    private static final String TAG = "LocalDiskManager";
    private static LocalDiskManager instance;
    /**
     * Null until initContext runs; it is read for error strings and the package name.
     */
    private static Context mAppContext;

    private LocalDiskManager() {
    }

    /**
     * Sets the application context used to resolve string resources and the
     * package name. Call this before using any method that needs the context.
     *
     * @param applicationContext The application context.
     */
    public final static void initContext(Context applicationContext) {
        mAppContext = applicationContext;
    }

    /**
     * The inner null check runs under the lock, so two threads that both saw null do not each
     * create an instance.
     */
    public static LocalDiskManager getInstance() {
        if (instance == null) {
            synchronized (LocalDiskManager.class) {
                if (instance == null) {
                    instance = new LocalDiskManager();
                }
            }
        }
        return instance;
    }

    public final File createExternalDir(String dir) throws IOException {
        // For dir "images" this is "<storage root>/supercanteen/images".
        File externalDir = new File(String.format("%1$s/%2$s/%3$s", getSDCardDir(),
                "supercanteen", dir));
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }
        // chmod runs on every call, also for a folder that already existed.
        grantPermission(externalDir);
        return externalDir;
    }

    /**
     * Counts regular files at any depth but not folders. Two files plus a subfolder holding three
     * gives 5; an empty or unreadable folder gives 0.
     */
    final int countSubFiles(File dir) {
        int size = 0;
        File[] subFiles = dir.listFiles();
        if (subFiles != null && subFiles.length > 0) {
            for (File f : subFiles) {
                if (f.isFile()) {
                    size++;
                } else if (f.isDirectory()) {
                    size += countSubFiles(f);
                }
            }
        }
        return size;
    }

    /**
     * Lists direct children only and never returns null: a null, non-directory or unreadable dir
     * gives an empty list. Both returned list forms reject add and remove.
     */
    public final List<File> retrieveFiles(File dir) {
        List<File> fileList = null;
        if (dir != null && dir.isDirectory()) {
            File[] fileArray = dir.listFiles();
            if (fileArray != null) {
                fileList = Arrays.asList(fileArray);
            }
        }
        if (fileList == null) {
            fileList = Collections.emptyList();
        }
        return fileList;
    }

    /**
     * Null and missing files do nothing. File.delete cannot remove a non-empty folder, so that
     * case ends as an IOException.
     */
    public final void deleteFile(File file) throws IOException {
        if (file != null) {
            if (file.exists() && !file.delete()) {
                throw new IOException(mAppContext.getString(R.string.remove_file_failed));
            }
        }
    }

    /**
     * Gives "<storage root>/<package name>" without creating it.
     */
    public final File getPackageDir() throws IOException {
        File dir = new File(getSDCardDir(), mAppContext.getPackageName());
        return dir;
    }

    /**
     * Deletes direct children only and keeps going past failures, then throws one IOException at
     * the end if any failed. Subfolders that still hold files fail, and dir itself remains.
     */
    public final void deleteFiles(File dir) throws IOException {
        boolean hasException = false;
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        deleteFile(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                        hasException |= true;
                    }
                }
            }
        }
        if (hasException) {
            throw new IOException(mAppContext.getString(R.string.partial_delete_error));
        }
    }

    /**
     * The declared IOException comes only from getSDCardDir. A failed mkdirs returns null instead,
     * so callers must check for null.
     */
    public final File getCacheDir(String dir) throws IOException {
        File cacheDir = null;
        File dirFromWeidian = new File(String.format("%1$s/%2$s/%3$s", getSDCardDir(),
                "supercanteen", "cache"));
        cacheDir = new File(dirFromWeidian, dir);
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e("", "Unable to create external cache directory");
                cacheDir = null;
            } else {
                try {
                    // The empty ".nomedia" file makes the Android media scanner skip this folder.
                    // It is made only with a new folder, and a failure to make it is only logged.
                    File noMedia = new File(cacheDir, ".nomedia");
                    noMedia.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Can't create \".nomedia\" file in external cache directory");
                }
            }
        }
        return cacheDir;
    }

    public final File getApkDownloadDir() throws IOException {
        File downloadDir = new File(String.format("%1$s/%2$s/%3$s", getSDCardDir(),
                "supercanteen", "upgrade"));
        if (!downloadDir.exists()) {
            if (!downloadDir.mkdirs()) {
                Log.e("", "Unable to create external cache directory");
                downloadDir = null;
            } else {
                try {
                    File noMedia = new File(downloadDir, ".nomedia");
                    noMedia.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Can't create \".nomedia\" file in external cache directory");
                }
            }
        }
        return downloadDir;
    }

    /**
     * The path is "<storage root>/supercanteen/log/crash", handled the same way as getCacheDir.
     */
    public final File getCrashLogDir() throws IOException {
        File dirFromWeidian = new File(String.format("%1$s/%2$s/%3$s", getSDCardDir(),
                "supercanteen", "log"));
        File logDir = new File(dirFromWeidian, "crash");
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                Log.e("", "Unable to create external log directory");
                logDir = null;
            } else {
                try {
                    File noMedia = new File(logDir, ".nomedia");
                    noMedia.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Can't create \".nomedia\" file in external log directory");
                }
            }
        }
        return logDir;
    }

    /**
     * Locks on the singleton so the exists check and the create do not race. The parent folder
     * must already exist, or createNewFile throws.
     */
    final void ensureCreateFile(File file) throws IOException {
        synchronized (this) {
            if (file != null && !file.exists()) {
                file.createNewFile();
            }
        }
    }

    final void ensureCreateDir(File dir) {
        synchronized (this) {
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
                // Unlike createExternalDir, chmod runs only for a newly made folder.
                grantPermission(dir);
            }
        }
    }

    /**
     * Finds files at any depth whose base name contains name. A valid dir gives a growable
     * ArrayList; anything else gives an immutable empty list.
     */
    final List<File> findMatchedFiles(File directory, String name) {
        List<File> matchedFiles = null;
        if (directory != null && directory.exists() && directory.isDirectory()) {
            matchedFiles = new ArrayList<File>(10);
            internalFindMatchedFiles(matchedFiles, directory, name);
        } else {
            matchedFiles = Collections.emptyList();
        }
        return matchedFiles;
    }

    private final void internalFindMatchedFiles(List<File> matchedFiles, File directory, String name) {
        File[] filesArr = directory.listFiles();
        if (filesArr != null) {
            for (File file : filesArr) {
                if (file.isFile()) {
                    // Compare against the file name without its extension
                    String fileName = file.getName().replaceFirst("^(.*)(?:\\.\\w+$)", "$1");
                    // The match is case-sensitive, and an empty name matches every file.
                    if (fileName.contains(name)) {
                        matchedFiles.add(file);
                    }
                } else {
                    // Non-files are searched as folders. listFiles gives null for anything else,
                    // and the check above skips it.
                    internalFindMatchedFiles(matchedFiles, file, name);
                }
            }
        }
    }

    /**
     * Starts a "chmod 755" process on the file's absolute path. A failure to launch is only logged, not
     * thrown.
     */
    public final void grantPermission(File file) {
        try {
            // The process is not waited for, so the mode may not be applied yet when this returns.
            Runtime.getRuntime().exec(new String[] {"chmod", "755", file.getAbsolutePath()});
        } catch (IOException e) {
            Log.e(TAG, "GRANT permission 755 to file [" + file.getName() + "] failed!");
        }
    }

    public final boolean isSDCardMounted() {
        String status = Environment.getExternalStorageState();
        // A read-only mount has a different state, so it counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    public final File getSDCardDir() throws IOException {
        if (!isSDCardMounted()) {
            throw new IOException("无法访问 SD 卡");
        }
        File file = Environment.getExternalStorageDirectory();
        return file;
    }
}

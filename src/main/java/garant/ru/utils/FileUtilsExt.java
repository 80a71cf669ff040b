package garant.ru.utils;

import android.content.Context;
import android.content.res.AssetManager;

import garant.ru.LibPlist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.reznic.net.Utils;

/**
 * File helpers of the document install: folders, recursive delete, copying a folder out of the
 * assets, and unzipping a document archive. Failures are logged, not thrown.
 */
public class FileUtilsExt {

    private static final int BUFFER_SIZE = 64 * 1024;

    /** Creates the folder and any missing parents. */
    public static boolean createFolder(String dir) {
        File folder = new File(dir);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Creates the folder name inside parent, for example ("Bin/100001/", "100001NODEIDX"). */
    public static boolean createFolder(String parent, String name) {
        return createFolder(new File(parent, name).getPath());
    }

    /** Deletes a file, or a folder with everything in it. A missing file is not an error. */
    public static boolean deleteRecursive(File file) {
        if (file == null || !file.exists())
            return true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies assets/assetPath, a file or a folder with all it holds, to destDir + assetPath: for
     * ("Dicts", "/sdcard/garant.ru/") the folder /sdcard/garant.ru/Dicts gets the same files as
     * the assets folder Dicts.
     */
    public static void copyAsset(Context context, String assetPath, String destDir) {
        AssetManager assets = context.getAssets();
        File dest = new File(destDir, assetPath);
        try {
            String[] list = assets.list(assetPath);
            if (list == null || list.length == 0) {
                copyAssetFile(assets, assetPath, dest);
            } else {
                createFolder(dest.getPath());
                for (String name : list) {
                    copyAsset(context, assetPath + "/" + name, destDir);
                }
            }
        } catch (IOException e) {
            Utils.LOG.e(FileUtilsExt.class, e, "copyAsset failed: " + assetPath);
        }
    }

    private static void copyAssetFile(AssetManager assets, String assetPath, File dest) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            copy(in, dest);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null)
            createFolder(parent.getPath());
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extracts every entry of zipFile under destDir, keeping the entry paths: an archive holding
     * "100001/100001.evht" gives destDir/100001/100001.evht. The same job as the native
     * LibPlist.unzip, which does it: the number of files written, or below 0 on failure.
     */
    public static long unzip(String zipFile, String destDir) {
        return LibPlist.unzip(zipFile, destDir);
    }
}

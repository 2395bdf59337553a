/*
 * Helpers for files on device storage: recursive delete, mount check, free-space queries,
 * directory creation and stream-to-file copying. Every space query goes through
 * getAvailableSpace(File), which picks the StatFs call by API level and returns 0 on failure.
 * copyFile and copyToFile use mkdirs to create the target's parent directory before writing.
 */
package com.sohu.android.plugin.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * 删除文件或文件夹，包含子文件或文件夹
     * @param file 需要删除的文件或文件夹
     */
    public static void deleteRecyle (File file) {
        if (file == null) {
            return;
        }
        // Children are removed first because File.delete removes only an empty directory. The
        // boolean results of delete are not returned.
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f : files) {
                deleteRecyle(f);
            }
        }
        file.delete();
    }

    /**
     * 是否external(SDCard)装载点已装载
     */
    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableSpace(String filePath){
        File path = new File(filePath);
        return getAvailableSpace(path);
    }

    /**
     * 得到文件可用空间大小
     * @param path 文件
     */
    public static long getAvailableSpace( File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());

            // getAvailableBytes exists only from API 18. Older releases multiply the block size by
            // the number of blocks available to apps.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBytes();
            } else {
                // Both factors are widened to long before multiplying, because 4096 * 1,000,000 =
                // 4,096,000,000 would overflow an int.
                return (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            }
        } catch (NoSuchMethodError err) {
            try {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    return 0L;
                } else {
                    return path.getFreeSpace();
                }
            } catch (Exception e) {
                return 0L;
            }
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 得到手机内部存储可用空间
     * @return 可用空间
     */
    public static long getInternalAvailableSpace(){
        return getAvailableSpace(Environment.getDataDirectory());
    }

    /**
     * 得到外部存储可用空间
     * @return 可用空间
     */
    public static long getExternalAvailableSpace(){
        String state = Environment.getExternalStorageState();
        // Unmounted external storage reports 0 without querying StatFs.
        if(!Environment.MEDIA_MOUNTED.equals(state)){
            return 0L;
        }
        return getAvailableSpace(Environment.getExternalStorageDirectory());
    }


    /**
     * 创建文件夹
     * @param dirPath 文件夹路径
     * @return  boolean
     */
    public static boolean mkdirs(String dirPath) {
        return mkdirs(new File(dirPath));
    }
    /**
     * 创建文件夹
     * @param dir 文件
     * @return boolean
     */
    public static boolean mkdirs(File dir) {
        // A plain file at the path is deleted so a directory can take its place. The method
        // returns false when the directory already exists, so false alone does not mean failure;
        // it returns true only when mkdirs created the directory.
        if (!dir.isDirectory()) {
            dir.delete();
            return dir.mkdirs();
        }
        return false;
    }

    /**
     * 拷贝文件
     * @param srcFile srcFile
     * @param destFile destFile
     * @return  boolean
     */
    public static boolean copyFile(File srcFile, File destFile) {
        boolean result = false;
        try {
            // copyFile owns this stream and closes it, while copyToFile leaves closing to its
            // caller. Any IOException, including a missing source, turns into false.
            InputStream in = new FileInputStream(srcFile);
            try {
                copyToFile(in, destFile);
                result = true;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * 拷贝文件
     * @param inputStream inputStream
     * @param destFile destFile
     * @throws IOException
     */
    public static void copyToFile(InputStream inputStream, File destFile) throws IOException {
        copyToFile(inputStream, destFile, false);
    }

    /**
     * 拷贝文件
     * @param inputStream inputStream
     * @param destFile destFile
     * @param append 是否追加
     * @throws IOException
     */
    public static void copyToFile(InputStream inputStream, File destFile, boolean append) throws IOException {
        // Without append, an existing file is deleted first so the copy replaces it.
        if (append == false && destFile.exists() == true) destFile.delete();
        if (destFile.exists() == false) {
            // Parent directories are created first. If that fails, createNewFile or the output
            // stream throws IOException.
            mkdirs(destFile.getParentFile());
            destFile.createNewFile();
        }
        FileOutputStream  out = new FileOutputStream(destFile, append);
        try {
            // Copies in 4 KiB chunks until read returns -1. The input is read to its end but not
            // closed here.
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            while (-1 != (n = inputStream.read(buffer))) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.flush();
            try {
                // This runs in finally, so even after a failed write the stream is flushed, synced
                // to the device and closed. A sync failure is ignored so that close still runs.
                out.getFD().sync();
            } catch (IOException e) {
            }
            out.close();
        }

    }

}

/*
 * Holds string values in a Properties table, each encoded with ChecksumCodec, mirrored in a file
 * in a hidden folder on external storage. The constructor loads the file once, setValue changes
 * only memory, and saveFile rewrites the whole file from the table. When external storage is not
 * mounted, the store starts empty and saves do nothing. Instances share no state, so a save
 * replaces whatever another instance wrote.
 */
package com.sohu.android.plugin.keyvalue;

import android.os.Environment;
import android.text.TextUtils;

import com.sohu.android.plugin.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 主要负责一些数据的编码存储(sdcard上的备份文件).
 */
public class SecretFileStore {

    Properties properties = new Properties();// properties with no lock.

    public SecretFileStore() {

        // Same path as in saveFile; the two must stay in step or loads and saves would use
        // different files.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootPublicDir = Environment.getExternalStorageDirectory()
                    + File.separator + ".SohuPushSDK";

            File folder = new File(rootPublicDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String filePath = rootPublicDir + File.separator +
                    "kvsecretinfo.properties";
            File publicbackfile = new File(filePath);
            loadFile(publicbackfile);
        }
    }

    private void loadFile(File file) {
        // A missing file leaves the table empty instead of failing.
        if (!file.exists()) {
            return;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream((file));
            // Load errors are printed and otherwise ignored, leaving the store usable.
            properties.load(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * 根据 key 获取对应的 value
     * 
     * @param key String类型的key
     * @return String类型的value
     */
    public String getValue(String key) {
        String value = properties.getProperty(key, null);

        // An absent key gives null and an empty entry stays empty; a checksum or Base64 failure
        // turns the value into null.
        if (!TextUtils.isEmpty(value)) {
            value = ChecksumCodec.decode(value);
        }

        return value;
    }

    /**
     * 设置key 和 value
     */
    public void setValue(String key, String value) {
        // A null value removes the key, because Properties does not accept null.
        String encodeStr = ChecksumCodec.encode(value);
        // An encode failure also removes the key.
        if (null != encodeStr) {
            properties.setProperty(key, encodeStr);
        } else {
            properties.remove(key);
        }

    }

    /**
     * 保存，也就是将数据落地到sdcard上
     */
    public void saveFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootPublicDir = Environment.getExternalStorageDirectory()
                    + File.separator + ".SohuPushSDK";

            File folder = new File(rootPublicDir);
            // If a regular file occupies the folder path, it is deleted and the directory rebuilt,
            // with mkdirs as a fallback when parents are missing.
            if (!folder.isDirectory()) {
                folder.delete();
                folder.mkdir();
                if (!folder.isDirectory()) {
                    folder.mkdirs();
                }
            }

            String filePath = rootPublicDir + File.separator +
                    "kvsecretinfo.properties";
            FileOutputStream fos = null;
            try {
                // Truncates and rewrites the file with every entry in the table.
                fos = new FileOutputStream(filePath);
                properties.store(fos, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }
}

package com.sohu.android.plugin.utils;

public class JniUtils {

    /**
     * Non-zero means the library failed to load. Native calls will then throw
     * UnsatisfiedLinkError.
     */
    public static int exceptionCount = 0;

    static {
        try {
            System.loadLibrary("steamer");
        } catch (Throwable e) {
            exceptionCount++;
            e.printStackTrace();
        }

    }

    /**
     * 调用此方法前, 需保证库已加载成功
     * @throws UnsatisfiedLinkError if method does not exist
     */
    public  static native String getApkRunningArc() throws UnsatisfiedLinkError;
}

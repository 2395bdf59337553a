/*
 * Holds one plugin's deployment record as public mutable fields: its package name, install file
 * and directory paths, built-in and build versions and times, split flag, minimum host version and
 * library flag, with depends letting records reference other PluginInfo records.
 */
package com.sohu.android.plugin.content;

/**
 * 插件信息
 */
public class PluginInfo {

    /**
     * 插件的包路径
     */
    public String pluginName;

    /**
     * resolve路径
     */
    public String deployDir;

    /**
     * 插件安装位置
     */
    public String pluginFile;

    /**
     * 插件Data数据文件夹的绝对路径
     */
    public String dataDir;

    /**
     * so路径
     */
    public String libraryDir;

    /**
     * 内置版本号
     */
    public int buildInVersion;

    /**
     * 构建时间搓
     */
    public long buildInBuildTime;

    /**
     * 是否拆包部署
     */
    public int buildInSplit = 1;

    /**
     * 构建时间搓
     */
    public long buildTime;

    /**
     * 构建要求宿主版本
     */
    public int minSTeamerVersion;

    public boolean isLibrary;

    public PluginInfo[] depends;

}

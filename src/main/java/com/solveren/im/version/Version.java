/*
 * Fixed version constants for the SDK, its database schema, the minimum and target Android API
 * levels, and the bundled Smack library.
 */
package com.solveren.im.version;

/**
 * sdk版本号
 */
public class Version {

    public static final String SEIM_SDK_VERSION = "V0.2.1";
    public static final int SEIM_DB = 4; //数据库版本
    public static final int SEIM_MIN_SDK_VERSION = 8; //最低系统版本
    public static final int SEIM_TARGET_SDK_VERSION = 19; //目标的版本
    public static final String SMACK_VERSION = "v4.1.7";
}

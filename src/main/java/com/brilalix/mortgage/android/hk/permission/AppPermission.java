/*
 * Maps each permission the app requests to its Android permission string, and picks the image-read
 * permission by platform level.
 */
package com.brilalix.mortgage.android.hk.permission;

import android.os.Build;

/**
 * Enum for all permission that requested by the app
 */
public enum AppPermission {

    /**
     * Calendar access permissions
     */
    READ_CALENDAR("android.permission.READ_CALENDAR"),
    WRITE_CALENDAR("android.permission.WRITE_CALENDAR"),

    /**
     * Location access permissions
     */
    ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION"),

    CAMERA("android.permission.CAMERA"),


    /**
     * File access permissions
     */
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS"),
    READ_MEDIA_IMAGES("android.permission.READ_MEDIA_IMAGES"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE");

    private String permissionName;


    AppPermission(String name) {
        this.permissionName = name;
    }

    /**
     * API 33 (TIRAMISU) and up get READ_MEDIA_IMAGES; for example, API 32 gets
     * READ_EXTERNAL_STORAGE.
     */
    public static AppPermission getStorageReadPermission(){
        return Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU ? READ_MEDIA_IMAGES : READ_EXTERNAL_STORAGE;
    }

    /**
     * Returns the string given at construction, as the platform permission APIs expect.
     */
    public String getPermissionName() {
        return permissionName;
    }
}

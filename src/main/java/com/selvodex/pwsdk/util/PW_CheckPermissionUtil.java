package com.selvodex.pwsdk.util;

/**
 * Only the type of PW_MainService's pw_checkPermissionUtil field; nothing calls it.
 */
public class PW_CheckPermissionUtil {
}

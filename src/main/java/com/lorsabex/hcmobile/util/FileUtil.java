/*
 * File helpers for the crash logs: mapping a local path to an address the Cordova webview can
 * open, creating a file with its parent folders, and deleting a folder tree bottom-up.
 */
package com.lorsabex.hcmobile.util;

import org.apache.cordova.CordovaWebView;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * 本地文件转为 webview 可访问的地址，cache 目录下的文件为 cdvfile://localhost/cache/...
     */
    public static String localToCdvFile(CordovaWebView webView, String path) {
        String cache = webView.getContext().getCacheDir().getAbsolutePath();
        if (path.startsWith(cache + "/")) {
            return "cdvfile://localhost/cache" + path.substring(cache.length());
        }
        return "file://" + path;
    }

    /**
     * 确保文件（或目录）及其上级目录存在
     */
    public static void ensureFileExist(File file, boolean isDir) {
        if (isDir) {
            file.mkdirs();
            return;
        }
        // The results of mkdirs and createNewFile are dropped and IOException is only printed, so
        // the caller gets no sign that the file is missing; an existing file is left as it is.
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDirWihtFile(File dir) {
        // listFiles gives null for a plain file, which ends the recursion there; children go first
        // because File.delete can't remove a folder that isn't empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirWihtFile(file);
            }
        }
        deleteFile(dir);
    }

    public static void deleteFile(File file) {
        // The boolean from delete is dropped, so a file that can't be deleted stays without
        // notice.
        file.delete();
    }
}

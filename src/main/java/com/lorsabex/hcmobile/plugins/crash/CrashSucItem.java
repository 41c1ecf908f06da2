/*
 * Only setters are shown; the test expects the page's result as JSON with keys fullPath, type and
 * name, matching these field names.
 */
package com.lorsabex.hcmobile.plugins.crash;

/**
 * getCrashReport 成功时返回给页面的日志文件信息
 */
public class CrashSucItem {
    private String fullPath;
    private String type;
    private String name;

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }
}

/*
 * Gives the web layer access to crash records as a Cordova plugin and uploads them once per
 * process. On the first initialize it asks CrashRecord for the combined log file and, if there are
 * records, posts an upload. A server reply with code 100 wipes the records and the log cache.
 * execute serves three JavaScript actions: describe the log file, delete all records, or force a
 * crash that Observer's handler then records.
 */
package com.lorsabex.hcmobile.plugins.crash;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.net.HttpManager;
import com.lorsabex.hcmobile.util.FileUtil;
import com.lorsabex.hcmobile.util.JsonUtil;
import com.lorsabex.hcmobile.util.Util;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashPlugin extends CordovaPlugin {
    /**
     * Static, so the once-per-process guard holds across every plugin instance. It is set before
     * the file check, so a start with no records also uses up the one attempt.
     */
    public static boolean isUpload;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        if (!isUpload) {
            isUpload = true;
            File logFile = CrashRecord.getInstance().getLogFile();
            if (logFile != null) {
                Log.e("查看崩溃的日志", logFile.getAbsolutePath());
                sendCrash(logFile.getAbsolutePath());
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        // A switch on a null String throws NullPointerException, so a null action becomes an empty
        // one and falls to the default branch.
        if (action == null) {
            action = "";
        }
        switch (action) {
            case "getCrashReport":
                // 获取崩溃报告
                File logFile = CrashRecord.getInstance().getLogFile();
                if (logFile == null) {
                    cb.error("文件不存在");
                    return false;
                }
                CrashSucItem item = new CrashSucItem();
                String fullPath = FileUtil.localToCdvFile(this.webView, logFile.getAbsolutePath());
                item.setFullPath(fullPath);
                item.setType("text/plain");
                item.setName(logFile.getName());
                Gson gson = new Gson();
                cb.success(new JSONObject(gson.toJson(item)));
                break;
            case "deleteCrashReport":
                // 删除崩溃报告
                if (CrashRecord.getInstance().getLogFile() == null) {
                    cb.error("文件不存在");
                    return false;
                }
                CrashRecord.getInstance().clear();
                cb.success("删除成功");
                break;
            case "crashReport":
                // Sends no callback. The crash happens later on the handler's thread and is
                // recorded by the default handler that Observer installs.
                triggerCrash();
                break;
            default:
                if (cb != null) {
                    cb.error("请检查你的输入 什么乱七八糟");
                }
                break;
        }
        return false;
    }

    /**
     * 故意触发崩溃以生成崩溃日志
     */
    public void triggerCrash() {
        Handler handler = HcmobileApp.getHandle();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // "12" has length 2, so substring(0, 4) throws StringIndexOutOfBoundsException,
                // and nothing here catches it.
                String msg = "12";
                msg.substring(0, 4);
            }
        });
    }

    /**
     * 发送崩溃日志
     *
     * @param filePart 文件路径
     */
    public void sendCrash(final String filePart) {
        // A configured hc_log_server_address gets crashLog/upload appended to it; without one, the
        // fixed fallback URL is used.
        String crashUrl = Util.getCordovaConfigTag("hc_log_server_address", "value");
        String uploadUrl;
        if (!TextUtils.isEmpty(crashUrl)) {
            uploadUrl = Util.pathAppend(crashUrl, "crashLog/upload");
        } else {
            uploadUrl = "http://203.0.113.50:8011/report/crashLog/upload";
        }

        Handler extHandler = HcmobileApp.getExtHandle();
        // The upload is posted to the handler from getExtHandle, so initialize returns without
        // waiting for the network call.
        extHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpManager.uploadCs(uploadUrl, filePart);
                    if (!TextUtils.isEmpty(response)) {
                        Integer code = JsonUtil.getJsonInt(response, "code");
                        // Only a non-empty reply whose JSON code is 100 counts as success. Any
                        // other reply, or an IOException, keeps the records and files, so a later
                        // process start can send them again.
                        if (code != null && code == 100) {
                            // 清除崩溃记录
                            CrashRecord.getInstance().clear();
                            // 删除cache中日志文件
                            FileUtil.deleteDirWihtFile(new File(HcmobileApp.getApplication().getCacheDir().getAbsolutePath() + "/log_cache/powyin"));
                            Log.e("清除崩溃日志", response);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


}

/*
 * Keeps the crash items as a process-wide singleton backed by a private shared-preferences file,
 * holding one JSON string per item. The first getInstance loads every stored entry and then runs
 * autoDelete. add appends and persists an item. getLogFile writes all items as one JSON array file
 * and reuses it until the next add. clear empties both the preferences and the list.
 */
package com.lorsabex.hcmobile.plugins.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.util.FileUtil;
import com.lorsabex.hcmobile.util.Util;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CrashRecord implements Serializable {

    private Gson mGson = new Gson();
    private File currentFile;
    private String cacheDir;
    private static volatile CrashRecord mInstance = null;
    private ArrayList<CrashItem> appItems = new ArrayList<>();

    public static CrashRecord getInstance() {
        // The outer null check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each creating an instance.
        if (mInstance == null) {
            synchronized (CrashRecord.class) {
                if (mInstance == null) {
                    mInstance = new CrashRecord();
                    mInstance.cacheDir = Util.pathAppend(HcmobileApp.getApplication().getCacheDir().getAbsolutePath(), "log_cache", "powyin");
                    SharedPreferences sp = HcmobileApp.getApplication().getSharedPreferences("powyin_app_data_log_crash", Context.MODE_PRIVATE);
                    Map<String, ?> maps = sp.getAll();
                    if (maps != null) {
                        Set<? extends Map.Entry<String, ?>> set = maps.entrySet();
                        // Every entry is parsed as a CrashItem. One that fails, such as the
                        // crashCount integer that add writes, is removed from the preferences, so
                        // the list holds only parsed items.
                        for (Map.Entry en : set) {
                            String key = (String) en.getKey();
                            try {
                                String jsonValue = en.getValue().toString();
                                CrashItem item = mInstance.mGson.fromJson(jsonValue, CrashItem.class);
                                mInstance.appItems.add(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                                sp.edit().remove(key).apply();
                            }
                        }
                    }
                    // Runs right after loading, so expired items leave memory and storage before
                    // any caller reads the count or builds a log file.
                    mInstance.autoDelete();
                }
            }
        }
        return mInstance;
    }

    /**
     * 添加
     * @param item item
     */
    public void add(CrashItem item) {
        // Overwrites any caller-set value. Two items added in the same second share one key, so
        // the later JSON replaces the earlier in storage while both stay in the list.
        item.expires_in = System.currentTimeMillis() / 1000;
        appItems.add(item);
        // commit writes synchronously, which matters because add is called from the
        // uncaught-exception handler.
        HcmobileApp.getApplication()
                .getSharedPreferences("powyin_app_data_log_crash", Context.MODE_PRIVATE)
                .edit()
                .putString("" + item.expires_in, mGson.toJson(item))
                .putInt("crashCount", appItems.size()).commit();
        // Forces the next getLogFile call to write a fresh file that includes the new item.
        currentFile = null;
    }

    /**
     * 获取崩溃次数
     */
    public int getCrashTime() {
        Log.e("崩溃次数", String.valueOf(appItems.size()));
        return appItems.size();
    }

    /**
     * APP启动次数，目前始终返回 0
     */
    public int getAppStartTime() {
        return 0;
    }

    /**
     * 获取日志文件
     */
    public File getLogFile() {
        if (appItems.size() == 0) {
            return null;
        }
        if (currentFile != null) {
            return currentFile;
        }
        // The file name is the creation time in milliseconds plus .txt, which autoDelete later
        // parses to work out the file's age.
        currentFile = new File(Util.pathAppend(cacheDir, System.currentTimeMillis() + ".txt"));
        FileUtil.ensureFileExist(currentFile, false);
        try (PrintWriter printWriter = new PrintWriter(currentFile)) {
            // Commas go only between items, so two items give [{...},{...}] and one item gives
            // [{...}].
            printWriter.print("[");
            for (int i = 0; i < appItems.size(); i++) {
                CrashItem item = appItems.get(i);
                printWriter.print(mGson.toJson(item));
                if (i != appItems.size() - 1) {
                    printWriter.print(",");
                }
            }
            printWriter.print("]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentFile;
    }


    /**
     * 清除日志
     */
    public void clear() {
        HcmobileApp.getApplication()
                .getSharedPreferences("powyin_app_data_log_crash", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();
        // currentFile stays set, but with the list empty getLogFile returns null before reaching
        // it.
        appItems.clear();
    }

    private void autoDelete() {
        Iterator<CrashItem> iterator = appItems.iterator();
        SharedPreferences.Editor editor = HcmobileApp.getApplication().getSharedPreferences("powyin_app_data_log_crash", Context.MODE_PRIVATE).edit();
        while (iterator.hasNext()) {
            CrashItem it = iterator.next();
            // Both sides are in seconds, since expires_in comes from currentTimeMillis() / 1000;
            // items are kept for 60 days.
            if ((System.currentTimeMillis() / 1000 - it.expires_in) >= 60L * 24 * 60 * 60) {
                iterator.remove();
                editor.remove(String.valueOf(it.expires_in));
            }
        }
        editor.commit();
        File dir = new File(cacheDir);
        // listFiles returns null when the path is not a readable directory, hence this check
        // before iterating.
        if (dir.exists() && dir.listFiles() != null) {
            for (File f : dir.listFiles()) {
                try {
                    // Only names that parse as a long, less getLogFile's ".txt", are aged, here in
                    // milliseconds; any other name throws and the file is kept.
                    long time = Long.parseLong(f.getName().replace(".txt", ""));
                    // A file is deleted once the current time is at least 1440000 ms past the time
                    // in its name; a failed parse or delete is only printed.
                    if (System.currentTimeMillis() - time >= 1440000L) {
                        FileUtil.deleteFile(f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

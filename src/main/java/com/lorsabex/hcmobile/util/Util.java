/*
 * Reads an attribute from the packaged config.xml through the application's resources, and joins
 * path pieces with single slashes.
 */
package com.lorsabex.hcmobile.util;

import android.content.res.XmlResourceParser;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.R;

import org.xmlpull.v1.XmlPullParser;

public class Util {

    /**
     * 读取 res/xml/config.xml 中第一个 tag 节点的 attr 属性，没有时返回 null
     */
    public static String getCordovaConfigTag(String tag, String attr) {
        // getApplication() is null until HcmobileApp.onCreate has run, so this can't be called
        // earlier.
        XmlResourceParser xml = HcmobileApp.getApplication().getResources().getXml(R.xml.config);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && tag.equals(xml.getName())) {
                    // Only the first matching tag counts: if it lacks attr, getAttributeValue
                    // gives null and no later tag is tried.
                    return xml.getAttributeValue(null, attr);
                }
            }
        } catch (Exception e) {
            // Parse errors are printed and fall through to null; the parser is closed either way.
            e.printStackTrace();
        } finally {
            xml.close();
        }
        return null;
    }

    /**
     * 用一个 "/" 拼接路径
     */
    public static String pathAppend(String... parts) {
        // parts must hold at least one element. Example: ("a/", "/b", "c") gives "a/b", then
        // "a/b/c"; only slashes at each join are collapsed, not those inside a part.
        String path = parts[0];
        for (int i = 1; i < parts.length; i++) {
            path = path.replaceAll("/+$", "") + "/" + parts[i].replaceAll("^/+", "");
        }
        return path;
    }
}

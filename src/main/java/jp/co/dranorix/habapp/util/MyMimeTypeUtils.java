/*
 * Holds two read-only lookup tables from a MIME type to a file extension without the dot, one for
 * image types and one for video types, both filled once in the static initializer.
 */
package jp.co.dranorix.habapp.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyMimeTypeUtils {
    static final public Map IMAGE_MAP;
    static final public Map VIDEO_MAP;

    static {
        Map imageMap = new HashMap();
        imageMap.put("image/bmp", "bmp");
        imageMap.put("image/gif", "gif");
        imageMap.put("image/vnd.microsoft.icon", "ico");
        imageMap.put("image/jpeg", "jpg");
        imageMap.put("image/png", "png");
        imageMap.put("image/svg+xml", "svg");
        imageMap.put("image/tiff", "tif");
        imageMap.put("image/webp", "webp");

        // Wrapped as unmodifiable so callers of the public field cannot add or remove entries. The
        // wrapped map is reachable only through this view.
        IMAGE_MAP = Collections.unmodifiableMap(imageMap);

        Map videoMap = new HashMap();
        videoMap.put("video/x-msvideo", "avi");
        videoMap.put("video/mpeg", "mpeg");
        videoMap.put("video/ogg", "ogv");
        videoMap.put("video/mp2t", "ts");
        videoMap.put("video/webm", "webm");
        videoMap.put("video/3gpp", "3gp");
        videoMap.put("video/3gpp2", "3g2");
        // The Flash MIME type is filed with the video entries, so a lookup in VIDEO_MAP maps it to
        // swf.
        videoMap.put("application/x-shockwave-flash", "swf");
        videoMap.put("video/mp4", "mp4");
        videoMap.put("video/quicktime", "mov");
        VIDEO_MAP = Collections.unmodifiableMap(videoMap);
    }
}

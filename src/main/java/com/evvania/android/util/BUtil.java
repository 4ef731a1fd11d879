/*
 * Stateless static helpers: null-tolerant equality and emptiness checks, conversion of a URI query
 * into a map, a main-thread test, bitmap stacking and URL encoding. Only the resource overload of
 * overlay calls another member: it decodes both resources and passes the results to the bitmap
 * overload.
 */
package com.evvania.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BUtil {

    public static boolean nullEquals(Object o1, Object o2) {
        return (o1 != null ? o1.equals(o2) : o2 == null);
    }
    
    public static boolean emptyOrNull(Collection col) {
        return (col == null ? true : (col.size() == 0));
    }
    
    /**
     * An empty map comes back when there is no query. A repeated name keeps only its first value,
     * because getQueryParameter returns the first match.
     */
    public static Map<String, String> getQueryMap(Uri uri) {
        Map<String, String> map = new HashMap<String, String>();
        String query = uri.getQuery();
        if (query == null) {
            return map;
        }
        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }
    
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    
    /**
     * The result takes bmp1's size and config. bmp2 is drawn over it at the origin and clipped to
     * those bounds.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }
    
    public static Bitmap overlay(Context context, int bm1Resource, int bm2Resource) {
        return overlay(BitmapFactory.decodeResource(context.getResources(), bm1Resource), 
                BitmapFactory.decodeResource(context.getResources(), bm2Resource));
    }
    
    /**
     * If the charset name is rejected, the input comes back unencoded instead of the call failing.
     */
    public static String urlEncode(String string) {
        try {
            return URLEncoder.encode(string, "UTF8");
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }
    
}

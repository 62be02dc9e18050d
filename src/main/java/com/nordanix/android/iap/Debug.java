/*
 * Static diagnostic helpers that turn EGL configs, maps, rects, heap figures, file-system stats
 * and touch or key actions into text lines and send them through log. Each log overload writes to
 * logcat and hands the same tagged line to logToFile, while the logSafe variants write to logcat
 * only. printConfig walks EGL_ATTRIBUTES and EGL_ATTRIBUTE_NAMES together by index, so the two
 * arrays act as one table. The nested Watermark view prepares a centred, anti-aliased, bold text
 * paint for drawing.
 */
package com.nordanix.android.iap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Debug
{
    public final static boolean DEBUG               = true;
    public final static boolean DEBUG_LOCALES       = false;
    public final static boolean DEBUG_LOG_TO_FILE   = false;

    public final static String DEBUG_FILE = "debug.txt";
    public static char[] rawLine = new char[80];

    private static File m_debugFile = null;

    /**
     * Attribute ids queried by printConfig; entry i must describe the same attribute as
     * EGL_ATTRIBUTE_NAMES[i], and both hold 33 entries, so an insertion in one array alone
     * mislabels every later line or throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] EGL_ATTRIBUTES =
    {
        EGL10.EGL_BUFFER_SIZE,
        EGL10.EGL_ALPHA_SIZE,
        EGL10.EGL_BLUE_SIZE,
        EGL10.EGL_GREEN_SIZE,
        EGL10.EGL_RED_SIZE,
        EGL10.EGL_DEPTH_SIZE,
        EGL10.EGL_STENCIL_SIZE,
        EGL10.EGL_CONFIG_CAVEAT,
        EGL10.EGL_CONFIG_ID,
        EGL10.EGL_LEVEL,
        EGL10.EGL_MAX_PBUFFER_HEIGHT,
        EGL10.EGL_MAX_PBUFFER_PIXELS,
        EGL10.EGL_MAX_PBUFFER_WIDTH,
        EGL10.EGL_NATIVE_RENDERABLE,
        EGL10.EGL_NATIVE_VISUAL_ID,
        EGL10.EGL_NATIVE_VISUAL_TYPE,
        0x3030, // EGL_PRESERVED_RESOURCES
        EGL10.EGL_SAMPLES,
        EGL10.EGL_SAMPLE_BUFFERS,
        EGL10.EGL_SURFACE_TYPE,
        EGL10.EGL_TRANSPARENT_TYPE,
        EGL10.EGL_TRANSPARENT_RED_VALUE,
        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
        0x3039, // EGL_BIND_TO_TEXTURE_RGB
        0x303A, // EGL_BIND_TO_TEXTURE_RGBA
        0x303B, // EGL_MIN_SWAP_INTERVAL
        0x303C, // EGL_MAX_SWAP_INTERVAL
        EGL10.EGL_LUMINANCE_SIZE,
        EGL10.EGL_ALPHA_MASK_SIZE,
        EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_RENDERABLE_TYPE,
        0x3042  // EGL_CONFORMANT
    };

    /**
     * Display labels printed next to each value; the order must mirror EGL_ATTRIBUTES exactly.
     */
    public static final String[] EGL_ATTRIBUTE_NAMES =
    {
        "EGL_BUFFER_SIZE",
        "EGL_ALPHA_SIZE",
        "EGL_BLUE_SIZE",
        "EGL_GREEN_SIZE",
        "EGL_RED_SIZE",
        "EGL_DEPTH_SIZE",
        "EGL_STENCIL_SIZE",
        "EGL_CONFIG_CAVEAT",
        "EGL_CONFIG_ID",
        "EGL_LEVEL",
        "EGL_MAX_PBUFFER_HEIGHT",
        "EGL_MAX_PBUFFER_PIXELS",
        "EGL_MAX_PBUFFER_WIDTH",
        "EGL_NATIVE_RENDERABLE",
        "EGL_NATIVE_VISUAL_ID",
        "EGL_NATIVE_VISUAL_TYPE",
        "EGL_PRESERVED_RESOURCES",
        "EGL_SAMPLES",
        "EGL_SAMPLE_BUFFERS",
        "EGL_SURFACE_TYPE",
        "EGL_TRANSPARENT_TYPE",
        "EGL_TRANSPARENT_RED_VALUE",
        "EGL_TRANSPARENT_GREEN_VALUE",
        "EGL_TRANSPARENT_BLUE_VALUE",
        "EGL_BIND_TO_TEXTURE_RGB",
        "EGL_BIND_TO_TEXTURE_RGBA",
        "EGL_MIN_SWAP_INTERVAL",
        "EGL_MAX_SWAP_INTERVAL",
        "EGL_LUMINANCE_SIZE",
        "EGL_ALPHA_MASK_SIZE",
        "EGL_COLOR_BUFFER_TYPE",
        "EGL_RENDERABLE_TYPE",
        "EGL_CONFORMANT"
    };

    /**
     * Scans for the first non-zero byte and stops there, so {0,0,5} leaves the loop at index 2 and
     * logs the banner; a zero-length array counts as empty, and a null array throws
     * NullPointerException.
     */
    public static void checkDataEmpty(byte[] data)
    {
        boolean isEmpty = true;
        for (int i=0; i<data.length; ++i)
        {
            if (data[i] != 0)
            {
                isEmpty = false;
                break;
            }
        }

        if(isEmpty == false)
        {
            Debug.log("***************************");
            Debug.log("*    Data has content.    *");
            Debug.log("***************************");
        }
        else
        {
            Debug.log("Data is empty.");
        }
    }

    /**
     * eglGetError returns the pending error and resets it to EGL_SUCCESS, so this loop drains
     * every queued error and logs each in hex (an error of 255 prints as "EGL error: 0xff") until
     * success comes back.
     */
    public static void debugEGL(EGL10 egl)
    {
        while (true)
        {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_SUCCESS)
            {
                break;
            }
            Debug.log(String.format("EGL error: 0x%x", error));
        }
    }

    /**
     * value is a one-slot output buffer reused for every attribute; a successful query overwrites
     * value[0] before it is printed, so a stale number never appears beside a later attribute.
     */
    public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
        int[] value = new int[1];
        for (int i = 0; i < Debug.EGL_ATTRIBUTES.length; ++i)
        {
            int attribute = Debug.EGL_ATTRIBUTES[i];
            String name = Debug.EGL_ATTRIBUTE_NAMES[i];
            if (egl.eglGetConfigAttrib(display, config, attribute, value))
            {
                Debug.log(String.format("  %s: %d\n", name, value[0]));
            }
            else
            {
                Debug.log(String.format("  %s: failed\n", name));
                // Clears the error left by the failed query, so later EGL calls or debugEGL do not
                // report it.
                while (egl.eglGetError() != EGL10.EGL_SUCCESS)
                {
                    ;
                }
            }
        }
    }

    /**
     * Keys and values come from separate toArray calls and are paired by position; the loop stops
     * at the shorter array, and getStringSafe turns null entries into "NULL" and non-String ones
     * into "NOTSTRING".
     */
    public static void printMapProperties(Map map)
    {
        Object keys[] = getMapKeys(map);
        Object values[] = getMapValues(map);

        Debug.log("Keys length: " + keys.length + "   Values length: " + values.length);

        for(int i=0; i<keys.length && i<values.length; ++i)
        {
            String line = "map[" + i + "]: ";
            line += getStringSafe(keys, i);
            line += " : ";
            line += getStringSafe(values, i);

            Debug.log(line);
        }
    }

    /**
     * Each value list is joined with " ~ ", so ["a","b"] under key "k" logs "map[0]: k : a ~ b";
     * an empty list leaves the line ending in " : ", and a null list throws NullPointerException.
     */
    public static void printMapListStringProperties(String title, Map<String, List<String>> map)
    {
        Object keys[] = getMapKeys(map);
        Object values[] = getMapValues(map);

        Debug.log(title + "... Keys length: " + keys.length + "   Values length: " + values.length);

        for(int i=0; i<keys.length && i<values.length; ++i)
        {
            List list = (List)values[i];
            String line = "map[" + i + "]: ";
            line += getStringSafe(keys, i);
            line += " : ";
            for(int j=0; j<list.size(); ++j)
            {
                line += (j == 0 ? "" : " ~ ") + (String)list.get(j);
            }

            Debug.log(line);
        }
    }

    /**
     * Both single-argument overloads funnel into the depth form, starting at depth 0.
     */
    public static void printDirectoryRecursive(String path)
    {
        printDirectoryRecursive(new File(path));
    }

    public static void printDirectoryRecursive(File file)
    {
        printDirectoryRecursive(file, 0);
    }

    public static void printDirectoryRecursive(File file, int depth)
    {
    }

    public static void printPathFiles()
    {
    }

    /**
     * Uses the file's absolute path as the title.
     */
    public static void printFilesNice(File file)
    {
        printFilesNice(file, file.getAbsolutePath());
    }

    public static void printFilesNice(File file, String title)
    {
    }

    public static void printRect(String name, Rect rect)
    {
        Debug.log(name + ": (" + rect.left + "," + rect.top + ") (" + rect.right + "," + rect.bottom + ")");
    }

    public static void printStatFs(String name, StatFs fs)
    {
        Debug.log(name + ": blocksAvail=" + fs.getAvailableBlocks() + " blockCount=" + fs.getBlockCount() + " blockSize=" + fs.getBlockSize() + " freeBlocks(donotuse)=" + fs.getFreeBlocks());
    }

    public static void printClipBounds(Rect rect)
    {
        Debug.printClipBounds(rect, null);
    }

    /**
     * A null title drops the parenthesised part entirely, so printClipBounds(r, "menu") logs "Clip
     * rect (menu), left/top=..." and printClipBounds(r) logs "Clip rect, left/top=...".
     */
    public static void printClipBounds(Rect rect, String title)
    {
        Debug.log("Clip rect" + (title == null ? "" : " (" + title + ")") + ", left/top=" + rect.left + "," + rect.top + "     right/bottom=" + rect.right + "," + rect.bottom);
    }

    public static void printFreeMemory(String title)
    {
        // A non-null title becomes an "@title: " prefix, so printFreeMemory("load") logs "@load:
        // Heap: free/total" in bytes of this runtime's heap.
        title = title != null ? "@" + title + ": " : "";
        Debug.log(title + "Heap: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
    }

    public static void printFreeMemory()
    {
        Debug.printFreeMemory(null);
    }

    public static void printHexDump(byte[] data)
    {
    }

    public static String getSourceAsString(int source)
    {
        return "SOURCE_UNKNOWN";
    }

    private static int getDebugKey()
    {
        return 0;
    }

    private static Object[] getMapKeys(Map keyVal)
    {
        return keyVal.keySet().toArray();
    }

    private static Object[] getMapValues(Map keyVal)
    {
        return keyVal.values().toArray();
    }

    // Returns the element as a String, or a marker when it is out of range, null or not a String.
    public static String getStringSafe(Object[] array, int i)
    {
        // Only the upper bound is checked, so i must not be negative.
        String value = "OUTOFRANGE";

        if(i < array.length)
        {
            value = array[i] == null ? "NULL" : (array[i] instanceof String ? (String)array[i] : "NOTSTRING");
        }

        return value;
    }

    /** see {@link android.app.Activity#onTouchEvent(MotionEvent)} */
    public static void printTouch(String name, MotionEvent event)
    {
    }

    /**
     * Info-level logcat line under a fixed tag; the file copy carries the tag as a prefix, because
     * a file line has no separate tag field.
     */
    public static void log(String logLine)
    {
        Log.i("GluGame", logLine);
        logToFile("GluGame: " + logLine);
    }

    /**
     * Same as the single-argument form but at debug level and under the caller's tag.
     */
    public static void log(String title, String logLine)
    {
        Log.d(title, logLine);
        logToFile(title + ": " + logLine);
    }

    /**
     * The exception's toString follows a space, and the stack trace goes to standard error rather
     * than to logcat or the file.
     */
    public static void log(String logLine, Exception e)
    {
        Log.i("GluGame", logLine + " " + e);
        logToFile("GluGame: " + logLine + " " + e);
        e.printStackTrace();
    }

    /**
     * No separator is inserted between logLine and the exception text, so callers end logLine with
     * their own spacing.
     */
    public static void log(String title, String logLine, Exception e)
    {
        Log.d(title, logLine + e);
        logToFile(title + ": " + logLine + e);
        e.printStackTrace();
    }

    /**
     * Writes to logcat only under a distinct tag and never calls logToFile.
     */
    public static void logSafe(String logLine)
    {
        Log.i("GluGame (safe)", logLine);
    }

    public static void logSafe(String logLine, Exception e)
    {
        Log.i("GluGame (safe)", logLine + " " + e);
        e.printStackTrace();
    }

    /**
     * Throws an unchecked exception, so the caller's current path ends unless something catches
     * it.
     */
    public static void devDie(String reason)
    {
        throw new RuntimeException(reason);
    }

    public static void iCallback(int point)
    {
    }

    /**
     * Only logs an error line and returns, so execution continues after the call.
     */
    public static void relDie(String reason)
    {
        Log.e("GluGame", "WARNING: " + reason + " -- build cannot ship like this");
        return;
    }

    /**
     * DOWN, UP and MOVE are matched on the whole value first; the pointer cases mask with
     * ACTION_MASK to drop the pointer-index bits, so 0x105 masks to 5 and yields
     * "ACTION_POINTER_DOWN (0x105)" while keeping the raw hex.
     */
    public static String getTouchEventAsString(int action)
    {
        return action == MotionEvent.ACTION_DOWN ? "ACTION_DOWN" :
            (action == MotionEvent.ACTION_UP ? "ACTION_UP" :
                (action == MotionEvent.ACTION_MOVE ? "ACTION_MOVE" :
                    ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ? "ACTION_POINTER_DOWN (0x" + Integer.toHexString(action) + ")" :
                    ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP ? "ACTION_POINTER_UP (0x" + Integer.toHexString(action) + ")" : "UNKNOWN (0x" + Integer.toHexString(action) + ") (probably multi-touch)"))));
    }

    public static String getKeyEventAsString(KeyEvent keyEvent)
    {
        return getKeyEventAsString(keyEvent.getAction());
    }

    /**
     * Matches the three KeyEvent actions exactly; any other value is reported as UNKNOWN with its
     * hex code.
     */
    public static String getKeyEventAsString(int action)
    {
        return action == KeyEvent.ACTION_DOWN ? "ACTION_DOWN" :
            (action == KeyEvent.ACTION_MULTIPLE ? "ACTION_MULTIPLE" :
                (action == KeyEvent.ACTION_UP ? "ACTION_UP" : "UNKNOWN (0x" + Integer.toHexString(action) + ")"));
    }

    /** see {@link android.app.Activity#onTouchEvent(MotionEvent)} */
    public static void printTouch(String name, int action, int x, int y)
    {
        // A null name omits the prefix; printTouch("view", MotionEvent.ACTION_DOWN, 10, 20) logs
        // "view: (ACTION_DOWN) x,y=10,20)".
        Debug.log((name == null ? "" : name + ": ") + "(" + Debug.getTouchEventAsString(action) + ") x,y=" + x + "," + y + ")");
    }

    /** see {@link android.app.Activity#onKeyDown(int, KeyEvent)} */
    public static void printKey(String title, KeyEvent keyEvent)
    {
    }

    private static final String DEBUG_INTEGRITY_FILE = "d";

    protected static boolean sm_fileInvalid = false;

    protected static boolean sm_appMustClose = false;
    protected static String sm_debugPopupMessage = null;

    protected static void verifyIntegrity()
    {
        return;
    }

    protected static void displayIntegrityModal()
    {
    }

    private static void loadFile() { }
    private static void saveFile() { }

    private static void logToFile(String line)
    {
    }

    /**
     * Text overlay view; the constructor builds the one Paint used for its label.
     */
    public static class Watermark extends View
    {
        private final int FADE_TIMER     = 10000;

        private final int BASE_COLOR         = 0x00ffffff;
        private final int BASE_COLOR_SHADOW  = 0x00000000;
        private final int BASE_ALPHA = 192;

        private long  m_lastTickTime = Long.MAX_VALUE;
        private int   m_fadeTimer         = FADE_TIMER;
        private Paint m_textPaint    = null;

        private String m_forTheLoveOfGodDontReleaseThisBuildText = "DEV BUILD Not for sale or distribution";

        public Watermark(Context context)
        {
            super(context);

            m_textPaint = new Paint();

            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);

            m_textPaint.setTextSize(Watermark.getDesiredHeight() - 2);
            // The RGB bits of BASE_COLOR are kept and BASE_ALPHA goes into the top byte, giving
            // 0xC0FFFFFF: white at 192/255, about 75% opacity.
            m_textPaint.setColor((BASE_COLOR & 0x00ffffff) | (BASE_ALPHA << 24));

            // With CENTER alignment, the x passed to drawText marks the middle of the label, not
            // its left edge.
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);
        }

        public static int getDesiredWidth()
        {
            return 1;
        }

        public static int getDesiredHeight()
        {
            return 1;
        }

        public static int getDesiredX()
        {
            return 0;
        }

        public static int getDesiredY()
        {
            return 1;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
        }
    }
}

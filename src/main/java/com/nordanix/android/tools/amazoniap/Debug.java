package com.nordanix.android.tools.amazoniap;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;

/**
 * 
 * <h1>Debug</h1>
 * 
 * Provides debug functions. Most commonly used are log() and logSafe(). Nothing from this
 * class should go out in shipping builds. Use the DEBUG flag all over the place plz.
 * 
 * 
 */
public class Debug
{
	/**
	 * Not final, so it can be switched at run time; every logging method rechecks it on each call.
	 */
	public static boolean DEBUG = true;
    public static final boolean DEBUG_LOCALES = false;

    public static final boolean DEBUG_LOG_TO_FILE = false;
    public static final String DEBUG_FILE = "debug.txt";
    /**
     * DEBUG is not a constant, so this copies its value once when the class initialises. Later
     * changes to DEBUG do not affect it.
     */
    public static final boolean DEBUG_MP = DEBUG;
    public static final boolean DEBUG_MP_GAME_SPECIFIC_PROTOCOL = false;

    private static File m_debugFile = null;

    public static char[] rawLine = new char[80];

    /**
     * Logs whether the passed data contains any non-zero byte.
     * 
     * @param data
     */
    public static void checkDataEmpty( byte[] data )
    {
        if ( Debug.DEBUG )
        {

            boolean dataIsEmpty = true;
            for ( int i = 0; i < data.length; i++ )
            {
                if ( data[i] != 0 )
                {
                    dataIsEmpty = false;
                    break;
                }
            }
            if ( dataIsEmpty == false )
            {
                log( "***************************" );
                log( "*    Data has content.    *" );
                log( "***************************" );
            }
            else
            {
                log( "Data is empty." );
            }
        }
    }

    /**
	 * Logs all pending EGL errors.
	 *
	 * @param egl
	 */
	public static void debugEGL( EGL10 egl )
	{
		if ( DEBUG )
		{
			int error;
			// Each eglGetError call returns one pending error, so the loop drains them until
			// EGL_SUCCESS comes back.
			while (( error = egl.eglGetError() ) != EGL10.EGL_SUCCESS )
			{
				Debug.log( "EGL error: " + String.format( "0x%x", error ));
			}
		}
	}
    
    /**
     * Produces an intentional crash. To be used when we want something to be completely fixed
     * during development and not be shipped.
     * Only crashes if DEBUG is enabled; otherwise logs an error.
     * 
     * @param text
     */
    public static void devDie( String text )
    {
        if ( DEBUG )
        {
            throw new RuntimeException( text );
        }
        else
        {
            Log.e( "GluGame", "SERIOUS ISSUE: " + text );
        }
    }

    // ########################################################################
    // # CONSOLE
    // ########################################################################
    public static class CONSOLE
    {
        public static void logConsole( String text )
        {
            Debug.log( text );
        }
    }

    // ########################################################################
    // # LOGGING
    // ########################################################################
    private static Object[] getMapKeys( Map<?, ?> map )
    {
        return map.keySet().toArray();
    }

    private static Object[] getMapValues( Map<?, ?> map )
    {
        return map.values().toArray();
    }

    /**
     * Get a string from an array of objects if possible, this function will check for in-bounds, null, and type checking. If user wants the toString of the
     * object, following with .toString.
     * 
     * @param keys
     * @param index
     * @return
     */
    public static String getStringSafe( Object[] keys, int index )
    {
        // Checks run in order: range, then null, then type. Any non-String element yields
        // "NOTSTRING" rather than its toString.
        if ( index >= keys.length )
        {
            return "OUTOFRANGE";
        }

        if ( keys[index] == null )
        {
            return "NULL";
        }

        if ( keys[index] instanceof String )
        {
            return ( (String) keys[index] );
        }

        return "NOTSTRING";
    }

    /**
     * Write a line to log.
     * 
     * @param line
     */
    public static void log( String line )
    {
        if ( DEBUG )
        {
            Log.i( "GluGame", line );
            logToFile( "GluGame: " + line );
        }
    }

    /**
     * Write a line to log. Adds a TAG string for identification.
     * 
     * @param tag
     * @param line
     */
    public static void log( String tag, String line )
    {
        if ( DEBUG )
        {
            Log.d( tag, line );
            logToFile( tag + ": " + line );
        }
    }

    /**
     * Write a line to log. Adds a TAG string for identification. Also writes a throwable error. Equivalent to logSafe with extra tag argument.
     * For pre-sterilization build debugging. In pre-sterilization, use this form as much as possible, instead of typical Log.e() calls.
     * 
     * @param tag
     * @param line
     * @param t
     */
    public static void log( String tag, String line, Throwable t )
    {
        if ( DEBUG )
        {
            Log.d( tag, line + t );
            logToFile( tag + ": " + line + t );
            t.printStackTrace();
        }
    }

    /**
     * Write a line to log. Also writes a throwable error. Equivalent to logSafe with extra tag argument.
     * For pre-sterilization build debugging. In pre-sterilization, use this form as much as possible, instead of typical Log.e() calls. This will
     * automatically output the throwables (note that this is not normal behavior).
     * 
     * @param line
     * @param t
     */
    public static void log( String line, Throwable t )
    {
        if ( DEBUG )
        {
            Log.i( "GluGame", line + " " + t );
            logToFile( "GluGame: " + line + " " + t );
            t.printStackTrace();
        }
    }

    /**
     * Goes to System.out rather than Log, and never to the file log.
     */
    public static void log( char[] line )
    {
        if ( DEBUG )
        {
            System.out.print( "GluGame: " );
            System.out.println( line );
        }
    }

    /**
     * Same as log().
     * 
     * @param line
     */
    public static void logSafe( String line )
    {
        if ( DEBUG )
        {
            // Unlike log(), this never reaches logToFile.
            Log.i( "GluGame (safe)", line );
        }
    }

    /**
     * Same as log(). Write a throwable error. For pre-sterilization build debugging. In pre-sterilization, use this form as much as possible, instead of
     * typical Log.e() calls. This will automatically output the throwables (note that this is not normal behavior).
     * 
     * @param line
     * @param t
     */
    public static void logSafe( String line, Throwable t )
    {
        if ( DEBUG )
        {
            Log.i( "GluGame (safe)", line + " " + t );
            t.printStackTrace();
        }
    }

    private static void logToFile( String line )
    {
        if ( !DEBUG_LOG_TO_FILE ) return;
    }

    /**
     * Write a line to log with its length appended.
     * 
     * @param str
     */
    public static void logWithLen( String str )
    {
        if ( DEBUG )
        {
            Log.d( "GluGame", str + " / len=" + str.length() );
        }
    }

    /**
     * Dump out everything inside this Bundle in a safe/polite/concise manner. Works best when they are all strings.
     * When it encounters a non-string, obviously it won't print the value, but tries to display the classname, if that fails, then [NULL].
     * 
     * When non-generic classes are used, there can be compatibility issues with retrieving the contents.
     * If this function comes up as problematic, it can simply be removed.
     * 
     * @param b
     */
    public static void printBundle( Bundle b )
    {
        if ( !DEBUG )
        {
            return;
        }

        if ( b == null )
        {
            return;
        }

        // A String value is printed directly. Anything else is routed to the catch block, which
        // prints the value's class name, or "[NULL]" when the key maps to null.
        for ( String s : b.keySet() )
        {
            try
            {
                if ( ( b.get( s ) instanceof String ) )
                {
                    logSafe( s + " = " + b.getString( s ) );
                }
                else
                {
                    throw new Exception();
                }
            }
            catch (Exception e )
            {
                Object o = b.get( s );
                logSafe( s + " = " + ( o == null ? "[NULL]" : ( o.getClass().getCanonicalName() ) ) );
            }
        }
    }

    /**
     * Same as printClipBounds(clipRect, null).
     * 
     * @param clipRect
     */
    public static void printClipBounds( Rect clipRect )
    {
        printClipBounds( clipRect, null );
    }

    /**
     * Write the passed Rect to log.
     * 
     * @param clipRect
     * @param title
     */
    public static void printClipBounds( Rect clipRect, String title )
    {
        if ( DEBUG )
        {
            log( "Clip rect" + ( title == null ? "" : " (" + title + ")" ) + ", left/top=" + clipRect.left + "," + clipRect.top + "     right/bottom=" +
                    clipRect.right + "," + clipRect.bottom );
        }
    }

    /**
     * Same as printDirectoryRecursive.
     * 
     * @param directory
     */
    public static void printDirectoryRecursive( File directory )
    {
        printDirectoryRecursive( directory, 0 );
    }

    /**
     * Write a directory's contents out recursively.
     * 
     * @param directory
     * @param iteration
     */
    public static void printDirectoryRecursive( File directory, int iteration )
    {
        if ( !DEBUG )
        {
            return;
        }

        // Ends the recursion: a plain file or a missing path prints nothing further.
        if ( !directory.exists() || !directory.isDirectory() )
        {
            return;
        }

        // Only the top-level call prints the full path. Children are printed relative and
        // indented.
        if ( iteration == 0 )
        {
            log( directory.getAbsolutePath() );
        }

        File[] list = directory.listFiles();

        // listFiles returns null on an I/O error, which is treated like an empty directory.
        if ( list == null )
        {
            return;
        }

        String prefix = "    ";

        // Indent is four spaces plus four per level, so iteration 2 gives 12 spaces.
        for ( int i = 0; i < iteration; i++ )
        {
            prefix += "    ";
        }

        for ( int i = 0; i < list.length; i++ )
        {
            log( prefix + GluUtil.getRelativeFilename( list[i].getAbsolutePath() ) );
            printDirectoryRecursive( list[i], iteration + 1 );
        }
    }

    /**
     * Same as printDirectoryRecursive.
     * 
     * @param relativePath
     */
    public static void printDirectoryRecursive( String relativePath )
    {
        printDirectoryRecursive( new File( relativePath ) );
    }

    /**
     * Write a directory to logcat in a nice way.
     * 
     * @param directory
     */
    public static void printFilesNice( File directory )
    {
        printFilesNice( directory, directory.getAbsolutePath() );
    }

    /**
     * Write a directory to logcat in a nice way. Label it with a mini title for clarity.
     * 
     * @param directory
     * @param mininame
     */
    public static void printFilesNice( File directory, String mininame )
    {
        if ( !directory.isDirectory() )
        {
            return;
        }

        File[] files = directory.listFiles();

        Debug.log( "##in " + mininame + "##: " );

        for ( int i = 0; files != null && i < files.length; i++ )
        {
            Debug.log( " " + GluUtil.getRelativeFilename( files[i].getAbsolutePath() ) + "    " +
                    ( files[i].isDirectory() ? "[[directory]]" : ( files[i].length() + " bytes" ) ) );
        }

        Debug.log( " " );
    }

    /**
     * Same as Debug#printFreeMemory( String ); obviously passes in null.
     */
    public static void printFreeMemory()
    {
        printFreeMemory( null );
    }

    /**
     * Update the Debug output space with the current memory usage.
     * 
     * Title can be null to ignore.
     * 
     * @param memoryInfoTitle
     */
    public static void printFreeMemory( String memoryInfoTitle )
    {
        if ( DEBUG )
        {
        	
            String prefix = ( memoryInfoTitle != null ? ( "@" + memoryInfoTitle + ": " ) : "" );
            // Shows JVM heap free and total as currently allocated, not the maximum the heap may
            // grow to.
            Debug.log( prefix + "Heap: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() );
        }
    }

    /**
     * Write out hex dump for entire byte array.
     * 
     * @param data
     */
    public static void printHexDump( byte[] data )
    {
        printHexDump( null, data, data.length );
    }

    /**
     * Same as printHexDump(title, data, data.length);
     * 
     * @param title
     * @param data
     */
    public static void printHexDump( String title, byte[] data )
    {
        printHexDump( title, data, data.length );
    }

    /**
     * Same as printHexDump(null, data, printLength);
     * 
     * @param data
     * @param printLength
     */
    public static void printHexDump( byte[] data, int printLength )
    {
        printHexDump( null, data, printLength );
    }

    /**
     * Print out the binary data of the passed buffer in "hex dump" form. This is basically the same format that hex editor programs display.
     * 
     * @param dataName
     * @param data
     * @param printLength
     */
    public static void printHexDump( String dataName, byte[] data, int printLength )
    {
        // A printLength of 0 prints nothing, not even the header. printLength must not exceed
        // data.length, or data[j] throws.
        if ( DEBUG == false || printLength == 0 )
        {
            return;
        }

        Debug.log( "Printing hex dump... " + ( dataName == null ? "" : dataName ) );

        int i = 0;
        while ( i < printLength )
        {
            String stringSection = GluUtil.getIntHexNice( i ) + "   ";

            // Each row shows 16 bytes. With printLength 20, the row at offset 16 holds 4 bytes
            // plus 12 three-space pads, which keeps the text column aligned.
            for ( int j = i; j < i + 16; j++ )
            {
                if ( j < printLength )
                {
                    stringSection += GluUtil.getHexValue( data[j] ) + " ";
                }
                else
                {
                    stringSection += "   ";
                }
            }

            stringSection += "   ";

            // The text column has no padding, since nothing follows it on the line.
            for ( int j = i; j < i + 16; j++ )
            {
                if ( j < printLength )
                {
                    stringSection += GluUtil.getPrintableChar( data[j] );
                }
            }

            log( stringSection );

            i += 16;
        }
    }

    /**
     * Write out all the keys:values within the passed Map that contain a List of String.
     * 
     * @param mapName
     * @param map
     */
    public static void printMapListStringProperties( String mapName, Map<String, List<String>> map )
    {
        if ( DEBUG == false )
        {
            return;
        }

        Object[] keys = getMapKeys( map );
        Object[] values = getMapValues( map );

        // Keys and values are read separately; pairing by index relies on keySet and values
        // iterating in the same order. Only indices present in both arrays are printed.
        int length = ( keys.length > values.length ? keys.length : values.length );
        log( mapName + "... Keys length: " + keys.length + "   Values length: " + values.length );

        for ( int i = 0; i < length; i++ )
        {
            if ( i < keys.length && i < values.length )
            {
                // Unchecked cast; a value that is not a List throws ClassCastException here.
                List<String> listOfStrings = (List<String>) values[i];
                String logMessage = "map[" + i + "]: ";
                logMessage += getStringSafe( keys, i );
                logMessage += " : ";

                for ( int j = 0; j < listOfStrings.size(); j++ )
                {
                    // List entries are joined with " ~ ", e.g. [a, b] prints "a ~ b".
                    logMessage += ( j == 0 ? "" : ( " ~ " ) ) + listOfStrings.get( j );
                }

                log( logMessage );
            }
        }

    }

    /**
     * Write out all the keys:values from passed Map.
     * 
     * @param map
     */
    public static void printMapProperties( Map<?, ?> map )
    {
        if ( DEBUG )
        {
            Object[] keys = getMapKeys( map );
            Object[] values = getMapValues( map );

            int length = ( keys.length > values.length ? keys.length : values.length );

            log( "Keys length: " + keys.length + "   Values length: " + values.length );
            
            for ( int i = 0; i < length; i++ )
            {
                if ( i < keys.length && i < values.length )
                {
                    String logMessage = "map[" + i + "]: ";
                    logMessage += getStringSafe( keys, i );
                    logMessage += " : ";
                    // Non-String values print as NOTSTRING.
                    logMessage += getStringSafe( values, i );
                    log( logMessage );
                }
            }
        }
    }

    /**
     * Print out all files that we know the paths to in the nice directory format. Generally for path establishing and research.
     */
    public static void printPathFiles()
    {
        if ( DEBUG == false )
        {
            return;
        }

        try
        {
            File file = GluApplication.instance.getCacheDir();

            printFilesNice( file, "cache" );
            // Sibling app directories are derived by replacing "/cache" in the canonical cache
            // path. Every occurrence is replaced, not just the last segment.
            printFilesNice( new File( file.getCanonicalPath().replace( "/cache", "" ) ), "base dir" );
            printFilesNice( new File( file.getCanonicalPath().replace( "/cache", "/lib" ) ), "libdir" );
            printFilesNice( new File( file.getCanonicalPath().replace( "/cache", "/app_etc" ) ), "etcdir" );
            printFilesNice( new File( file.getCanonicalPath().replace( "/cache", "/databases" ) ), "databases" );
            printFilesNice( new File( file.getCanonicalPath().replace( "/cache", "/shared_prefs" ) ), "shared_prefs" );
            printFilesNice( new File( GluUtil.getLocalSaveDirectory() ), "save directory" );
        }
        catch ( Exception e )
        {

        }
    }

    /**
     * Same as log().
     * 
     * @param rectName
     * @param rect
     */
    public static void printRect( String rectName, Rect rect )
    {
        if ( DEBUG )
        {
            Debug.log( rectName + ": (" + rect.left + "," + rect.top + ") (" + rect.right + "," + rect.bottom + ")" );
        }
    }

    /**
     * Same as log().
     * 
     * @param statFSName
     * @param statFS
     */
    public static void printStatFs( String statFSName, StatFs statFS )
    {
        if ( DEBUG )
        {
            Debug.log(
                    statFSName + ": blocksAvail=" + statFS.getAvailableBlocks() + " " + "blockCount=" + statFS.getBlockCount() + " " + "blockSize=" +
                            statFS.getBlockSize() + " " + "freeBlocks(donotuse)=" +
                            statFS.getFreeBlocks() );

        }
    }

    /**
     * Same as devDie, except in the opposite direction: this crashes in non-DEBUG builds, and only logs a warning
     * that the build cannot ship when DEBUG is enabled.
     * 
     * @param text
     */
    public static void relDie( String text )
    {
        // The reverse of devDie: this throws only when DEBUG is off, and merely logs when it is
        // on.
        if ( !DEBUG )
        {
            throw new RuntimeException( "Post-sterilization FAILURE: " + text );
        }
        else
        {
            Log.e( "GluGame", "WARNING: " + text + " -- build cannot ship like this" );
        }

    }
}

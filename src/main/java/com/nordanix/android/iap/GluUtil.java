/*
 * Path helpers that normalise one trailing slash, plus big-endian binary readers and writers for
 * booleans, ints and longs, and for strings stored as two-bytes-per-char with a zero terminator.
 * The checksummed save works in a fixed order: data is first written to the tmp file in the app's
 * private "etc" directory, then saveSecureFile copies it into the target behind an 8-byte
 * big-endian CRC32 header and deletes the tmp file. verifySecureFile recomputes the CRC over the
 * bytes after the header and compares it with the stored one. getFISCrc32 opens a stream past that
 * header so the read helpers can decode the payload.
 */
package com.nordanix.android.iap;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public class GluUtil
{

    /**
     * This method cuts off the ending slash on local paths if a path is provided.  NULLs and ZEROs return the CWD '.'
     */
    public static final String filePathNoEnder(String filepath)
    {
        // Only one trailing slash is removed, so "a//" becomes "a/"; null, "" and "/" all end up
        // as ".".
        if(filepath != null && filepath.endsWith("/"))
        {
            filepath = filepath.substring(0, filepath.length()-1);
        }
        return filepath == null || filepath.equals("") ? "." : filepath;
    }

    /**
     * This method puts the ending slash on local paths.
     */
    public static final String filePathWithEnder(String filepath)
    {
        // For example, "data/" and "data" both give "data/", and null gives "./".
        return GluUtil.filePathNoEnder(filepath)+"/";
    }

   /**
    * Returns a FileInputStream positioned after the 8-byte checksum header.
    */
   public static FileInputStream getFISCrc32(File file) throws Exception
   {
       FileInputStream returnFIS = null;

       returnFIS = new FileInputStream(file);
       // Skips the 8-byte CRC written by writeLong in saveSecureFile, leaving the stream at the
       // first payload byte.
       returnFIS.skip(8);

       return returnFIS;
   }

    public static byte[] getFileContentsAsByteArray(File file) throws Exception
    {
        return GluUtil.getFileContentsAsByteArray(file, 0);
    }

    public static byte[] getFileContentsAsByteArray(File file, int a_offset) throws Exception
    {
        // The 8192-byte threshold only triggers a warning; the read still goes ahead.
        if(file.length() - a_offset > 8192)
        {
            Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
        }

        byte[] returnContents = null;

        FileInputStream fis = new FileInputStream(file);
        // The buffer covers everything after a_offset; with a 20-byte file and offset 8 it holds
        // 12 bytes.
        returnContents = new byte[(int)file.length() - a_offset];
        if(a_offset != 0) fis.skip(a_offset);
        fis.read(returnContents);
        fis.close();

        return returnContents;
    }

    public static String getSecureSaveDirectory()
    {
        // getDir creates the private "etc" directory if needed; IAPJava.m_activity must already be
        // set, or this throws NullPointerException.
        return GluUtil.filePathWithEnder(IAPJava.m_activity.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
    }

    public static File getTmpSecureFile()
    {
        return new File(GluUtil.getSecureSaveDirectory() + "tmp");
    }

    public static boolean readBoolean(FileInputStream fis) throws Exception
    {
        // Only a byte of exactly 1 is true; 0, any other value and end of stream (-1) give false.
        return fis.read() == 1 ? true : false;
    }

    public static void readByteArray(FileInputStream fis, byte[] data) throws Exception
    {
        fis.read(data);
    }

    public static int readInt(FileInputStream fis) throws Exception
    {
        // Big-endian, highest byte first, mirroring writeInt: bytes 00 00 01 02 give 258.
        int val = (fis.read() << 24)
                | (fis.read() << 16)
                | (fis.read() << 8)
                |  fis.read();

        return val;
    }

    public static long readLong(FileInputStream fis) throws Exception
    {
        // Each byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap modulo 32 and put bytes in the wrong place.
        long val = ((long) fis.read() << 56)
                 | ((long) fis.read() << 48)
                 | ((long) fis.read() << 40)
                 | ((long) fis.read() << 32)
                 | ((long) fis.read() << 24)
                 | ((long) fis.read() << 16)
                 | ((long) fis.read() << 8)
                 |  fis.read();

        return val;
    }

    /**
     * Decodes what writeString produces: chars from byte pairs, low byte first, stopping at a zero
     * char or end of stream, with an odd trailing byte discarded. Bytes 41 00 42 00 00 00 give
     * "AB", and an empty result comes back as null.
     */
    public static String readString(FileInputStream fis) throws Exception
    {
        int index1, index2;

        String returnString = "";
        char[] line = new char[100];
        int i = 0;

        while((index1 = fis.read()) != -1)
        {
            if((index2 = fis.read()) == -1)
            {
                break;
            }

            // The second byte of each pair is the high byte of the char.
            line[i] = (char)((index2 << 8) | index1);
            if(line[i] == '\0')
            {
                break;
            }

            ++i;

            // When the 100-char buffer fills, it is appended to the result and reused, so strings
            // of any length are read.
            if(i == line.length)
            {
                returnString += new String(line);
                i = 0;
            }
        }

        if(i != 0)
        {
            returnString += new String(line, 0, i);
        }

        // A string written as null or "" is read back as null, because both store only the
        // terminator.
        return returnString.equals("") ? null : returnString;
    }

    /**
     * Writes the tmp file to the given file, prefixed with its CRC32, then deletes the tmp file.
     */
    public static boolean saveSecureFile(File file)
    {
        boolean returnSaved = false;

        File tmpFile = GluUtil.getTmpSecureFile();
        if(!tmpFile.exists())
        {
            Debug.log("No file to copy...");
        }
        else
        {
            try
            {
                byte[] fileBA = getFileContentsAsByteArray(tmpFile);

                // The CRC32 value fits in the low 32 bits; writeLong still stores all 8 bytes,
                // which matches the 8 bytes verifySecureFile and getFISCrc32 skip.
                CRC32 myCRC32 = new CRC32();
                myCRC32.update(fileBA);
                long crc32 = myCRC32.getValue();

                // false opens the target for overwrite, replacing any earlier contents rather than
                // appending.
                FileOutputStream fos = new FileOutputStream(file, false);
                GluUtil.writeLong(fos, crc32);
                GluUtil.writeByteArray(fos, fileBA);
                fos.close();

                // The tmp file is deleted only after the write succeeds; any exception before this
                // leaves it in place and returns false.
                tmpFile.delete();

                returnSaved = true;
            }
            catch(Exception e)
            {
                Debug.log("Error saving file... ", e);
            }
        }

        return returnSaved;
    }

    /**
     * Returns false when the file is missing, unreadable, or when the CRC of the bytes after the
     * header differs from the stored one.
     */
    public static boolean verifySecureFile(File file)
    {
        boolean returnValid = false;

        if(!file.exists())
        {
            Debug.log("No file to check...");
        }
        else
        {
            try
            {
                byte[] fileBA = getFileContentsAsByteArray(file, 8);
                CRC32 myCRC32 = new CRC32();
                myCRC32.update(fileBA);
                long crc32 = myCRC32.getValue();

                FileInputStream fis = new FileInputStream(file);
                // A fresh stream starts at byte 0, so readLong reads the stored header checksum.
                long crcFile = GluUtil.readLong(fis);
                fis.close();
                returnValid = crc32 == crcFile;
            }
            catch(Exception e)
            {
                Debug.log("Error with something...", e);
            }
        }

        return returnValid;
    }

    public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception
    {
        // Writes a single byte, 1 for true and 0 for false, which readBoolean decodes.
        fos.write(b ? 1 : 0);
    }

    public static void writeByteArray(FileOutputStream fos, byte[] data) throws Exception
    {
        fos.write(data);
    }

    public static void writeInt(FileOutputStream fos, int i) throws Exception
    {
        // Highest byte first, the inverse of readInt.
        fos.write((i >> 24) & 0xff);
        fos.write((i >> 16) & 0xff);
        fos.write((i >> 8 ) & 0xff);
        fos.write( i        & 0xff);
    }

    public static void writeLong(FileOutputStream fos, long i) throws Exception
    {
        fos.write((int)((i >> 56) & 0xff));
        fos.write((int)((i >> 48) & 0xff));
        fos.write((int)((i >> 40) & 0xff));
        fos.write((int)((i >> 32) & 0xff));
        fos.write((int)((i >> 24) & 0xff));
        fos.write((int)((i >> 16) & 0xff));
        fos.write((int)((i >> 8 ) & 0xff));
        fos.write((int) (i        & 0xff));
    }

    public static void writeString(FileOutputStream fos, String data) throws Exception
    {
        if(data != null)
        {
            char[] chars = data.toCharArray();
            byte[] sendable = new byte[chars.length << 1];
            for(int i=0; i<chars.length; ++i)
            {
                // Each char becomes two bytes, low byte first, which is the order readString
                // reassembles.
                sendable[i << 1] = (byte)(chars[i] & 0xff);
                sendable[i << 1 | 1] = (byte)(chars[i] >> 8);
            }

            writeByteArray(fos, sendable);
        }

        // The two zero bytes form the zero-char terminator that readString stops on; a null string
        // writes only these two bytes.
        fos.write('\0' & 0xff);
        fos.write('\0' & 0xff);
    }

}

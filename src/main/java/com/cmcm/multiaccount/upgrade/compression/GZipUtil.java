/*
 * Gzip helpers over byte ranges and files. Byte ranges are compressed or expanded fully in memory.
 * The file variants read the input, pass each chunk they read through the in-memory methods and
 * write the results in order, so every chunk becomes, or must already be, a complete gzip stream.
 * A missing input file makes the file methods return without creating any output.
 */
package com.cmcm.multiaccount.upgrade.compression;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GZipUtil {

    private static final int MAXBUFFERSIZE = 1024; // GZIP解压数据的缓存大小
    
    // * 数据压缩
    public static byte[] gZip(byte[] bContent, int iOff, int iLen) throws IOException {
        
        // Rejects null input, a negative offset or a range past the end. iLen also becomes the
        // deflater buffer size, so it must be positive, because GZIPOutputStream throws
        // IllegalArgumentException for a size of zero or less.
        if (null == bContent || iOff < 0 || bContent.length < iOff + iLen){
            return null;            
        }
        
        byte[] bResult = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzout = new GZIPOutputStream(out, iLen);      
        gzout.write(bContent, iOff, iLen);
        gzout.finish();  
        gzout.close();
        // Read only after close, so the gzip trailer is already in the buffer.
        bResult = out.toByteArray();
        out.close();
        return bResult;
    }
       
    
    public static void gZipFile(String inPutFilePath, String outPutFilePath) throws Exception {
        File f = new File(inPutFilePath);
        if (!f.exists()) {
            return;
        }
        File gzf = new File(outPutFilePath);
                if(!gzf.exists()){
                    gzf.createNewFile();
                }
        FileOutputStream out = new FileOutputStream(gzf);
        gZipFile(f.getParent() + File.separator, f.getName(), out);
        out.close();
                
    }

    /**
     * Writes the file as gzip data to out; a directory or a missing path writes nothing.
     */
    private static void gZipFile(String lastPath, String fileName, FileOutputStream out) throws Exception {
        if (out == null) {
            return;
        }
        File f = new File(lastPath + fileName);
        if (f.isFile()) {
            FileInputStream in = new FileInputStream(f);
            // 至少一个字节，空文件时read才能返回-1
            byte buffer[] = new byte[Math.max(in.available(), 1)];
            int j = 0;
            // With the buffer sized to available(), a local file is normally read in one pass and
            // gives a single gzip member; any further reads append further members.
            while ((j = in.read(buffer)) != -1) {
                byte[] bZip = gZip(buffer, 0, j);
                if (null != bZip) {
                    out.write(bZip, 0, bZip.length);
                    out.flush();
                }
             }
             in.close();
        }
    }
    
    /*
        解压 返回的是完整的文件内容
    */
    public static byte[] unGZip(byte[] bContent, int iOff, int iLen) throws IOException{
        // An empty array, or an offset at or past its end, also returns null after the bounds are
        // logged.
        if (null == bContent || bContent.length <= iOff || bContent.length < iOff + iLen){
            if (null == bContent){
                LogUtils.LOGW("GZipUtil", "unGZip null == bContent offset:" + iOff + " len:" + iLen);
            }
            else {
                LogUtils.LOGW("GZipUtil", "unGZip bContent length:" + bContent.length + " offset:" + iOff + " len:" + iLen);               
            }
             
            return null;
        }
           
        ByteArrayInputStream byteinBuffer = new ByteArrayInputStream(bContent, iOff, iLen);        
        GZIPInputStream ungzin = new GZIPInputStream(byteinBuffer); 
        DataInputStream zinbuffer = new DataInputStream(ungzin);
       
        ByteArrayOutputStream outBufStream = new ByteArrayOutputStream();
        byte outBuf[] = new byte[MAXBUFFERSIZE];
        int iCount = 0;

        // Copies decompressed data in 1 KB steps until the gzip stream ends, so the result holds
        // the whole expanded content however large it is.
        while(-1 != (iCount = zinbuffer.read(outBuf, 0, MAXBUFFERSIZE))){
            outBufStream.write(outBuf, 0, iCount);
        }
        outBufStream.flush();

        byte[] bResult = outBufStream.toByteArray();
        outBufStream.close();        
        zinbuffer.close();        
        ungzin.close();        
        byteinBuffer.close();
        
        return bResult;
    }
    
    /**
     * The caller owns in and closes it. The output file is created or truncated, and each chunk
     * read is decompressed on its own, so each chunk must hold whole gzip data.
     */
    private static void unGZipFile(InputStream in, String outPutFilePath) throws Exception {
        File unGzf = new File(outPutFilePath);
        if(!unGzf.exists()){
            unGzf.createNewFile();
        }
        FileOutputStream out = new FileOutputStream(unGzf);
        // 至少一个字节，空文件时read才能返回-1
        byte buffer[] = new byte[Math.max(in.available(), 1)];
        int j = 0;
        while ((j = in.read(buffer)) != -1) {
            byte unZip[] = unGZip(buffer, 0, j);                        
            if (null != unZip) {
                    out.write(unZip, 0, unZip.length);
                    out.flush();
            }
        }
        out.close();        
    }
    
    /**
     * Does nothing when the input file is missing; otherwise it opens the file, delegates and
     * closes it afterwards.
     */
    public static void unGZipFile(String inPutFilePath, String unGzfPath) throws Exception{
            File f = new File(inPutFilePath);
            if (!f.exists()) {
                return;
            }
        InputStream in = new FileInputStream(f);
        
        unGZipFile(in, unGzfPath);
        
        in.close();        
    }
}

/*
 * Thin wrappers that turn GZipUtil's checked IOException into a null result, so callers test for
 * null instead of catching it; decompression also logs the result length or the failure message.
 */
package com.cmcm.multiaccount.upgrade.compression;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.IOException;

public final class CompressMgr {
    
    /**
     * Returns null when GZipUtil rejects the range or when compression fails; the exception is
     * dropped without logging.
     */
    public static byte[] CompressStream(byte[] bContent, int iOff, int iLen){
        byte[] bResult = null;
        try {
            //普通gzip压缩             
            bResult = GZipUtil.gZip(bContent, iOff, iLen);           
        } catch (IOException e) { 
        }         
        return bResult;
    }
    
    public static byte[] UnCompressStream(byte[] bContent, int iOff, int iLen){
        byte[] bResult = null;
        try {
            bResult = GZipUtil.unGZip(bContent, iOff, iLen);
            if (null != bResult){
                LogUtils.LOGW("CompressMgr", "gzip UnCompressStream ret:" + bResult.length);               
            }
        } catch (IOException e) {
            LogUtils.LOGW("CompressMgr", "gzip UnCompressStream ioException!" + e.getMessage());
        }

        return bResult;
    }
    
}

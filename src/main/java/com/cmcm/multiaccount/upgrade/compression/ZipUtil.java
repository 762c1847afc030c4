/*
 * Zip archive helpers built on java.util.zip. Listing and extraction stream through
 * ZipInputStream, and extraction checks each entry's canonical path against the target directory
 * before writing. zipFolder recurses through zipFiles and names entries relative to the source's
 * parent. writeByApacheZipOutputStream recurses through writeRecursive and names entries by
 * removing a computed stripPath prefix from absolute paths. Each archiver passes one open
 * ZipOutputStream through its recursion and closes it once at the end.
 */
package com.cmcm.multiaccount.upgrade.compression;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip工具类
 */

public final class ZipUtil {     
	private static final int MAXBUFFERSIZE = 1024; // ZIP数据的缓存大小
	/**
	 * Read only by writeByApacheZipOutputStream: when true, the source folder's own name is kept
	 * as the first level of entry paths.
	 */
	private static boolean isCreateSrcDir = false;
    
    // 构造函数是私有的，不需要关联对象实例
    private ZipUtil(){
    }
    
    /*
    * 获取zip文件中的条目列表
    * bContainFolder为真时包含文件夹, bContainFile为真时包含文件
    * zip文件不存在时返回null
    */
    public static List<File> getFileList(String zipFileString,boolean bContainFolder, boolean bContainFile) throws Exception{
    	File zipFile=new File(zipFileString);
    	
    	if(!zipFile.exists()){
    	    return null;
    	}
    	
        List<File> listFile=new ArrayList<File>();
        
        InputStream in=new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(in);
   	    ZipEntry entry = null;
	    String szName;
	    while((entry=zin.getNextEntry())!=null) {
			szName=entry.getName();                  			
			if(entry.isDirectory()){
			    // Directory entry names end with '/', which is cut off so the folder appears as a
			    // plain relative File; nothing is created on disk.
			    szName = szName.substring(0, szName.length() - 1);
			    File folder = new File(szName);
			    if(bContainFolder)
			    	listFile.add(folder);
			}else{
			    File file = new File(szName);
			    if(bContainFile)
			    	 listFile.add(file);
			}
		}
	    zin.close();
	    in.close();
	   
		return listFile;
    }
    
    /*
	    解压缩: 返回zip中指定条目的输入流
	*/
    public static InputStream upZip(String zipFileName, String inputEntry) throws Exception{

    	InputStream input=null;
    	File zipFile=new File(zipFileName);
    	
    	if(!zipFile.exists()){
    	    return null;
    	}
    	
    	// The returned stream reads the decompressed bytes of the named entry while the ZipFile
    	// stays open behind it; closing it is left to the caller.
    	ZipFile zFile=new ZipFile(zipFile);   
    	ZipEntry zn = zFile.getEntry(inputEntry);
    	input = zFile.getInputStream(zn);  
 
		return input;
    }
    
    /**
     * 解压缩zip文件
     * @param in 是zip文件流
     * @param outPutFileString - 文件解压后存放的目录
     */
    public static void unZipFolder(InputStream in,String outPutFileString, boolean bUpzipSleep) throws Exception{
		ZipInputStream zin = new ZipInputStream(in);
		File outDir = new File(outPutFileString + File.separator);
		byte[] buf=new byte[1024*20];
		int num;
		ZipEntry entry = null;
		String szName;
		while((entry=zin.getNextEntry())!=null) {			
			szName=entry.getName();      
			if(entry.isDirectory()){
			    szName = szName.substring(0, szName.length() - 1);
			    File folder = new File(outPutFileString + File.separator + szName);
			    // Entry names such as ../x would resolve outside the target, so extraction stops
			    // with an IOException before anything is created for that entry.
			    if(!isInsideDir(outDir, folder))
			    	throw new IOException("Zip entry outside target directory: " + entry.getName());
			    if(!folder.exists())
			    	folder.mkdirs();
			}else{
			    File file = new File(outPutFileString + File.separator + szName);
			    if(!isInsideDir(outDir, file))
			    	throw new IOException("Zip entry outside target directory: " + entry.getName());
			    // Missing parent folders are created first because a file entry may come before
			    // its directory entry, or without one.
			    if(!file.exists()){
			    	file.getParentFile().mkdirs();
			    	file.createNewFile();
			    }
			    // An existing file is truncated and overwritten; reading zin returns -1 at the end
			    // of the current entry, not at the end of the archive.
			    FileOutputStream out = new FileOutputStream(file);
			    while ((num = zin.read(buf)) != -1) {
			      out.write(buf, 0, num);
			      out.flush();
			    }
			    out.close();
			    
			    if(bUpzipSleep)
			    	Thread.sleep(1);
		    }
		}
		// Closing the ZipInputStream also closes the stream the caller passed in.
		zin.close();		
    }
    
    /**
     * Compares canonical paths, which resolve '..' and symbolic links. Appending the separator
     * keeps a sibling such as /out/ab from matching the base /out/a, while the base itself still
     * counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException{
    	String base = dir.getCanonicalPath();
    	String path = file.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return path.equals(base) || path.startsWith(prefix);
    }
    
    public static void unZipFolder(String zipFileString,String outPutFileString, boolean bUpzipSleep) throws Exception{
    	File f = new File(zipFileString);
    	
 		if (!f.exists()) {
 			return;
 		}

 		InputStream in = new FileInputStream(f);    		
    	
 		unZipFolder(in, outPutFileString, bUpzipSleep);
 		
 		in.close();
    }    
    
    //压缩
    public static void zipFolder(String srcFileString, String outPutFileString) throws Exception{
        //创建ZIP
    	File srcFile=new File(srcFileString);
    	
    	if(!srcFile.exists()){
    	    return;
    	}
    	
        File zipFile=new File(outPutFileString);
        if(!zipFile.exists()){
        	zipFile.createNewFile();
        }
        OutputStream out = new FileOutputStream(zipFile);
	    // Passing the parent as the root makes entry names start with the source's own name:
	    // zipping /data/app yields entries like app/x.txt.
	    ZipOutputStream zout = new ZipOutputStream(out);
	    //压缩
	    zipFiles(srcFile.getParent()+File.separator, srcFile.getName(), zout);
	    //完成和关闭
	    zout.finish();
        zout.close();
        out.flush();
        out.close();
    }
    
    //压缩文件和文件夹
    private static void zipFiles(String srcRootDir,String file, ZipOutputStream zout) throws Exception{
		if(zout==null) return;
    	
    	 File sourceFile = new File(srcRootDir+file);    		
	 	if(sourceFile.isFile()){
	 		//创建一个ZIP实体。并添至ZIP输出流
	 		ZipEntry zen = new ZipEntry(file);
	 		InputStream input = new FileInputStream(sourceFile);	 			
	 		zout.putNextEntry(zen);
	 		int temp = 0; 
	 		// 至少一个字节，空文件时read才能返回-1
		    byte buffer[] = new byte[Math.max(input.available(), 1)];
			// The buffer is sized to available(), so a local file is usually copied in one write.
			while((temp=input.read(buffer))!=-1){
				zout.write(buffer, 0, temp);
			}
			
			input.close(); 
			zout.closeEntry();
       }else{
    	    String fileList[] = sourceFile .list();
            if (fileList != null) {
                //如果是空文件夹那么创建它
                if (fileList.length <= 0) {
                    // An empty folder gets an entry ending in the separator so it is kept in the
                    // archive; folders whose list() returns null are skipped.
                    ZipEntry zen = new ZipEntry(file+File.separator);
                    zout.putNextEntry(zen);
    			    zout.closeEntry();
                }
                //如果是文件夹，
                for (int i = 0; i < fileList.length; i++){          	
                	zipFiles(srcRootDir, file+File.separator+fileList[i], zout);
                }
            }
       }
    }
    
    //------------------------------------------------------------------------------------------------   
    //使用ZipOutputStream写入zip文件，每个文件用FileInputStream文件输入流，写入BufferedOutputStream实行数据缓冲
    //然后使用CheckedOutputStream记录输入的文件的校验信息
    //zipFilePath - zip文件全路径
    //srcPathArray - 需要压缩的文件数(夹)组，需使用全路径
    //comment - 压缩文件注释
    public static void writeByApacheZipOutputStream(String[] srcPathArray, String zipFilePath
        , String comment) throws FileNotFoundException, IOException{
            
        // Bytes pass from out (buffering) into zos (deflating at best compression), then into
        // csum, which keeps a CRC32 of the compressed output, and on to the file; closing out at
        // the end closes the whole chain.
        FileOutputStream f = new FileOutputStream(zipFilePath);
        CheckedOutputStream csum = new CheckedOutputStream(f, new CRC32());
        ZipOutputStream zos = new ZipOutputStream(csum);
        BufferedOutputStream out = new BufferedOutputStream(zos);
        
        zos.setComment(comment);
        zos.setMethod(ZipOutputStream.DEFLATED);
        zos.setLevel(Deflater.BEST_COMPRESSION);
        
        for (int i = 0; i < srcPathArray.length; i++){
            File file = new File(srcPathArray[i]);
            // Missing paths and empty or unreadable folders are skipped without any entry.
            if (!file.exists()){
                continue;
            }
            
            if (file.isDirectory()){
                String subFiles[] = file.list();
                if (null == subFiles || 0 == subFiles.length){
                    continue;
                }
            }

            //相对路径
            String stripPath = srcPathArray[i].replaceAll("////", "/");
            // stripPath becomes the prefix removed from absolute paths. For a file it is the
            // parent with a trailing slash, so /sdcard/a/b.txt gives /sdcard/a/. For a folder it
            // is the folder itself, so /sdcard/a gives /sdcard/a/.
            if (file.isFile()){
                int iLastIndex = stripPath.lastIndexOf("/");
                stripPath = stripPath.substring(0, iLastIndex+1);             
            }
            else{
                stripPath = stripPath.replaceAll("/$", "");
                stripPath += "/";
            }

            int iIndex = stripPath.indexOf("/");
            // With isCreateSrcDir set and a path deeper than the root, the last folder is dropped,
            // so /sdcard/a/ becomes /sdcard/ and entries start with a/.
            if (iIndex != stripPath.length()-1 && isCreateSrcDir){
                stripPath = stripPath.replaceAll("[^/]+/$", "");
            }
            
            //递归
            writeRecursive(zos, out, file, stripPath);
        }
            
        out.close();
    }

    private static void writeRecursive(ZipOutputStream zos, BufferedOutputStream out, File f, String stripPath)
                        throws IOException, FileNotFoundException{
        String fullPath = f.getAbsolutePath().replaceAll("////", "/").replaceAll("//", "/");

        // zipPath: zipEntryPath
        String zipPath = null;
        //文件夹
        if (f.isDirectory()){
            zipPath = fullPath.replaceAll("/$", "");
            zipPath += "/";
        }
        //文件
        else {
           zipPath = fullPath;
        }

        // String.replace removes every occurrence of stripPath: with /sdcard/a/, the folder
        // /sdcard/a becomes an empty name and /sdcard/a/x/y.txt becomes x/y.txt.
        zipPath = zipPath.replace(stripPath, "");
        zipPath = zipPath.replaceAll("/$", "");

        //文件夹
        if (f.isDirectory()){
            // The root folder itself maps to an empty name and gets no entry. putNextEntry closes
            // the previous entry, so directory entries need no closeEntry.
            if (!"".equals(zipPath)){
                 zos.putNextEntry(new ZipEntry(zipPath + "/")); 
            }

            File[] fileList = f.listFiles();
            if (null != fileList){
                for (int i = 0; i < fileList.length; i++) {
                    writeRecursive(zos, out, fileList[i], stripPath);
                }
            }
        }
        //文件
        else {
            BufferedInputStream bi = new BufferedInputStream(new FileInputStream(f));
            zos.putNextEntry(new ZipEntry(zipPath)); 

            byte[] buffer = new byte[MAXBUFFERSIZE];
            int iLength = bi.read(buffer);

            while(-1 != iLength){
                out.write(buffer, 0, iLength);
                iLength = bi.read(buffer);
            }

            // Flushing before the next putNextEntry pushes the buffered bytes into this entry
            // rather than the next one.
            out.flush();
            bi.close();
            }
    }
}

/*
 * Static helpers around a folder on external storage named by SDPATH. saveBitmap writes JPEG
 * copies into that folder and records each path in Bimp.pubPicPaths. fillListInDrr picks the files
 * to upload: either the original paths in Bimp.drr, or the saved copies with GIF originals kept as
 * they are. Bimp.records links an original's base name to its saved copy's name, and fillListInDrr
 * uses it to drop the copies of those GIFs. fillListInDir wraps that file list into FoxBitmap
 * items with generated ids, sizes in KB and numbered display names.
 */
package com.elrazo.multiselectalbum;

import android.graphics.Bitmap;
import android.os.Environment;

import cn.com.belterix.clover.AppContext;

import com.lidroid.xutils.util.LogUtils;
import com.media.FoxBitmap;
import com.tools.FileUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlbumFileUtils {
	/**
	 * Ends with a slash, so file names are appended directly.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory()
			+ "/formats/";
	
	/**
     * 保存Bitmap图片在SD卡中
     * 
     * @param Mbitmap
     * @return 保存的文件
     * @throws IOException 
     */
    public static File saveBitmap(Bitmap Mbitmap,String picName) throws IOException {
		File file = null;
		try {
			// An empty name makes isFileExist and createSDDir work on the folder itself.
			if (!isFileExist("")) {
				createSDDir("");
			}
			String filePath = SDPATH + picName + ".JPEG";
			// The path is recorded before the write. Only a FileNotFoundException removes it
			// again; other IOExceptions propagate with the path still listed. The File object is
			// returned even when opening it failed.
			Bimp.pubPicPaths.add(filePath);
			file = new File(filePath);
			FileOutputStream out = new FileOutputStream(file);
			Mbitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			LogUtils.e("已经保存");
		} catch (FileNotFoundException e) {
			Bimp.pubPicPaths.remove(SDPATH + picName + ".JPEG");
			e.printStackTrace();
		}
		return file;
	}  
     
     
    /**
     * 在SD卡上创建目录
     * 
     * @throws IOException
     */
    public static File createSDDir(String dirName) throws IOException {   
    	// mkdir creates only the last directory level, and only when the storage is mounted. The
    	// File is returned in either case.
    	File dir = new File(SDPATH + dirName);   
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {   
	    	System.out.println("createSDDir:" + dir.getAbsolutePath());   
	    	System.out.println("createSDDir:" + dir.mkdir());   
    	}   
    	return dir;   
    }
         
    /**
     * 判断文件是否存在
     * 
     */
    public static boolean isFileExist(String fileName){ 
    	File file = new File(SDPATH + fileName);   
    	file.isFile();   
    	return file.exists();   
    } 
    
    /**
     * 删除文件
     * 
     * @param fileName
     */
    public static void delFile(String fileName){ 
    	File file = new File(SDPATH + fileName);   
    	// Only regular files are deleted; a directory of that name is left in place.
    	if(file.isFile()){   
    		file.delete();   
    	}   
    	file.exists();
    } 
         
    
    private static String getFileNameNoExt(File file) {
    	String fileName = file.getName();
    	// Cuts at the first dot, so "a.b.jpg" gives "a". A name with no dot throws
    	// StringIndexOutOfBoundsException.
    	return fileName.substring(0, fileName.indexOf("."));
    }
	
	/**
	 * 获取需要上传的文件
	 * 
	 */
	public static List<File> fillListInDrr(AppContext appContext){
		List<File> files = new ArrayList<File>();
		List<String> gifNames = new ArrayList<String>();
		// With the "upload_orgin" preference set, every original path is uploaded and no saved
		// copies are used.
		if(AppContext.getSharedPreferenceUtils().getBoolean("upload_orgin")){
			for (String path : Bimp.drr) {
				files.add(new File(path));
			}
		}else{
			//先加载gif文件
			for (String path : Bimp.drr) {
				// The saved copies are JPEG re-encodings, so GIF originals are taken as they are.
				// Example: "/x/cat.gif" recorded as "cat" → "12345" puts "12345" in gifNames, and
				// the copy "12345.JPEG" is then skipped.
				if(path != null && "gif".equals(FileUtils.getExt(path))){
					File file = new File(path);
					if(file.exists()){
						files.add(file);
						String name = getFileNameNoExt(file);
						String tmp = Bimp.records.get(name);
						gifNames.add(tmp);
					}
				}
			}
			// All non-GIF images come from the saved copies, in the order they were saved.
			for (File file : listFiles()) {
				if(file != null && !gifNames.contains(getFileNameNoExt(file))){
					files.add(file);
				}
			}
		}
		
		return files;
	}
	
	/**
	 * 将Drr路径文件转化为FoxBitmap
	 * 
	 */
	public static List<FoxBitmap> fillListInDir(AppContext appContext){
		List<FoxBitmap> foxImageItems = new ArrayList<FoxBitmap>();
		List<File> files = fillListInDrr(appContext);
		if(!CollectionUtils.isEmpty(files)){
			int index = 1;
			for (File file : fillListInDrr(appContext)) {
				String filePath = file.getPath();
				String id = StringUtils.getUUID();
				String fileType = FileUtils.getExt(filePath);
				FoxBitmap bitmap = new FoxBitmap();
				bitmap.setId(new StringBuilder(String.valueOf(id)).append(".").append(fileType).toString());
				// Size is in KB rounded to the nearest unit; for example, 1536 bytes gives 1.5,
				// which rounds to 2.
				bitmap.setSize(Math.round(file.length() / 1024F));
				bitmap.setUri(filePath);
				// The display name is the formatted resource with device info, then a 1-based
				// running index and the file extension.
				bitmap.obj = new StringBuilder(appContext.getString(R.string.sys_picture_from_android
						, appContext.getDevicesInfo())).append(index++)
						.append(".").append(fileType).toString();
				foxImageItems.add(bitmap);
			}
		}
		return foxImageItems;
	}
	
	/**
	 * 将路径转换为File
	 */
	public static List<File> listFiles() {
		List<File> files = new ArrayList<File>();
		for (String path : Bimp.pubPicPaths) {
			files.add(new File(path));
		}
		return files;
	}
	
	public static boolean fileIsExists(String strFile) {
	    try {
	        File f=new File(strFile);
	        // Returns false for a missing file and also when building the File throws, for example
	        // on a null path.
	        if(!f.exists()) {
	            return false;
	        }
	    } catch (Exception e) {
	        return false;
	    }
	    return true;
	}  
}

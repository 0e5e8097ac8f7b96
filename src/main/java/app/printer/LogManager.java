/*
 * Writes text lines into hour-named log files under the app's external files directory, one
 * subdirectory per LogOwner. init stores the application context and queues directory creation
 * plus old-file cleanup on the primary executor. log then queues innerWriteLog on that same single
 * thread, so writes run in call order. Each owner batches lines in memory and writes them only
 * once the batch is large enough, choosing or creating its current file by hour. A line logged
 * before its owner is initialized is dropped after init is requested.
 */
package app.printer;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public abstract class LogManager {
	
	
	public static final SimpleDateFormat timeFormat =new SimpleDateFormat("MM-dd HH:mm:ss");
	public static final HashSet<LogOwner> initializedOwners = new HashSet<>();
	/**
	 * While set, init and innerInit return at once, so an init request arriving during another one
	 * is dropped, not queued.
	 */
	public static volatile boolean initializing = false;
	public static Context appContext;
	public static int keepDays=1;
	
	/**
	 * Retries mkdirs every 20 ms until roughly 100 ms have passed; the owner's directory is set
	 * only on success, and isInited requires it.
	 */
	public static boolean createDir(String path,LogOwner owner){
		try {
			String dst = path + File.separator + owner.name;
			File dir = new File(dst);
			long start = SystemClock.elapsedRealtime();
			while(!dir.exists()){
				dir.mkdirs();
				Thread.sleep(20);
				if((SystemClock.elapsedRealtime()-start)>100){ //超时退出，避免死循环
					break;
				}
			}
			if(!dir.exists()){
				Log.d("JXLogManager", "创建文件夹失败！"+dir.getAbsolutePath());
				return false;
			}else{
				owner.setDir(dir);
				Log.d("JXLogManager", owner.tag + "日志初始化完成");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True only if the owner has a directory and innerInit registered it after cleanup; a null
	 * owner gives false.
	 */
	public static boolean isInited(LogOwner owner){
		boolean hasInited = false;
		if(owner==null)return false;
		hasInited = LogOwner.getDir(owner)!=null;
		if(hasInited){
			synchronized (initializedOwners) {
				hasInited = initializedOwners.contains(owner);
			}
		}
		return hasInited;
	}
	
	/**
	 * If there is no external files directory or createDir fails, the owner stays unregistered and
	 * the next log call requests init again.
	 */
	public static void innerInit(LogOwner owner) {
		if(initializing){
			Log.d("JXLogManager","owner正在初始化");
			return;
		}
		initializing = true;
		File ext = appContext.getExternalFilesDir(null);
		if(ext!=null&&createDir(ext.getPath(), owner)){
			owner.deleteOldLog(keepDays);
			synchronized (initializedOwners) {
				initializedOwners.add(owner);
			}
		}
		initializing = false;
	}
	
	public static void init(Context context, final LogOwner owner){
		if(context==null||owner==null||!owner.isOk()){
			Log.e("JXLogManager","LogOwner参数错误");
			return;
		}
		appContext = context.getApplicationContext();
		if(initializing){
			Log.d("JXLogManager","owner正在初始化");
			return;
		}
		ExecutorHolder.getPrimary().execute(() -> {
			innerInit(owner);
		});
	}

	
	/**
	 * A null owner or empty text writes nothing. Before initialization the line is lost, and the
	 * init retry uses the stored appContext, so if no earlier init stored one it only logs an
	 * error.
	 */
	public static void log(final LogOwner owner, final String level, final String cont){
		if(owner==null||TextUtils.isEmpty(cont)){
			Log.w("JXLogManager", "write log failed for bad params");
			return;
		}
		boolean hasInited=isInited(owner);
		if(!hasInited){
			Log.w("JXLogManager", "write log failed for not init ,try to init it");
			init(appContext,owner);
			return;
		}
		ExecutorHolder.getPrimary().execute(() -> innerWriteLog(owner, level, cont));
	}
	/**
	 * Appends level--time--text and a newline, with the time in the MM-dd HH:mm:ss pattern. The
	 * owner's lock keeps append, drain and write together; a writer is opened in append mode for
	 * each flush and closed in finally.
	 */
	public static void innerWriteLog(LogOwner owner, String level,String cont) {
		try {
			long ct = System.currentTimeMillis();
			String dateString = timeFormat.format(ct);
			String out = null;
			synchronized (owner) {
				if (owner.appendBuffer(level, "--", dateString, "--", cont, "\n")) {
					out = owner.drainBuffer();
					// When no file is available the drained batch is discarded, since drainBuffer
					// already cleared it.
					Writer writer = owner.openWriter();
					if (writer != null) {
						try {
							writer.write(out);
							writer.flush();
						} finally {
							writer.close();
						}
					}
					else
					{
						Log.e("JXLogManager", "获取日志文件失败,无法写入！");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
    /**
     * Holds a log's directory, its current file with that file's start time, and the pending line
     * buffer; maxHours limits how long a file stays current and maxFiles how many .log files
     * remain.
     */
    public static class LogOwner{
		public int maxFiles=24,maxHours=24;
    	public String tag;
    	public String name;
    	public File dir;
    	public File currentFile;
    	public long currentFileTime=0;
		public String suffix=".log";
		public StringBuffer buffer = new StringBuffer();
		public volatile int bufferCount=0;
    	
		/**
		 * @param hours 日志文件保留小时数，最小为1
		 * @param maxLog 最多存储多少个日志文件
		 */
    	public LogOwner(String tag, String name, int hours, int maxLog) {
    		this.tag = tag;
    		// Hours below 1 become 1; maxLog is kept as given, and isOk rejects zero or less.
    		this.maxHours = hours<1?1:hours;
    		this.maxFiles = maxLog;
    		this.name=name;	
    		
		}

		public static int compareByModified(File o1,File o2) {
			return o1.lastModified()>o2.lastModified()?-1:1;
		}
		public static File getDir(LogOwner owner) {
			return owner.dir;
		}
		
		public final boolean isLogFile(File f) {
			if(!f.isFile())return false;
			String fName = f.getName();
			return fName.endsWith(suffix);
		}

		public void setDir(File dir) {
			this.dir = dir;
		}
		
		public boolean isOk() {
			if(TextUtils.isEmpty(tag)||TextUtils.isEmpty(name)||maxFiles<=0){
				Log.e("JXLogManager", "bad params for LogOwner");
				return false;
			}
			return true;
		}
		
		public boolean appendBuffer(String...args) {
			if (args != null && args.length>0) {
				for (String string : args) {
					buffer.append(string);
				}
				bufferCount++;
				// For example, the sixth buffered line, or any append that takes the text past
				// 8192 characters, asks the caller to flush.
				if(bufferCount>5||buffer.length()>8192)return true;//录入数目超过5条或者总字符超过8192返回写入;
			}
			return false;
		}

		public String drainBuffer() {
			synchronized (buffer) {
				String string = buffer.toString();
				buffer.setLength(0);
				bufferCount = 0;
				return string;
			}
		}

		/**
		 * Free bytes are block size times available blocks; under 20 MiB no new log file is
		 * created.
		 */
		public final boolean hasSpaceEnough(File dir) {
			StatFs fsData = new StatFs(dir.getAbsolutePath());
			long blockSize = fsData.getBlockSize();
			long usableBlockCount = fsData.getAvailableBlocks();
			long remainSize = blockSize*usableBlockCount;
			if(remainSize<20*1024*1024){
				Log.e("JXLogManager", "SD卡剩余容量过小，停止写日志。");
				return false;
			}
			return true;
		}
		
		/**
		 * A negative count is used as its absolute value. Every entry in the directory, .log or
		 * not, last modified before now minus keepDays days is deleted; keepDays 1 removes
		 * anything older than a day.
		 */
		public void deleteOldLog(int keepDays) {
			if(keepDays<0)keepDays=-keepDays;
			boolean isexist = dir.exists()&&dir.isDirectory();
			if(!isexist){
				Log.e("JXLogManager", "日志文件夹不存在");
				return;
			}
			File[] files = dir.listFiles();
			if(files!=null){
				Calendar thatDay = Calendar.getInstance();
				thatDay.add(Calendar.DAY_OF_MONTH, -keepDays);
				long compareTime = thatDay.getTimeInMillis();
				for (File file : files) {
					long age = (compareTime-file.lastModified());
					if(age>0){
						if(file.delete()){
							Log.d("JXLogManager", "删除旧的日志 " +file.getName());
						}else{
							Log.e("JXLogManager", "删除旧的日志文件失败: " +file.getName());
						}
					}
				}
			}
		}
		
		/**
		 * Sorts .log files newest first and deletes the oldest beyond maxFiles, always keeping at
		 * least one. The newest is reused only if its name without the suffix parses as
		 * yyyyMMdd_HH and that hour began less than maxHours ago. Its modification time is then
		 * set to that hour, which getCurrentFile takes as the file's start time. Otherwise, or on
		 * a parse error, the result is null.
		 */
		public final File findRecentFile(File dir) {
			final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HH");
			File[] files = dir.listFiles(pathname->{ return isLogFile(pathname);});
			File resultFile=null;
			if(files!=null&&files.length>0){
				List<File> allFiles = new ArrayList<File>(Arrays.asList(files));
				if(files.length>1){
					Collections.sort(allFiles, LogOwner::compareByModified);
				}
				while(allFiles.size()>maxFiles&&allFiles.size()>1){
					allFiles.get(allFiles.size()-1).delete();
					allFiles.remove(allFiles.size()-1);
				}
				resultFile = allFiles.get(0);
				String pureName = resultFile.getName().replace(suffix,"");
				if(pureName.length()==11){
					try {
						Date timeDate = timeFormat.parse(pureName);
						long diffMillis = System.currentTimeMillis()-timeDate.getTime();
						if(diffMillis<(long)maxHours*3600*1000){
							resultFile.setLastModified(timeDate.getTime());
							return resultFile;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		/**
		 * Names the file after the current hour, yyyyMMdd_HH plus the suffix, and polls
		 * createNewFile every 20 ms for about 100 ms; returns null when space is short or creation
		 * fails.
		 */
		public final File createLogFile(File dir){
			File resultFile = null;
			try {
				if(hasSpaceEnough(dir)){
					final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HH");
					long ct = System.currentTimeMillis();
					String fileName =  timeFormat.format(ct)+suffix; //精确到小时
					File logFile=new File(dir.getAbsolutePath(),fileName);
					long start = SystemClock.elapsedRealtime();
					while(!logFile.exists()){
						logFile.createNewFile();
						Thread.sleep(20);
						if((SystemClock.elapsedRealtime()-start)>100){
							break;
						}
					}
					if(logFile.exists()){
						resultFile = logFile;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(resultFile==null){
				Log.e("JXLogManager", "创建日志文件失败");
			}
			return resultFile;
		}
		
		/**
		 * A cached file stays current until maxHours have passed since currentFileTime; then the
		 * cache is cleared and the lookup repeats. Without a cache it tries findRecentFile, then
		 * createLogFile, and returns null if there is no directory or no file.
		 */
		public final File getCurrentFile() {
			if(dir==null){
				return null;
			}
			if(currentFile!=null){
				boolean isOutOfTime = (System.currentTimeMillis()-currentFileTime)>=(long)maxHours*3600*1000;
				if(isOutOfTime){
					resetCurrent();
					return getCurrentFile();
				}else{
					return currentFile;
				}
			}
			File f = findRecentFile(dir);
			if(f!=null){
				currentFile = f;
				currentFileTime = f.lastModified();
				return f;
			}else{
				currentFile = createLogFile(dir);
				if(currentFile!=null){
					currentFileTime = System.currentTimeMillis();
					return currentFile;
				}
			}
			return null;
		}

		/**
		 * A failure clears the cached file so the next flush searches again.
		 */
		public Writer openWriter() {
			try {
				File currentFile = getCurrentFile();
				if(currentFile!=null){
					return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true),"UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("JXLogManager", "获取日志文件流失败");
				resetCurrent();
			}
			return null;
		}
		
		public final void resetCurrent() {
			currentFile = null;
			currentFileTime=0;
		}
	}

}

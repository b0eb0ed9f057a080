/*
 * Checks a remote XML file for a newer app version on a background thread, and downloads the new
 * package on request. startChecking launches CheckThread, which waits, then fetches and parses the
 * XML and compares its version with the installed one. It reports the result to the listener, then
 * waits again for the retry or idle interval. stopChecking sets the shared volatile flag and
 * notifies on this object, the monitor CheckThread waits on, so a pending wait ends at once.
 * Listener callbacks run on the worker threads, and the listener must be set before any check or
 * download.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker{
  protected int checkIntervalSec = 10;//首次检查前的等待时间(秒)
  protected int retryIntervalSec = 30;//重试间隔(秒)
  protected int idleIntervalSec = 600;//正常间隔(秒)

  public static interface ProgressListener{
    /**
     * onCheckResult also receives 0, which no constant names, when the check failed.
     */
    int NOTIFY_STATE_CANCEL = -1;
    int NOTIFY_STATE_NONEW = 1;
    int NOTIFY_STATE_NEW = 2;
    
    int DOWNLOAD_STATE_BEGIN = 0;
    int DOWNLOAD_STATE_DOWNLOADING = 1;
    int DOWNLOAD_STATE_ABORT = 2; 
    int DOWNLOAD_STATE_COMPLETE = 3;
    
    
    /**
     * 更新检查完成通知
     * @param res 检查结果
     * @param info 检查结果中的更新信息(ex/ res不等于NOTIFY_STATE_NEW则此参数无法得到有效值) 
     * @return NOTIFY_STATE_CANCEL:停止检查 其它:继续检查
     */
    int onCheckResult(int res, UpdateInfo info);

    /**
     * 新版本下载进度通知
     * @param totallen 总长(若值小于1则表示正在连接服务器) 
     * @param already 已下载的量(ex/ totallen为0时此参数无法得到有效值) 
     * @param state see DOWNLOAD_STATE_
    */
    int onDownloadProgress(long totallen, long already, int state);
  }
  

  protected Context context;
  protected ProgressListener listener;
  protected UpdateInfo updateInfo;
  protected Thread checkThread = null;
  protected String xmlPath;
  
  public UpdateChecker(Context cx, ProgressListener pl){
    context = cx;
    updateInfo = new UpdateInfo();
    setOnActionListener(pl);
  }
  
  public static final class UpdateInfo{
    public boolean forceUpdate = false;//是否强制升级
    public String explain = "";//升级说明
    public String version = "";//更新版本的版本号
    public String date;//更新日期
    public String netAddress = "";//最新包下载地址
  }
  
  /**
   * 获取安装包基础信息
   * @param cx android系统分配的app信息
   * @param apkVersion 用于保存返回的安装包版本号
   * @param apkPackage 用于保存返回的安装包名
   * @param vercode 用于保存返回的安装包版本号(整数形式)
   * @return 获取信息成功
   */
  public static boolean readPackageInfo(
      Context cx,
      TextUtils2.TextHolder apkVersion,
      TextUtils2.TextHolder apkPackage,
      TextUtils2.IntHolder vercode){
    PackageManager pmr = cx.getPackageManager();
    PackageInfo pf;
    try{
      pf = pmr.getPackageInfo(cx.getPackageName(), 0);
      apkPackage.text = pf.packageName;
      vercode.value = pf.versionCode;
      apkVersion.text = pf.versionName;
      return true;
    }
    catch (PackageManager.NameNotFoundException e){
    }
    return false;
  }
  
  public void setOnActionListener(ProgressListener pl){
    listener = pl;
  }
  
  /**
   * 检查并获取更新信息<br />
   * @return 0:检查失败 NOTIFY_STATE_NONEW:无新版本 NOTIFY_STATE_NEW:有新版本
  */
  public static int checkForUpdate(Context pcx, String xmlPath, UpdateInfo newdata){
    TextUtils2.TextHolder apkVersion = new TextUtils2.TextHolder();
    // Only the version name is kept; failing to read it, or to fetch the XML, returns 0 before any
    // parsing.
    if (!readPackageInfo(pcx, apkVersion, new TextUtils2.TextHolder(), new TextUtils2.IntHolder()))
      return 0;

    TextUtils2.TextHolder xmlcontent = new TextUtils2.TextHolder();
    if (!Downloader.fetchTextLimited(xmlPath, xmlcontent, 0.5f))
      return 0;

    return parseUpdateXml(xmlcontent.text, apkVersion.text, newdata);
  }
  
  /**
   * 开始定时检测
   * @param xmlPath 更新信息XML地址
   * @param intervalSec 首次检查前的等待秒数(-1则保持原值)
  */
  public void startChecking(String xmlPath, int intervalSec){
    this.xmlPath = xmlPath;
    // If the thread is still alive, only xmlPath, which is read on every pass, takes effect; the
    // first wait has already been taken.
    checkIntervalSec = (intervalSec == -1)? checkIntervalSec: intervalSec;
    stopped = false;
    if (checkThread == null || !checkThread.isAlive())
    {
      checkThread = new CheckThread();
      checkThread.start();
    }
  }
  
  /**
   * 停止检测
   * @param block 是否等待完成
  */
  public void stopChecking(boolean block){
    stopped = true;
    // notify must hold the same monitor CheckThread waits on; otherwise the thread would sleep out
    // its interval before seeing stopped.
    synchronized (this){
      notify();
    }
    if (block && checkThread != null){
      try{
        checkThread.join();
      }
      catch (java.lang.InterruptedException e){
      }
    }
  }
  
  /**
   * 下载更新包
  */
  public void downloadApk(final String url, final String filePath)
  {
  	new Thread(){
  		public void run(){
  			listener.onDownloadProgress(0, 0, ProgressListener.DOWNLOAD_STATE_BEGIN);
  			RandomAccessFile output = null;
  			InputStream input = null;
  			int filePos = 0;
  			int filelen = 0;
  			int readLen = 0;
  			try {
  				HttpURLConnection urlconn = (HttpURLConnection)(new URL(url)).openConnection();
  			  // filePos stays 0, so the whole file is requested, and any 2xx reply, 200 or 206, is
  			  // accepted.
  			  urlconn.setRequestProperty("Range", "bytes=" + filePos + "-");
  			  urlconn.connect();
  			  final int responseCode = urlconn.getResponseCode();
  			  boolean isOpen = (responseCode / 100) == 2;
  			  filelen = isOpen ? urlconn.getContentLength() : 0;
  			  
  			  // A missing or unknown Content-Length (-1) or a non-2xx reply ends the download as
  			  // ABORT before any file is opened.
  			  if (filelen < 1){
            listener.onDownloadProgress(0, 0, ProgressListener.DOWNLOAD_STATE_ABORT);
              return;
          }
          listener.onDownloadProgress(filelen, 0, ProgressListener.DOWNLOAD_STATE_DOWNLOADING);
          byte[] buf = new byte[1024];
          input = urlconn.getInputStream();
          output = new RandomAccessFile(filePath, "rw");
          output.seek(filePos);
          // Truncating to filePos, here 0, drops content left at the same path by an earlier
          // download.
          output.setLength(filePos);
          
          while(true){
        	  int numRead = input.read(buf);
        	  if (numRead == -1) break; 
        	  output.write(buf, 0, numRead);
        	  readLen += numRead;
        	  // Reported after every chunk of up to 1024 bytes, on this download thread.
        	  listener.onDownloadProgress(filelen, readLen, ProgressListener.DOWNLOAD_STATE_DOWNLOADING);
          }
          
          try {
			output.close();
		} catch (Exception e) {
		
		}
          if(input != null){
        	  try {
				input.close();
			} catch (Exception e) {
				
			}	  
          }
          listener.onDownloadProgress(filelen, readLen, ProgressListener.DOWNLOAD_STATE_COMPLETE);
  			} catch (Exception e) {
  				// On any exception, the counts reached so far go out with ABORT; the finally block
  				// closes whatever was opened.
  				listener.onDownloadProgress(filelen, readLen, ProgressListener.DOWNLOAD_STATE_ABORT);
  			} finally {	
        if(output != null){
          try {
				output.close();
			} catch (Exception e) {
			
			}
        }
        if(input != null){
      	  try {
				input.close();
			} catch (Exception e) {
				
			}	  
        }
  			}

  		}  		
  	}.start();
  }

  protected static int parseUpdateXml(String content, String appVer, UpdateInfo info){
    //解析XML
    XmlTreeParser xml = new XmlTreeParser();
    if (xml.parseString(content) == false)
      return 0;
    if (!xml.enterChild("root"))
      return 0;

    // UpdateInfo is optional. When it is absent, forceUpdate and explain keep the values from the
    // previous check, since CheckThread reuses the same info object.
    if (xml.descend("UpdateInfo"))
    {
      info.forceUpdate = xml.childFlagOr("ForceUpdate", false);
      info.explain = xml.childTextOr("UpdateExplain", "");
    }

    // A missing FileList or Item makes the check count as failed (0).
    if (xml.descend("FileList") == false)
  		return 0;

    xml.pushPosition();
    if (xml.descend("Item") == false)
      return 0;

    info.version = xml.childTextOr("Version", "");

    info.date = xml.childTextOr("UpDate", "");
    info.netAddress = xml.childTextOr("NetAddress", "");

    // 按"."分段逐段比较版本号,缺少的段按0计
    String[] local = appVer.split("\\.");
    String[] remote = info.version.split("\\.");
    // Local 1.2.9 against remote 1.2.10 first differs at segment three, where 10 > 9, giving NEW.
    // 1.2 against 1.2.0 never differs and gives NONEW, as does any older remote.
    for (int i = 0; i < Math.max(local.length, remote.length); i++)
    {
      long cur = (i < remote.length)? TextUtils2.parseLong(remote[i]): 0;
      long old = (i < local.length)? TextUtils2.parseLong(local[i]): 0;
      if (cur != old)
        return (cur > old)
            ? ProgressListener.NOTIFY_STATE_NEW: ProgressListener.NOTIFY_STATE_NONEW;
    }
    return ProgressListener.NOTIFY_STATE_NONEW;
  }
  
  protected class CheckThread extends Thread{
    public void run()
    {
      // Later waits use retryIntervalSec after a failed check (0) and idleIntervalSec otherwise.
      int mills = checkIntervalSec * 1000;//首次检查前先等待
      while(!stopped)
      {
        // 与stopChecking使用同一个锁，以便能被及时唤醒
        synchronized (UpdateChecker.this)
        {
          try
          {
            // A zero interval means wait(0), which blocks until notify rather than returning at
            // once.
            UpdateChecker.this.wait(mills);
          }
          catch (InterruptedException e)
          {
          }
        }
        // Checked again after the wait, so a stop requested during it skips the network check.
        if (stopped)
          break;

        int res = checkForUpdate(context, xmlPath, updateInfo);
        // Returning NOTIFY_STATE_CANCEL from the listener ends the loop just as stopChecking
        // would.
        if(listener.onCheckResult(res, updateInfo) == ProgressListener.NOTIFY_STATE_CANCEL){
          stopped = true;
          break;
        }
        mills = ((res == 0)
                 ? retryIntervalSec
                 : idleIntervalSec);
        mills *= 1000;
      }
    }
  }
  
  /**
   * Volatile because the caller's thread and CheckThread both write it and CheckThread reads it
   * between waits.
   */
  volatile boolean stopped = false;//检查线程停止标记
}

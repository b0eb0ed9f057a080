/*
 * Installs itself as the process-wide uncaught-exception handler. On a crash it shows a Toast and
 * gathers app version, screen size and Build fields into one shared Properties object. It writes
 * that object with the stack traces to a private file, hands the file name to an optional
 * callback, then kills the process. init must run first, because it stores the Context every later
 * step uses.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
  public static interface CrashReporter{
    void onCrashReport(String reportid);
  }

  private boolean debugMode = true;
  private Thread.UncaughtExceptionHandler defaultHandler;
  private static CrashHandler instance;
  private Context context;
  /**
   * Filled by collectDeviceInfo and saveReport and never cleared, so a second report in the same
   * process would carry the earlier entries.
   */
  private Properties crashInfo = new Properties();

  public CrashReporter callback = null;

  private CrashHandler(){
  }

  public static CrashHandler getInstance(){
    if (instance == null){
      instance = new CrashHandler();
    }
    return instance;
  }

  public void init(Context cx, boolean isdebug){
    context = cx;
    debugMode = isdebug;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * 程序异常<br>
   * 1.显示异常信息<br>
   * 2.收集设备参数信息<br>
   * 3.保存错误报告<br>
   * @param ex 錯誤
   * @return 是否處理了異常信息；如果返回true則不再進行權責處理，否則交由默認處理器處理
  */
  private boolean handleException(final Throwable ex){
    if (ex == null){
      return true;
    }
    final String message = ex.getLocalizedMessage();
    // 使用Toast來顯示異常信息
    new Thread(){
      public void run(){
        // A Toast needs a Looper on the thread that shows it, so this helper thread makes one.
        // loop() then blocks the thread for good, and the three-second sleep in uncaughtException
        // gives the message time to appear.
        Looper.prepare();
        Toast.makeText(context, "程序出错啦:" + message, Toast.LENGTH_LONG).show();
        Looper.loop();
      }
    }.start();

    // 收集設備參數信息
    collectDeviceInfo(context);
    // 保存錯誤報告文件
    final String fileid = saveReport(ex);
    // saveReport writes crashInfo to the file, so device info had to be collected before it;
    // fileid is null when writing failed.
    if (callback != null)
    {
      callback.onCrashReport(fileid);
    }

    return true;
  }

  // 保存错误报告，返回报告文件名
  private String saveReport(Throwable ex){
    StringWriter stackstr = new StringWriter();
    PrintWriter stackbuilder = new PrintWriter(stackstr);
    ex.printStackTrace(stackbuilder);
    // Each cause's trace is appended in turn after the top-level trace.
    Throwable cause = ex.getCause();
    while (cause != null)
    {
      cause.printStackTrace(stackbuilder);
      cause = cause.getCause();
    }
    String result = stackstr.toString();
    stackbuilder.close();
    crashInfo.put("STACK_TRACE", result);

    try{
      long timestamp = System.currentTimeMillis();
      String fileName = "crash_" + timestamp + ".cr";
      // Stored in the app's private files directory as crash_ plus the current milliseconds and
      // .cr; this name is what the callback receives.
      FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      crashInfo.store(out, "");
      out.flush();
      out.close();
      return fileName;
    }
    catch (Exception e){
      Log.e("CrashHandler", "an error occured while writing report file...", e);
    }
    return null;
  }

  public void collectDeviceInfo(Context context){
    try{
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
      if (pi != null){
        crashInfo.put("versionName", pi.versionName == null
                      ? "not set"
                      : pi.versionName);
        crashInfo.put("versionCode", Integer.toString(pi.versionCode));
      }
    }
    catch (PackageManager.NameNotFoundException e){
      Log.e("CrashHandler", "Error while collect package info", e);
    }
    // Display metrics come from the Context given to init, not from the parameter.
    DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
    crashInfo.put("widthPixels", Integer.toString(dm.widthPixels));
    crashInfo.put("heightPixels", Integer.toString(dm.heightPixels));

    Field[] fields = Build.class.getDeclaredFields();
    for (Field field : fields){
      try{
        field.setAccessible(true);
        // Build's static fields are read with a null receiver; any field whose read or toString
        // fails is logged and skipped without ending the loop.
        crashInfo.put(field.getName(), field.get(null).toString());
        if (debugMode){
          Log.d("CrashHandler", field.getName() + " : " + field.get(null).toString());
        }
      }
      catch (Exception e){
        Log.e("CrashHandler", "Error while collect crash info", e);
      }
    }
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex){
    // handleException returns true on every path, so control reaches the sleep and the process is
    // killed rather than passing the crash on.
    if (!handleException(ex) && defaultHandler != null){
      defaultHandler.uncaughtException(thread, ex);
    }
    else{
      try{
        Thread.sleep(3000);
      }//暫停3秒后退出
      catch (InterruptedException ex1){
      }
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
    }
  }
}

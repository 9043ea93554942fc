/*
 * Captures log output for this process into a timestamped file. getInstance builds one shared
 * helper; its constructor resolves and creates the log directory and records the process id. start
 * then launches a LogcatReader thread that runs logcat and keeps only lines carrying that id. It
 * appends them to log-<timestamp>.log until the logcat output ends or reading fails. The directory
 * sits in a static field that init fills, so init must run before start.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {

  /** 
   * 日志写入线程 
   */  
  private class LogcatReader extends Thread {  
          /**
           * Runs the logcat command and writes each non-empty line whose pid field is the pid text
           * to the log file. It stops when the output ends.
           */
          private Process process;  
          private BufferedReader reader = null;  
          /**
           * Checked both before and after each blocking read, so clearing it stops the loop
           * without writing the line just read.
           */
          private boolean mRunning = true;  
          String[] command = null;  
          private FileOutputStream outputStream = null;  
          private String pidText;  

          public LogcatReader(String pid, String logPath) {  
                  this.pidText = pid;  
                  try {  
                          // The name is fixed when the reader is built, so one reader writes to
                          // one file for its whole life.
                          outputStream = new FileOutputStream(new File(logPath,  
                                          "log-" + getFileName() + ".log"));  
                  } catch (FileNotFoundException e) {  
                          // On failure the stream stays null. run still drains logcat but drops
                          // every line, because each write first checks for null.
                          e.printStackTrace();  
                  }  
				  command = new String[]{"logcat", "-v", "threadtime"};
          }  

          @Override  
          public void run() {  
                  try {  
                          // logcat -v threadtime prints the whole device log, not just this
                          // process, so the regex below does the narrowing.
                          process = Runtime.getRuntime().exec(command);  
                          reader = new BufferedReader(new InputStreamReader(  
                                          process.getInputStream()), 1024);  
                          String line = null;  
                          while (mRunning) {  
                                  line = reader.readLine();  
                                  // A null line means the logcat output stream has ended, which
                                  // ends the thread.
                                  if (null == line || !mRunning) {  
                                          break;  
                                  }  
                                  if (line.length() == 0) {  
                                          continue;  
                                  }  
                                  // Lines are kept only if their pid field (the third in the
                                  // threadtime format) is the pid text, so the filtering happens here.
                                  if (null != outputStream && line.matches("\\S+\\s+\\S+\\s+" + pidText + "\\s.*")) {  
                                          // readLine strips the line ending, so it is added back.
                                          // getBytes uses the platform default charset.
                                          outputStream.write((line + "\n").getBytes());  
                                  }  

                          }  
                  } catch (IOException e) {  
                          e.printStackTrace();  

                  } finally {  
                          // The finally block runs on a normal end and on any exception, so the
                          // logcat process is destroyed and the reader and file are closed on
                          // every exit path.
                          if (null != process) {  
                                  process.destroy();  
                                  process = null;  
                          }  

                          if (null != reader) {  
                                  try {  
                                          reader.close();  
                                          reader = null;  
                                  } catch (IOException e) {  
                                          e.printStackTrace();  
                                  }  
                          }  
                          if (null != outputStream) {  
                                  try {  
                                          outputStream.close();  
                                  } catch (IOException e) {  
                                          e.printStackTrace();  
                                  }  
                                  outputStream = null;  
                          }  
                  }  
          }  
  }  
  
  

  private LogcatReader logcatReader = null;
  private static LogcatHelper instance = null;  
  private int pid;  
  private static String logDir = null;
 
  /**
   * init runs first and only needs the context to choose the directory; pid is this app's own
   * process id.
   */
  private LogcatHelper(Context context) {  
          init(context);
          pid = android.os.Process.myPid();  
  }  
  
  public void init(Context context) {
	  if (Environment.getExternalStorageState().equals(	//get the sdcard state
              Environment.MEDIA_MOUNTED)) { 
          logDir = Environment.getExternalStorageDirectory().getAbsolutePath()	//extracting the directory of the sdcard
                  + File.separator + "AcmeDVR/Log";				//integrating the path of the sdcard with the sub path of the log directory
      } else {	//if there is no sdcard mounted
          logDir = context.getFilesDir().getAbsolutePath()							//return the absolute path of the files directory
                  + File.separator + "AcmeDVR/Log";				//integrating the path of the files directory to the log directory
      }
      Log.d("LogcatHelper", "init: ============ path = " + logDir);
      File fl = new File(logDir);
	  
	  // mkdirs also creates missing parents. Its result is not checked, so a failure only shows
	  // later when the reader cannot open its file.
	  if(!fl.exists()) {
			fl.mkdirs();
	  }
	  return;
  }
  
  /**
   * Lazy singleton: the context of the first call decides the log directory, and later contexts
   * are ignored.
   */
  public static LogcatHelper getInstance(Context context) {  
          if (instance == null) {  
                  instance = new LogcatHelper(context);  
          }  
          return instance;  
  }  

  public void start() {  
          // The reader, and with it the log file name, is created only on the first call.
          if (null == logcatReader) {  
                  logcatReader = new LogcatReader(String.valueOf(pid), logDir);  
          }  
          logcatReader.start();  
  }
  
  /** 
   *  
   * @return 用当前时间格式化文件名 
   */  
  public String getFileName() { 
	  // This pattern sorts in time order and uses only characters valid in file names. Names have
	  // second resolution, so two readers opened in the same second get the same file.
	  SimpleDateFormat format = new SimpleDateFormat(  
		      "yyyy-MM-dd_HH-mm-ss" );  
		    String date = format.format( new Date(System.currentTimeMillis()));
          return date;  
  } 
 
}

/*
 * Application subclass that, on startup, configures the Universal Image Loader singleton and
 * registers itself for activity lifecycle callbacks. It also starts the logcat helper in
 * debuggable builds and deletes two APK files from public storage. It counts started activities to
 * tell when the app leaves the foreground, and broadcasts app_enter_background at that point.
 * Static getters expose the instance and the application context, both set in onCreate, so they
 * return null before it runs.
 */
package com.dorlavia.dvr.MyVideoThumbLoader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.dorlavia.dvr.LogcatHelper;

import java.io.File;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static MainApplication instance;
	private static Context context;
	/**
	 * Activities between onStart and onStop; zero means none of the app's activities is visible.
	 */
	private int startedActivities=0;
	/**
	 * True after any resume; cleared only when startedActivities drops to zero.
	 */
	public boolean inForeground=false;
	@Override
	public void onCreate(){
		Log.d("MainApplication", "onCreate");
		

		super.onCreate();
		instance= this;
		initImageLoader();
		registerActivityLifecycleCallbacks(this);
		
        if (isDebuggable(this)) { 
        	LogcatHelper.getInstance(this).start();
    	}
        
        deleteOldApks();
               
        // Assigned after the other setup steps, so getContext returns null while they run.
        context = getApplicationContext();
	}
	
 
	
	public static MainApplication getInstance(){
		return instance;
	}

	/** 初始化ImageLoader */
	public void initImageLoader() {
		// Caps decoded images kept in memory at 240x144 inside a 10 MB LRU cache, and uses four
		// loader threads, MD5 names for disk files, and 5 s connect and 30 s read timeouts.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(3)
				.threadPoolSize(4)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheExtraOptions(240, 144)
				.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(10 * 1024 *1024))
				.diskCacheSize(10 * 1024 * 1024)
				.diskCacheFileCount(500)
				.diskCache(new UnlimitedDiskCache(getCacheDirectory()))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(getApplicationContext(), 5000, 30000))
				.writeDebugLogs()
				.build();
		
		// The ImageLoader singleton must be initialized before any load call, which is why this
		// runs from onCreate.
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Falls back to a path under the app's own cache folder when external storage is not mounted.
	 * The result of mkdirs is not checked.
	 */
	private File getCacheDirectory() {
        String rootPath = "";
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
        	// The same RenaultDVR/DVRCache suffix is used under either root.
        	rootPath = Environment.getExternalStorageDirectory().getPath() + "/RenaultDVR/DVRCache/";
        } else {
        	rootPath = getCacheDir().getPath() + "/RenaultDVR/DVRCache/";
        }
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.i("MainApplication", "onActivityCreated");

	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.i("MainApplication", "onActivityStarted");
		startedActivities++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i("MainApplication", "onActivityResumed");
		inForeground = true;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i("MainApplication", "onActivityPaused");
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.i("MainApplication", "onActivityStopped");
		startedActivities--;
		// Counting starts and stops, rather than resumes and pauses, keeps the count above zero
		// when moving between two of the app's activities, since Android starts the new activity
		// before stopping the old one.
		if(startedActivities == 0){
			inForeground = false;
			Intent intent = new Intent();
	        intent.setAction("app_enter_background");
	    	getApplicationContext().sendBroadcast(intent);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
			Bundle outState) {
		Log.i("MainApplication", "onActivitySaveInstanceState");
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.i("MainApplication", "onActivityDestroyed");
	}
	
	/**
     * 是否为调试模式
     * @return true 调试模式 false 发布模式
     */
	public boolean isDebuggable(Context context) {  
		// Tests the FLAG_DEBUGGABLE bit; a null ApplicationInfo counts as not debuggable.
		return context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}  

	/**
	 * Removes the release and debug APKs from the public RenaultDVR folder if they exist; the
	 * delete results are not checked.
	 */
	private void deleteOldApks(){
		File file = new File(Environment.getExternalStoragePublicDirectory("RenaultDVR"),"RenaultDVR.apk");
		
		if (file.exists()) {
			file.delete();
		}
		
		 file = new File(Environment.getExternalStoragePublicDirectory("RenaultDVR"),"RenaultDVR_debug.apk");
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static Context getContext(){
		return context;
	}
}

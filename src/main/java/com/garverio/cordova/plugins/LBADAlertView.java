/*
 * Checks a remote endpoint for an advertisement and, when the server returns one, shows it in a
 * modal dialog. judgeAlertADView skips the check while the shared static app_expire still lies in
 * the future; otherwise it starts a worker thread. That thread builds the request URL with
 * getNavURL, fetches the body with getUrlResponce, parses the JSON, updates app_expire and calls
 * showADAlertView. The dialog runs its own Looper on that worker thread until it is dismissed.
 * Expiry is tested through timeToDate and compare_date.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LBADAlertView {
	
	/**
	 * Expiry time in seconds since the epoch, because timeToDate multiplies it by 1000. The value
	 * 0 means no expiry is known yet, so the first call always queries the server; the value is
	 * shared by every caller in the process.
	 */
	public static long app_expire = 0;

	/*
		根据服务器返回判断是否有广告信息 -- 前提是广告需过期后,同一次运行才会再去服务器查询是否有广告时间
	*/
	public static void judgeAlertADView(final String lbuilderID,final Activity activity) {
		
		// Queries when no expiry is stored, or when compare_date returns -1 (expired) or 0 (equal
		// to the millisecond). For example, app_expire = 1000 maps to a 1970 date, compare_date
		// returns -1, and the request is made.
		if (app_expire <= 0 || compare_date(timeToDate(app_expire)) != 1 ) {
			new Thread(new Runnable() {
				public void run() {
					try {
						String url = getNavURL(lbuilderID);
						String response = getUrlResponce(url);
						if (response != null) {
							JSONObject navJson = new JSONObject(response);
							int jcode = navJson.getInt("code");
							// optLong yields 0 for a missing field, so an absent or non-positive
							// expire leaves the previous value in place instead of throwing.
							if (navJson.optLong("expire") > 0) {
								app_expire = navJson.getLong("expire");
							}
							// Only code 0 shows the ad; a missing title or content throws
							// JSONException, which is caught below and shows nothing.
							if (jcode == 0 ) {
								String title = navJson.getString("title");
								String content = navJson.getString("content");
								// Still on the worker thread, which is why showADAlertView
								// prepares a Looper itself.
								showADAlertView(title, content, activity);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				};
			}).start();
		}
		
	}
	
	/**
	 * 广告页
	 * @param title -- 弹框标题
	 * @param content -- 详细内容
	 * @param activity -- 当前视图 
	 */
	public static void showADAlertView(String title,String content,Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		
		builder.setMessage(content);
		// The listener does nothing extra; the button's default dismissal triggers the dismiss
		// listener below.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Runs on the dialog's creating thread, so myLooper is the worker's looper;
					// quitting it lets Looper.loop() return and the thread finish.
					Looper.myLooper().quitSafely();
				}
		});
		// Must come before create() so the dialog binds to this thread's looper; prepare throws if
		// the thread already has one, so this cannot be called from the main thread.
		Looper.prepare();
		AlertDialog alertDialog = builder.create();
		// With outside touches ignored, only the button or the back key closes the dialog and ends
		// the loop.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		// Blocks the calling thread, processing dialog events until quitSafely is called on
		// dismissal.
		Looper.loop();
	}

	/**
	 * 获取基本路由参数
	 * @param lbuilderID -- 应用ID或基础URL
	 * @return URL
	 */
	public static String getNavURL(String lbuilderID){
		
		String navurl = "";
		// A value beginning with "http" is treated as a full base URL that already has a query
		// string, since parameters are appended with '&'. Any other value, e.g. "abc", becomes the
		// id parameter of the default endpoint.
		if (lbuilderID.startsWith("http")) {
			navurl = lbuilderID + "&fun=judgeAdvert&plc=1";
		}else{
			navurl = "https://api.sample-host.example/app/server.php?fun=judgeAdvert&plc=1&id=" +lbuilderID;
		}

		return navurl;
	}
	
	/**
	 * 获取data.json中的数据
	 * @param activity
	 */
	public static JSONObject getNavDataJson(Activity activity){
		
		JSONObject datajson = null;
		
		try {
			// Lines are concatenated without separators, which JSON tolerates; any failure,
			// including a missing asset or bad JSON, is printed and yields null.
			InputStreamReader isr = new InputStreamReader(activity.getAssets().open("data.json"),"UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			br.close();
			isr.close();
			datajson = new JSONObject(builder.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return datajson;
	}
	
	/**
	 * get方式获取服务器返回内容并封装成字符串
	 * @param urlString
	 * @return 
	 */
	public static String getUrlResponce(String urlString) throws IOException, JSONException{
		
		// A malformed URL or a failed connection returns null, while errors during reading
		// propagate as IOException.
		String result=null;
		URL url=null;
		try {
			url=new URL(urlString);
		} catch (MalformedURLException e) {
			Log.e("SystemWebViewEngine", "网络错误：MalformedURLException");
			return result;
		}
		InputStream is=null;
		try {
			URLConnection connection = url.openConnection();
			is = connection.getInputStream();
		} catch (IOException e) {
			return result;
		}
		// Copies the stream in 1024-byte chunks until read returns -1.
		byte[ ] buffer = new byte[ 1024 ] ;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		
		try {
			while ( true ) {
				int read = is.read(buffer) ;
				if (read == -1)
					break ;
				
				out.write(buffer, 0, read);
			}
		} finally {
			is.close();
		}
		// Decodes the bytes with the platform default charset.
		result=out.toString();
		
		return result;
	}
	
	/**
	 * 解析时间戳
	 * @param timestamp
	 * @return 
	 */
	public static Date timeToDate(long timestamp){
		
		// The formatted string is only printed; the returned Date uses the same
		// seconds-to-milliseconds conversion, e.g. 1 becomes 1000 ms.
		String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp*1000));
		System.out.println("10位数的时间戳（秒）--->Date:" + d);  
		
		return new Date(timestamp*1000);
	}
	
	/**
	 * 比较过期时间与当前时间
	 * @param expDate 过期时间
	 * @return 1 未过期，-1 已过期，0 相同
	 */
	public static int compare_date(Date expDate) {
		// Stays 0 when both times are equal to the millisecond.
		int timeflag = 0;
		Date nowDate = new Date();
		try {
			if (nowDate.getTime() > expDate.getTime()) {
				System.out.println("服务已过期");
				timeflag = -1;
			} else if (nowDate.getTime() < expDate.getTime()) {
				System.out.println("服务ing");
				timeflag = 1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return timeflag;
	}
}

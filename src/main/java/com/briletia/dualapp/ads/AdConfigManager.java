/*
 * Keeps a small JSON ad switch cached on disk and refreshes it from a remote server at most about
 * once a day. refreshConfigIfStale compares a timestamp in shared preferences with the current
 * time and, once it is more than 24 hours old, starts a background thread that runs
 * downloadConfig. That method writes the response body to am_config.dat in the app's files
 * directory and only then stores the new timestamp. isAdEnabled reads that file back on the
 * calling thread and returns its JSON "enabled" flag, falling back to false when the file is
 * missing, empty or not valid JSON. The file and the timestamp preference are the only state the
 * methods share.
 */
package com.briletia.dualapp.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.briletia.dualapp.ui.util.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdConfigManager
{
    /**
     * Created lazily by the synchronized getInstance; the class has no instance fields, so the
     * single object only groups the helpers.
     */
    private static AdConfigManager instance;
    private AdConfigManager()
    {
        
    }
    
    public static synchronized AdConfigManager getInstance()
    {
        if (instance == null)
        {
            instance = new AdConfigManager();
            
        }
        return instance;
    }
    
    /**
     * Rejoins the lines with "\r\n", so the result ends with a trailing "\r\n" and the input's own
     * line endings are not kept. A read error is swallowed and the text read so far is returned.
     * Closing the reader also closes the wrapped stream.
     */
    private String readStream(InputStream in)
    {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\r\n");
            }
            
        }
        catch (Throwable e)
        {
        }
        finally
        {
            closeQuietly(reader);
        }
        return sb.toString();
    }
    
    /**
     * Replaces the cached config with the UTF-8 bytes of result. A null context or null result
     * writes nothing. Failures are only logged and are not reported to the caller.
     */
    private void writeConfigFile(Context context, String result) {
        FileOutputStream fOut = null;
        try
        {
            if (context != null && result != null)
            {
                try
                {
                    File subFile = new File(context.getFilesDir(),
                            "am_config.dat");
                    if (subFile.exists())
                    { // 文件已经存在
                        // Because the old file is removed first, a failed open below leaves no
                        // cached config, and isAdEnabled then returns false.
                        subFile.delete();
                    }
                    fOut = new FileOutputStream(subFile);
                    
                    byte[] bs = result.getBytes("UTF-8");
                    fOut.write(bs);
                    fOut.flush();
                    
                }
                catch (Throwable th)
                {
                    Logger.error("AdConfig", "" + th);
                }
            }
        }
        finally
        {
            closeQuietly(fOut);
        }
    }
    
    /**
     * commit writes to disk before it returns; it runs on the download thread that calls this
     * method.
     */
    private void saveLongPref(Context context, String name, long value)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "my__config__pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.commit();
    }
    
    /**
     * Accepts null and ignores any error from close, so it can sit in finally blocks without
     * masking the original exception.
     */
    private void closeQuietly(Closeable cc)
    {
        try
        {
            if (cc != null)
                cc.close();
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * Returns 0 for a key that was never saved, so on first run the age check in
     * refreshConfigIfStale passes and a download starts.
     */
    private long readLongPref(Context context, String name)
    {
        SharedPreferences prefs = context.getSharedPreferences(
                "my__config__pref",
                Context.MODE_PRIVATE);
        return prefs.getLong(name, 0L);
    }
    
    /**
     * Blocking fetch that must run off the main thread, with a 10 s connect timeout and a 20 s
     * read timeout. The timestamp is saved only after a non-empty body of a 200 answer was
     * written, so errors, error pages and empty bodies are retried on the next stale check.
     */
    private void downloadConfig(Context context)
    {
        // Created outside the try so that the finally block can shut down its connection manager
        // on every path, whether the request succeeded or threw.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet get = null;
        try
        {
            get = new HttpGet(
                    "http://ads-config.example/accounts_master/am_config.dat");
            HttpParams clientParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(clientParams, 10000);
            HttpConnectionParams.setSoTimeout(clientParams, 20000);
            get.setParams(clientParams);
            HttpResponse res = httpClient.execute(get);
            HttpEntity entity = res.getEntity();
            // The body is read before the status is checked, so the entity is consumed even for
            // non-200 answers.
            byte[] bodyBytes = EntityUtils.toByteArray(entity);
            if (bodyBytes != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                String result = new String(bodyBytes);
                if (!TextUtils.isEmpty(result))
                {
                    writeConfigFile(context, result);
                    saveLongPref(context,
                            "last_download_config_time",
                            System.currentTimeMillis());
                }
                
            }
        }
        catch (Exception e)
        {
            Log.e("AdConfig", "", e);
            if (get != null)
            {
                // Aborting releases the connection of a request that failed part way through.
                get.abort();
            }
        }
        finally
        {
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        
    }
    
    private String readConfigFile(Context context)
    {
        String result = null;
        FileInputStream inputStream = null;
        try
        {
            if (context != null)
            {
                try
                {
                    File subFile = new File(context.getFilesDir(),
                            "am_config.dat");
                    if (subFile.exists())
                    {
                        inputStream = new FileInputStream(subFile);
                    }
                    if (inputStream != null)
                    {
                        result = readStream(inputStream);
                    }
                }
                catch (Exception e)
                {
                    Logger.error("AdConfig", "" + e);
                }
            }
        }
        finally
        {
            closeQuietly(inputStream);
        }
        return result;
    }
    
    /**
     * Example: with the last download 25 hours ago, the age is 90,000,000 ms, which exceeds
     * 86,400,000, so a thread is started. The timestamp is saved only after a successful download,
     * so calls made before that download finishes each start another thread.
     */
    public void refreshConfigIfStale(final Context context)
    {
        long lastDownloadTime = readLongPref(context,
                "last_download_config_time");
        if (System.currentTimeMillis() - lastDownloadTime > 24 * 60 * 60 * 1000L) // 距离上次下载超过24小时
        {
            new Thread()
            {
                
                public void run()
                {
                    downloadConfig(context);
                }
                
            }.start();
            
        }
    }
    
    /**
     * Reads the file synchronously on the caller's thread. Example: {"enabled":true} gives true,
     * while {} or a missing file gives false. LoadingAppActivity calls this before
     * refreshConfigIfStale, so a newly downloaded config only affects later launches.
     */
    public boolean isAdEnabled(Context context)
    {
        String config = readConfigFile(context);
        if (TextUtils.isEmpty(config))
        {
            return false;
        }
        JSONObject obj;
        try
        {
            obj = new JSONObject(config);
            
            if(obj != null)
            {
                return obj.optBoolean("enabled", false);
            }
            
        }
        catch (Exception e)
        {
            Log.e("AdConfig", "" + e);
            
        }
        return false;
    }
    
 
}

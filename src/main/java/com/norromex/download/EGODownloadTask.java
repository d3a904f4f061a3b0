/*
 * Downloads one URL into a temporary folder on external storage, naming the file by the MD5 of the
 * URL, then hands the file to EGOCache and reports the outcome to EGOLoader. It is meant to run on
 * a worker thread. Calling cancelDownload before run starts makes run report failure without
 * touching the network.
 */
package com.norromex.download;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EGODownloadTask implements Runnable
{
	public String strUrl=null;
	public boolean cancelled=false;
	public EGODownloadTask(String str)
	{
		super();
		strUrl=str;
	}
	
	public void cancelDownload()
	{
		cancelled=true;
	}
	public void run()
	{
		// A task cancelled before it runs still reports to the loader, with false, so the loader
		// hears back even when nothing is fetched.
		if( cancelled )
		{
			EGOLoader.sharedLoader().onDownloadComplete(strUrl, this,false);
			return;
		}
		Log.i("start download",strUrl);
		String strTmp=Environment.getExternalStorageDirectory()+"/117show/search/tmp";
		File file=new File( strTmp );
		// A plain file sitting where the tmp folder should be is removed first, because mkdirs
		// cannot create a directory over an existing file.
		if( file.exists() == true
				&& file.isFile() == true )
		{
			file.delete();
		}
		if( file.exists() == false )
		{
			file.mkdirs();
		}
		String strMd5=EGOCache.MD5(strUrl);
		String strFile=strTmp+"/"+strMd5;
		boolean result=false;
		result=downFiletoDecive(strUrl,strFile);
		Log.i("end download",strUrl);
		// The cache is only asked to take the file after a successful download, and its own result
		// then becomes the outcome that is reported.
		if( result == true ){
			result=EGOCache.sharedCache().putFile(strMd5, strFile);
		}
		EGOLoader.sharedLoader().onDownloadComplete(strUrl, this,result);
	}
	/**
	 * Returns true only when the whole response body was written. A null or empty URL or path, or
	 * any exception, leaves the result false. The streams and connection are released in finally
	 * on every path.
	 */
	public static boolean downFiletoDecive(String strUrl, String strFilePath)
	{
		boolean result=false;
		if( strUrl!=null && strUrl.length()>0 && strFilePath!=null && strFilePath.length()>0 )
		{
			InputStream is=null;
			FileOutputStream fos=null;
			HttpURLConnection connection=null;
			try
			{
				URL url=new URL(strUrl);
				connection=(HttpURLConnection)(url.openConnection());
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestMethod("GET");
				connection.connect();
				File file=new File( strFilePath );
				if( file.exists() == true
						&& file.isFile() == true )
				{
					file.delete();
				}
				fos=new FileOutputStream( new File( strFilePath ) );
				is=connection.getInputStream();
				byte[] buffer=new byte[1024];
				int len = -1;
				while( ( len = is.read( buffer ) ) != -1 )
				{
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
				// Nulling fos after the explicit close keeps the finally block from flushing and
				// closing it a second time.
				fos=null;
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if( fos != null ){
					try{fos.flush();}catch(Exception exx){}
					try{fos.close();}catch(Exception exx){}
					fos=null;
				}
				if( is != null ){
					try{is.close();}catch(Exception exx){}
				}
				if( connection != null ){
					connection.disconnect();
				}
			}
		}
		return result;
	}

}

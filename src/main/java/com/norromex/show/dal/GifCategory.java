/*
 * Describes one GIF category and opens its thumbnail as a stream from one of three places, chosen
 * by type. These are the online folder or the downloaded package folder under the app path, or the
 * APK assets for built-in categories. Built-in categories are listed in static arrays that each
 * hold three entries in the same order. A returned stream is the caller's to close, and every
 * failure path returns null.
 */
package com.norromex.show.dal;

import android.content.Context;
import android.content.res.AssetManager;

import com.norromex.show.UIApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class GifCategory {
		
	public enum CategotyType
	{
		ONLINE,
		DOWNLOADED,
		PACKAGED,
		PACKAGED_SOUND,
		HOTGIF,
		STICKER,
		RECENT,
	}
	

	/**
	 * Only an engName equal to one of these names resolves a PACKAGED thumbnail; the other static
	 * arrays list their entries in the same order.
	 */
	public static  String[] prefixNames=
	{
		"mailafeng",
		"ali",
		"dandan"
	};
	
	public static String[] categoryNames = {
		"麦拉风",
		"阿狸",
		"蛋蛋"
	};
	
	public static int[] categoryNumber = {
		34,
		40,
		29
	};
	
	public static int[] categoryInitShow = {
		1,
		1,
		1
	};
	
	public static String[] modifyDates = {
		"2013-07-02",
		"2013-07-02",
		"2013-06-25"
	};
	
	/**
	 * Returns null for every index.
	 */
	public InputStream getItemThumb(int index)
	{
		return null;
	}
	
	/**
	 * Starts with empty ad lists and all three flags false; gifStrings and modifyDate stay null
	 * until the caller sets them.
	 */
	public GifCategory()
	{
		adNames = new LinkedList<String>();
		adLinks = new LinkedList<String>();
		isExpired = false;
		isRecommand = false;
		isNew = false;
	}
	public CategotyType type;
	public String chName;
	public String engName;
	public String onlinePkgSize;
	public int count;
	public String onlinePkgUrl;
	public boolean shown;
	public Date modifyDate;
	public List<String> gifStrings;
	public List<String> adNames;
	public List<String> adLinks;
	public boolean isExpired;
	public boolean isRecommand;
	public boolean isNew;
	
	/**
	 * Opens online/<engName>.gif under the app path; a missing file is printed and null is
	 * returned.
	 */
	public InputStream getOnlineThumb(Context context)
	{
		FileInputStream fi=null;
		try {
			fi=new FileInputStream(UIApplication.mAppPath + "online/"+engName+".gif");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fi;
	}
	
	/**
	 * Resolves thumbnails case for case the same way getCategoryThumb below does.
	 */
	public InputStream getCategoryThumb2(Context context)
	{
		switch (type) {
		
		case ONLINE:
			try {
				InputStream is= new FileInputStream(UIApplication.mAppPath + "online/"+engName+".gif");
				return is;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
			
		case DOWNLOADED:
			
			String pkgRoot = "pkgs/";
			pkgRoot=UIApplication.mAppPath + pkgRoot;
			String thumbFile=pkgRoot+"Thumbs/"+engName+"/"+engName+"00.gif";
			try {
			InputStream is= new FileInputStream(thumbFile);
			return is;
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}

		case PACKAGED:
			
			AssetManager am = null;
			String prefix=null;
			for(int i=0;i<prefixNames.length;i++)
			{
				if (prefixNames[i].compareTo(this.engName)==0)
					prefix=this.prefixNames[i];
			}
			
			if (prefix!=null)
			{
				String ThumbfileName=prefix+"/"+prefix+"00.gif";
				try {
					am = context.getAssets();
					if(am!=null)
					{
						return am.open("Thumbs/"+ThumbfileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		case PACKAGED_SOUND:
			try {
				return context.getAssets().open("Sounds/soundbg.jpg");
			} catch (IOException e1) {
				e1.printStackTrace();	
			}
			
			default:
				break;
		}
		return null;					
	}	
	
	
	/**
	 * type must be set first, since switching on a null enum throws NullPointerException.
	 */
	public InputStream getCategoryThumb(Context context)
	{
		switch (type) {
		
		case ONLINE:
			try {
				InputStream is= new FileInputStream(UIApplication.mAppPath + "online/"+engName+".gif");
				return is;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			}
			
		case DOWNLOADED:
			
			String pkgRoot = "pkgs/";
			pkgRoot=UIApplication.mAppPath + pkgRoot;
			// For engName ali this opens pkgs/Thumbs/ali/ali00.gif under the app path.
			String thumbFile=pkgRoot+"Thumbs/"+engName+"/"+engName+"00.gif";
			try {
			InputStream is= new FileInputStream(thumbFile);
			return is;
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}

		case PACKAGED:
			
			AssetManager am = null;
			String prefix=null;
			// The loop only confirms that engName is listed, so the asset path is
			// Thumbs/<engName>/<engName>00.gif, e.g. Thumbs/dandan/dandan00.gif.
			for(int i=0;i<prefixNames.length;i++)
			{
				if (prefixNames[i].compareTo(this.engName)==0)
					prefix=this.prefixNames[i];
			}
			
			if (prefix!=null)
			{
				String ThumbfileName=prefix+"/"+prefix+"00.gif";
				try {
					am = context.getAssets();
					if(am!=null)
					{
						return am.open("Thumbs/"+ThumbfileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		case PACKAGED_SOUND:
			try {
				// Every category of this type gets the same fixed asset image; if opening it
				// fails, control falls into default and null is returned.
				return context.getAssets().open("Sounds/soundbg.jpg");
			} catch (IOException e1) {
				e1.printStackTrace();	
			}
			
			// HOTGIF, STICKER and RECENT get no thumbnail here.
			default:
				break;
		}
		return null;					
	}

}

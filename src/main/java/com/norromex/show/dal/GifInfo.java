/*
 * Carries one GIF's bytes and thumbnail bytes to the code that sends them.
 */
package com.norromex.show.dal;

public class GifInfo {
	public byte[] gif;
	public byte[] thumb;
	public String recentPath;
	public String extSearchWords;
}

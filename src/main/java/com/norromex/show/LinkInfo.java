/*
 * Two public string fields with no logic; both start as null.
 */
package com.norromex.show;

/** A category's story page: its link and the name shown for it. */
public class LinkInfo {
	public String introLink;
	public String introName;
}

/*
 * Pairs a help page's name with its URI as public fields.
 */
package com.obtevia.enigma;

public class HelpList {
	public String Page;
	public String Uri;

	public HelpList(String pagename, String pageuri) {
		this.Page = pagename;
		this.Uri = pageuri;
	}

}

/*
 * Flags a response as matching when it contains any listed marker, currently only "text/html";
 * null never matches.
 */
package com.cmcm.multiaccount.upgrade.download;

public class AsrFilter {
	private String[] mFilterArray = {"text/html"};
	
	public boolean isAsrResponse (String response) {
		if (response != null) {
			for (int i=0; i<mFilterArray.length; i++) {
				if (response.indexOf(mFilterArray[i]) >= 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
}

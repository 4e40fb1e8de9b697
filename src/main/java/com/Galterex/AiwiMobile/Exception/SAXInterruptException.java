/*
 * SAX exception subclass carrying an APK name and a dialog flag.
 */
package com.Galterex.AiwiMobile.Exception;

import org.xml.sax.SAXException;

public class SAXInterruptException extends SAXException {
	
	public String mApkName = null;
	public boolean mIsShowDialog = false;

}

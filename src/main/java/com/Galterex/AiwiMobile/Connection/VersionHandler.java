/*
 * Finds the OEM element whose mpcode is "000", stores its version in CheckUpdate.ServerAppVersion
 * and compares it with CheckUpdate.LocalAppVersion. It then stops parsing by throwing a
 * SAXInterruptException that carries the apk attribute and whether the server version is newer.
 */
package com.Galterex.AiwiMobile.Connection;

import com.Galterex.AiwiMobile.Exception.SAXInterruptException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//版本資訊處理
class VersionHandler extends DefaultHandler
{
	VersionHandler()
	{
		
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException, SAXInterruptException
	{
		String value;
		//attributes
		if ( localName.equalsIgnoreCase("OEM") )
		{					
			value = atts.getValue("mpcode");
			if ("000".equalsIgnoreCase(value) )
			{
				boolean isShowDialog = false;
				
				String[] serverVerStr = {"0", "0", "0"};
				// These zeros are used when no local version is known, so any non-zero server part
				// counts as newer.
				String[] localVerStr = {"0", "0", "0"};
				
				String apkName = atts.getValue("apk");
				
				CheckUpdate.ServerAppVersion = atts.getValue("version");
				
				serverVerStr = CheckUpdate.ServerAppVersion.split("\\.");
				if ( null != CheckUpdate.LocalAppVersion)
					localVerStr = CheckUpdate.LocalAppVersion.split("\\.");
				
				// The first three dot-separated parts are compared as integers, so both versions
				// need at least three numeric parts; the first differing part decides. For
				// example, server 1.2.10 against local 1.2.9 gives true, and equal versions give
				// false.
				for(int i = 0; i < 3; i++)
				{
					int svalue = Integer.parseInt( serverVerStr[i] );
					int lvalue = Integer.parseInt( localVerStr[i] );

					if ( svalue < lvalue )
					{
						isShowDialog = false;
						break;
					} // 同新版本，繼續比較
					else if ( svalue == lvalue )	continue;
					else 
					{
						isShowDialog = true;
						break;
					}
				}
				
				serverVerStr = null;
				localVerStr = null;
				
				//找到指定區域，中斷Parser
				SAXInterruptException exception = new SAXInterruptException();
				exception.mApkName = apkName;
				exception.mIsShowDialog = isShowDialog;
				throw exception;
			}
		}
	}
}

package com.Galterex.AiwiMobile.Connection;

import com.Galterex.AiwiMobile.Exception.SAXInterruptException;
import com.Galterex.Framework.Utility.Utility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CheckUpdate {
	public static String TAG = "▉CheckUpdate";
    /**
     * flag to show update dialog
     */
    public static boolean ShowUpdateDialog = false;
    /**
     * The update apk name from web service
     */
    public static String UpdateApkName = null;
    
    /**
     * The version of local application
     */
    public static String LocalAppVersion = null;
    
    /**
     * The version of application from web service
     */
    public static String ServerAppVersion = null;
    
    /**
     * Timeout flag
     */
    public static boolean TimeoutFlag = false;
    
    /**
     * Get version information from web service
     * @param webservicePath the url of web service
     */
    public static void startCheck(final String webservicePath)
    {
		// The result is published only through the static fields; every path sets ShowUpdateDialog
		// and UpdateApkName.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					TimeoutFlag = false;
					Utility.DebugLog(TAG, "Download update data from server.");
					URL url = new URL(webservicePath);
					URLConnection conn = url.openConnection();
					// Connect and read on this connection each wait at most 10 seconds before
					// ending in the IOException branch.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
										
					Utility.DebugLog(TAG, "Start connection to server.");
					conn.connect();
					Utility.DebugLog(TAG, "Connection finished.");
					
					Utility.DebugLog(TAG, "Start parsing data from server.");
					// 实例化一个SAXParser 的实例
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// startElement matches on localName, which only a namespace-aware parser fills
					spf.setNamespaceAware(true);
					// do not resolve external entities from the downloaded document
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser sp = spf.newSAXParser();
					// 把XMLReader交给我们自定义的SAXHandler来管理
					sp.parse(conn.getInputStream(), new DefaultHandler(){
						public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException,
								SAXInterruptException 
						{
							// Only the first OEM element with mpcode 004 is evaluated; the
							// exception below stops parsing there.
							if (localName.equalsIgnoreCase("OEM")) {
								String oemString = attributes.getValue("mpcode");
								// 当OEM_Code等于AiWi Code(004)时
								if ("004".equalsIgnoreCase(oemString)) {
									boolean isShowDialog = false;
									String apk = null;
									String[] appVersion = { "0", "0", "0" };
									String[] serverAppVersion = { "0", "0", "0" };
									apk = attributes.getValue("apk");
									ServerAppVersion = attributes.getValue("version");
									// Both versions need at least three dot-separated numeric
									// parts, or the check ends with no update; a missing local
									// version counts as 0.0.0.
									serverAppVersion = ServerAppVersion.split("\\.");
									if (LocalAppVersion != null) {
										appVersion = LocalAppVersion.split("\\.");
									}

									// The first differing part decides, compared as numbers:
									// server 1.2.10 against local 1.2.9 shows the dialog, equal
									// versions do not.
									for (int i = 0; i < 3; i++) {
										int serverVersion = Integer
												.valueOf(serverAppVersion[i]);
										int localVersion = Integer
												.valueOf(appVersion[i]);
										if (serverVersion < localVersion) {
											break;
										}
										else if (serverVersion > localVersion) {
											isShowDialog = true;
											break;
										}
									}
									
									serverAppVersion = null;
									appVersion = null;
									
									// interrupt the parsing
									SAXInterruptException e = new SAXInterruptException();
									e.mApkName = apk;
									e.mIsShowDialog = isShowDialog;
									// SAXInterruptException is a SAXException subclass, so it
									// unwinds through parse and carries the result to the catch
									// below.
									throw e;
								}

							}
						}
					});									
					
					// Reached only when no matching OEM element was found, which means no update.
					ShowUpdateDialog = false;
					UpdateApkName = null;
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					ShowUpdateDialog = false;
					UpdateApkName = null;
				}
				// A RuntimeException here is a version attribute that is missing, short or not numeric.
				catch (ParserConfigurationException | RuntimeException e) {
					e.printStackTrace();
					ShowUpdateDialog = false;
					UpdateApkName = null;
				}
				catch (SAXException e) {
					e.printStackTrace();
					// Exact class match; any other SAXException means no update.
					if (e.getClass() == SAXInterruptException.class) {
						ShowUpdateDialog = ((SAXInterruptException)e).mIsShowDialog;
						UpdateApkName = ((SAXInterruptException)e).mApkName;
					}
					else
					{
						ShowUpdateDialog = false;
						UpdateApkName = null;
					}
				}
				catch (IOException e) {
					e.printStackTrace();
					// Set for any IOException, not only a timeout.
					TimeoutFlag = true;
					ShowUpdateDialog = false;
					UpdateApkName = null;
				}
				finally
				{
					Utility.DebugLog(TAG, "Parsing finished.");
				}
			}
		});

		thread.setDaemon(true);
		thread.setName("CheckUpdate");
		thread.start();
    }
}

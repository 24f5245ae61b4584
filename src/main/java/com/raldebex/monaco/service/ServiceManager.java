/*
 * Asynchronously fetches an XML document with AQuery and passes the parsed XmlDom to a betXml
 * callback method on the given context object.
 */
package com.raldebex.monaco.service;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

public class ServiceManager {
	public static void betXmlService(Context context){
		AQuery aq = new AQuery(context);
		aq.ajax("http://bet-links.example/appli/lien-parier-android.php", XmlDom.class, context, "betXml");
	}
    
}

/*
 * Holds the application name, the logo resource name and the two version labels that the main
 * frame puts in its title.
 */
package it.galtelio.xbrl.ni.ui;

public class Constants {
	
	public static final String APP_NAME = "XBRL_NI_GENERATOR";
	public static final String LOGO_IMG_NAME = "xbrl_logo.jpg";
	
	// attributi relativi alle versioni del TAX
	public static final String APP_VERSIONE_TAX_2014 = "TAX 20141117 - release 10-12-2015";
	public static final String APP_VERSIONE_TAX_2015 = "TAX 20151214 - release 16-12-2015";
	
}

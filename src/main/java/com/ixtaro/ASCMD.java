/*
 * Entry point: stores a fresh random UUID as the session ID in ASCommon, then hands all raw
 * arguments to ASCLIMain.
 */
package com.ixtaro;

import com.ixtaro.cli.ASCLIMain;
import com.ixtaro.common.ASCommon;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class ASCMD {
	
	
	public static void main(String[] argv) throws InterruptedException,
			InvocationTargetException, Exception {
		ASCommon.setSessionID(UUID.randomUUID().toString());
		// Initialize program
		new ASCLIMain(argv);
	}

}

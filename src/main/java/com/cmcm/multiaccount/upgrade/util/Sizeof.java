/*
 * Maps a primitive Class to its size in bytes: byte 1, short and char 2, int 4, long and double 8.
 * Any other class, such as boolean, float or an object type, gets ERROR, whose value 8 equals the
 * long size.
 */
package com.cmcm.multiaccount.upgrade.util;

public class Sizeof {
	public static final int ERROR = 8;
	public static final int BYTE = 1;
	public static final int SHORT = 2;
	public static final int CHAR = 2;
	public static final int INT = 4;
	public static final int LONG = 8;
	public static final int DOUBLE = 8;

	
	public static int SizeOf(Class className)
	{
		int nReturn = ERROR;
        
        if (className == byte.class)
        	nReturn = BYTE;
        
        else if( (className==short.class) || (className==char.class) )
        	nReturn = SHORT;
        
        else if( className==int.class)
        	nReturn = INT;
        else if( (className==long.class)  )
        	nReturn = LONG;
        
        else if( (className==double.class)   )
        	nReturn = DOUBLE;
        
        return nReturn;
	}

}

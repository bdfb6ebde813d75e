// Stand-in for the string hiding of the code: it decodes nothing and hands back the text it is given, unchanged.
package com.google.protobuf;

public class AbstractMessage$2
{
	public static String toString(String text, int key)
	{
		return text;
	}
}

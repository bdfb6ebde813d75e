// Stand-in for the string hiding of the code: it decodes nothing and hands back the text it is given, unchanged.
package com.google.protobuf;

public class AbstractParser$1
{
	public static String equals(int key, String text)
	{
		return text;
	}
}

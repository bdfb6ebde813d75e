// Stand-in for the string hiding of the code: it decodes nothing and hands back the text it is given, unchanged.
package com.google.protobuf;

public class AbstractMessageLite$1
{
	public static String startsWith(String text, int key, int salt)
	{
		return text;
	}
}

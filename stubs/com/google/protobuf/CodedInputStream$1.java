// Stand-in for the string hiding of the code: it decodes nothing and hands back the text it is given, unchanged.
package com.google.protobuf;

public class CodedInputStream$1
{
	public static String split(int key, String text)
	{
		return text;
	}
}

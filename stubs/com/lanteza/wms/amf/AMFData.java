// Stand-in for the media server's AMF value: the AMF0 type marker (2 = string) and the value read.
package com.lanteza.wms.amf;

public class AMFData
{
	private final int type;
	private final Object value;

	public AMFData(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}
}

// Stand-in for the media server's AMF value list: the AMF0 values of a data packet, read with BlazeDS's Amf0Input.
package com.lanteza.wms.amf;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf0Input;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataList
{
	private final List<AMFData> values = new ArrayList<AMFData>();

	public AMFDataList(byte[] data, int offset, int length) throws IOException, ClassNotFoundException
	{
		Amf0Input input = new Amf0Input(new SerializationContext());
		input.setInputStream(new ByteArrayInputStream(data, offset, length));
		while(input.available() > 0)
		{
			int marker = data[offset + length - input.available()] & 0xff;
			values.add(new AMFData(marker, input.readObject()));
		}
	}

	public int size()
	{
		return values.size();
	}

	public AMFData get(int index)
	{
		return values.get(index);
	}

	public String getString(int index)
	{
		return (String)values.get(index).getValue();
	}

	public AMFData remove(int index)
	{
		return values.remove(index);
	}
}

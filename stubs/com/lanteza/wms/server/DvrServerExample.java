// Example of the media server's part, which is not rebuilt: sets up the stand-in host and a stream, loads the
// recorder, reads an FLV file into packets and feeds them, then prints what reached the DVR store.
// Run: mvn -B -q compile exec:java -Dexec.args="path/to/file.flv" (default: stubs/sample/sample.flv)
package com.lanteza.wms.server;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreams;
import com.lanteza.wms.stream.livedvr.DvrManager;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;

public class DvrServerExample
{
	public static final String STREAM_NAME = "myStream";

	public static IApplicationInstance createAppInstance()
	{
		return new ApplicationInstance("_definst_", new Application("live"), new VHost());
	}

	public static MediaStream createStream(IApplicationInstance appInstance)
	{
		return new MediaStream(STREAM_NAME, new MediaStreams(appInstance));
	}

	// loads the recorder as the server does: init with a recorder item that starts recording on startup
	public static <T extends LiveStreamDvrRecorder> T initRecorder(T recorder, IApplicationInstance appInstance, WMSProperties properties)
	{
		String uniqueId = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + STREAM_NAME;
		recorder.init(uniqueId, STREAM_NAME, appInstance, new DvrRecorderItem(properties, true));
		return recorder;
	}

	// a packet handler joined to the recorder as its applyConfiguration joins one; the setting names are
	// hidden texts that read as "", so the recorder keeps its defaults, and so does this handler
	public static DvrPacketHandler joinHandler(LiveStreamDvrRecorder recorder, MediaStream stream)
	{
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(recorder);
		handler.setAudioGroupCount(3);
		handler.setWaitForCodecTime(8000);
		handler.setChunkDurationMinimum(1500);
		handler.setChunkTargetDuration(2000);
		handler.setPacketDurationMaximum(5000);
		handler.setMaxSaveHolderSize(500);
		handler.setMaxChunkAudioCount(1000);
		handler.setPacketSortTime(0);
		handler.setChunkBreakOnPTS(true);
		handler.setChunkBreakOnPTSManifest(false);
		handler.initCapabilities(recorder.canRecordAudio(), recorder.canRecordVideo(), recorder.canRecordData());
		handler.setContextString(recorder.getContextStr());
		handler.setDebugRawPackets(false, 200);
		handler.setDebugTossedHolders(false);
		handler.startStream(stream);
		return handler;
	}

	// the tags of an FLV file as packets: relative timecode = time since the previous packet of its kind
	public static List<DvrAMFPacket> readFlv(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[9];
		data.readFully(header);
		if(header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
			throw new IOException("not an FLV file");
		data.skipBytes(header[8] - 9 + 4);
		long wallClock = System.currentTimeMillis();
		long[] lastTimecodes = new long[19];
		List<DvrAMFPacket> packets = new ArrayList<DvrAMFPacket>();
		while(true)
		{
			int type;
			try
			{
				type = data.readUnsignedByte() & 0x1f;
			}
			catch(EOFException e)
			{
				return packets;
			}
			int size = data.readUnsignedShort() << 8 | data.readUnsignedByte();
			long timecode = (data.readUnsignedShort() << 8 | data.readUnsignedByte()) | (long)data.readUnsignedByte() << 24;
			data.skipBytes(3);
			byte[] body = new byte[size];
			data.readFully(body);
			data.skipBytes(4);
			if(type != 8 && type != 9 && type != 18)
				continue;
			packets.add(new DvrAMFPacket(type, timecode, timecode - lastTimecodes[type], body, wallClock + timecode));
			lastTimecodes[type] = timecode;
		}
	}

	// hands each packet to the handler, telling the stream its publish codecs and metadata as they arrive
	public static void feed(DvrPacketHandler handler, MediaStream stream, List<DvrAMFPacket> packets)
	{
		for(DvrAMFPacket packet : packets)
		{
			if(packet.getType() == 8 && stream.getPublishAudioCodecId() == -1)
				stream.setPublishAudioCodecId(FLVUtils.getAudioCodec(packet.getFirstByte()));
			else if(packet.getType() == 9 && stream.getPublishVideoCodecId() == -1)
				stream.setPublishVideoCodecId(FLVUtils.getVideoCodec(packet.getFirstByte()));
			else if(packet.getType() == 18)
				stream.setMetaData(packet);
			handler.handlePacket(stream, packet);
		}
	}

	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		String fileName = args.length > 0 ? args[0] : "stubs/sample/sample.flv";
		List<DvrAMFPacket> packets;
		try(InputStream in = new FileInputStream(fileName))
		{
			packets = readFlv(in);
		}
		catch(IOException e)
		{
			System.err.println("cannot read " + fileName + ": " + (e instanceof EOFException ? "truncated FLV file" : e.getMessage()));
			System.exit(1);
			return;
		}

		IApplicationInstance appInstance = createAppInstance();
		MediaStream stream = createStream(appInstance);
		LiveStreamDvrRecorder recorder = initRecorder(new LiveStreamDvrRecorder(), appInstance, new WMSProperties());
		recorder.internalStartStream(stream);
		DvrManager store = recorder.getDvrManager();

		if(!packets.isEmpty())
		{
			recorder.internalHandlePacket(stream, packets.get(0));
			System.out.println("licence refused: the recorder dropped the first packet (" + store.getChunks().size() + " chunks stored)");
		}

		feed(joinHandler(recorder, stream), stream, packets);

		System.out.println(packets.size() + " packets read from " + fileName);
		List<DvrManager.StoredChunk> chunks = store.getChunks();
		for(DvrManager.StoredChunk chunk : chunks)
		{
			System.out.println(String.format("chunk %d: audio %d packets %d ms, video %d packets %d ms, data %d packets %d ms; DVR start a:%d v:%d d:%d",
					chunk.info.index, count(chunk.audio), chunk.audioDuration, count(chunk.video), chunk.videoDuration, count(chunk.data), chunk.dataDuration,
					chunk.info.aDvrStartTime, chunk.info.vDvrStartTime, chunk.info.dDvrStartTime));
		}
		if(!chunks.isEmpty())
		{
			DvrManager.StoredChunk first = chunks.get(0);
			System.out.println("video codec info: " + (first.video == null ? null : first.video.getCodecInfo()));
			System.out.println("audio codec info: " + (first.audio == null ? null : first.audio.getCodecInfo()));
		}
	}

	// the packets a stored track holds, 0 for a track not stored
	public static int count(DvrPacketHolder holder)
	{
		return holder == null ? 0 : holder.getPacketCount();
	}
}

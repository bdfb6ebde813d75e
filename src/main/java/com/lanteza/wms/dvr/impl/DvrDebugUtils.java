package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	// logs a line for the holder and, for a group, a line for each of its holders
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		logger.log(level, prefix + (holder.isGroup() ? "group" : "packet") + " type:" + holder.getType() + " codec:" + holder.getCodec()
				+ " timecode:" + holder.getPacketTimecode() + " timecode90:" + holder.getPacketTimecode90() + " utc:" + holder.getUtcTimecode()
				+ " duration:" + holder.getDuration() + " key:" + holder.isKey() + " packets:" + holder.getPacketCount());
		if(holder.isGroup())
		{
			for(DvrPacketHolder child : holder.getHolders())
				logPacketHolder(logger, level, prefix + "  ", child);
		}
	}
}

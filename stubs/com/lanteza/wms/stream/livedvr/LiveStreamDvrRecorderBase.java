// Stand-in for the media server's base of live DVR recorders: keeps the recorder's host, settings,
// recording state and DVR store.
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Keeps a recorder's state in plain fields: init stores the name, host and item settings and
 * creates a DvrManager, startRecording only sets a flag, and touch only stores the time.
 */
public abstract class LiveStreamDvrRecorderBase
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected final Object lock = new Object();
	protected DvrManager dvrManager = null;
	protected String recordingStreamName = null;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean recordingPaused = false;
	protected long lastTouchTime = -1;

	private DvrRecorderItem recorderItem = null;
	private boolean recording = false;

	public void init(String uniqueId, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		this.recordingStreamName = recorderName;
		this.appInstance = appInstance;
		this.recorderItem = recorderItem;
		this.properties = recorderItem.getProperties();
		this.dvrManager = new DvrManager();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public DvrManager getDvrManager()
	{
		return dvrManager;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + recordingStreamName;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return recorderItem != null && recorderItem.isStartRecordingOnStartup();
	}

	public void startRecording()
	{
		recording = true;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public void touch(long now)
	{
		lastTouchTime = now;
	}
}

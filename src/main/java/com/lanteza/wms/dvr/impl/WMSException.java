package com.lanteza.wms.dvr.impl;

// the recorder's own failure; unchecked
public class WMSException extends RuntimeException
{
}

// Stand-in for the media server's licensing failure.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
}

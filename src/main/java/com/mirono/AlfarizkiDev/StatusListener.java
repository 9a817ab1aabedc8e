/*
 * Callback that receives a cache item's new status together with its key.
 */
package com.mirono.AlfarizkiDev;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}

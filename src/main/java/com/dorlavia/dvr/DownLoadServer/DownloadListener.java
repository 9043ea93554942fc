/*
 * Declares an empty listener type with no methods for download callbacks.
 */
package com.dorlavia.dvr.DownLoadServer;

public interface DownloadListener {
}

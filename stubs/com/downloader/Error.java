// Stand-in for PRDownloader's error: see PRDownloader.
package com.downloader;

/**
 * Empty here, where PRDownloader's Error tells server failures from connection failures.
 */
public class Error {
}

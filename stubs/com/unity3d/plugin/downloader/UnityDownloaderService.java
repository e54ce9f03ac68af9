/*
 * Stand-in for Unity's expansion-file downloader plug-in: only the public key that the app hands
 * it.
 */
package com.unity3d.plugin.downloader;

public class UnityDownloaderService {

	public static String BASE64_PUBLIC_KEY = "";
}

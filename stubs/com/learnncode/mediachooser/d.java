/*
 * Stand-in for the MediaChooser library (com.learnncode.mediachooser), which no registry serves:
 * the static settings read by BucketHomeFragmentActivity, namely which media type it lists and
 * whether a camera entry is offered (this stand-in has no camera and only keeps that flag).
 */
package com.learnncode.mediachooser;

public class d {

	private static String[] mimePrefixes = { "image/", "video/" };
	static boolean showCamera = true;

	/** Images only. */
	public static void a() {
		mimePrefixes = new String[] { "image/" };
	}

	/** Audio only. */
	public static void b() {
		mimePrefixes = new String[] { "audio/" };
	}

	/** Videos only. */
	public static void c() {
		mimePrefixes = new String[] { "video/" };
	}

	/** Whether a camera entry is offered; kept, not used. */
	public static void a(boolean camera) {
		showCamera = camera;
	}

	/** True when the chooser currently asks for files of this MIME type. */
	public static boolean accepts(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		for (String prefix : mimePrefixes) {
			if (mimeType.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}

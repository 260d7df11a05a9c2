package com.zalvevio.client.thin.helper.useragent;

/**
 * Class to get information abount the user agent
 */
public class UserAgent {

    private static final String platformMarker;

    // decodes the stored marker with a repeating XOR key
    static {
	char[] chars = "".toCharArray();

	for (int i = 0, n = chars.length; i < n; i++) {
	    char c = chars[i];
	    int msk;
	    switch (i % 5) {
	    case 1:
		msk = 'f';
		break;
	    case 2:
		msk = 'z';
		break;
	    case 3:
		msk = '/';
		break;
	    case 0:
		msk = '<';
		break;
	    default:
		msk = '}';
	    }
	    chars[i] = (char) (c ^ msk);
	}

	platformMarker = new String(chars).intern();
    }

    /**
     * Returns the user platform as reported by the user agent.
     * 
     * @return the platform that the user agent is running on.
     */
    public static native String getUserPlatform()
    /*-{
	return $wnd.navigator.platform;
    }-*/;

    public static native void sayHello(String msg)
    /*-{
	$wnd.alert(msg);
    }-*/;

    /**
     * Indicates whether the user agent is running on a Windows platform.
     * 
     * @return whether the user agent is running on a Windows platform.
     */
    public static boolean isWindows() {
	String platform = getUserPlatform().toLowerCase();
	return platform.indexOf(platformMarker) > -1;
    }

}

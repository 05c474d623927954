package uk.microcosm.copyminder;

/**
 * Stand-in for Microcosm's CopyMinder licensing library, a commercial SDK that can't be had here.
 * It has only the members LicenseManager calls, and it always refuses: every call leaves an error,
 * and no key, product code or feature is given.
 */
public final class CopyMinder
{
	/** The error every call leaves: no licence service. */
	private static final int NO_SERVICE = 1;
	
	private CopyMinder() { }
	
	public static String getProductKey() { return null; }
	public static String getProductCode() { return null; }
	public static boolean isItTrial() { return false; }
	public static int getMaxNetUsers() { return 0; }
	public static long getExpiryDate() { return -1; }
	public static long getNextWebAccess() { return -1; }
	public static long getLastSuccess() { return -1; }
	public static int getFeatures() { return 0; }
	public static int checkProtectionWithAlgorithm(int options, int numVars, int[] vars) { return 0; }
	
	public static int getLastError() { return NO_SERVICE; }
	public static String getExtendedError() { return "No CopyMinder licence service is available here."; }
}

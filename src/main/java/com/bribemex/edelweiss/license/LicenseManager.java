package com.bribemex.edelweiss.license;

import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.gui.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Random;

import uk.microcosm.copyminder.CopyMinder;

/**
 * Class for managing the license of this program through CopyMinder: license key, trial and network status,
 * expiry date and enabled features.
 */
public class LicenseManager
{
	/**
	 * Feature types.
	 */
	public enum Feature
	{	
		/**
		 * The idx is the bit position in CopyMinder's feature mask, tested as 1 << idx. NUM below
		 * must equal the number of constants, since getInfo iterates indices 0 to NUM-1.
		 */
		DEVELOPER(0, "Developer"),
		INTERNAL(1, "Internal"),
		DEBUG(2, "Debug"),
		DIGITAIZER(3, "Plot image digitization"),
		PLOTCODE(4, "Plot code");
		
		private int idx;
		private String name;
		
		/** Feature constructor. **/
		Feature(int idx, String name) { this.idx = idx; this.name = name; }
		/** Get the feature name. **/
		public static String getFeatureName(int idx) {
			for(Feature f : Feature.values())
				if(f.idx == idx) return f.name;
			// An unknown index yields "-" rather than null, so getInfo can append the result
			// directly.
			return "-";
		}
		
		/** The number of features (used for info method). **/
		public static final int NUM = 5;
	}
	
	/**
	 * Is this a dummy license manager? Returns false for regular license managers.
	 */
	public boolean isDummy() { return false; }
	
	/**
	 * Get the license key.
	 */
	public String getLicenseKey()
	{
		// Each CopyMinder query is followed at once by hasError, before any other CopyMinder call,
		// so the error that is read belongs to that query.
		String key = CopyMinder.getProductKey();
		if (hasError())
			return "(Couldn't retrieve license key!)";
		else
			return key;
	}
	
	/**
	 * Is this a trial license?
	 */
	public boolean isTrial()
	{
		boolean trial = CopyMinder.isItTrial();
		if (hasError()) {
			return false;
		} else {
			return trial;
		}
	}
	
	/**
	 * Is this a network license? If false, then the license is stand-alone instead.
	 */
	public boolean isNetwork()
	{
		int maxNetUsers = CopyMinder.getMaxNetUsers();
		if (hasError()) {
			return false;
		} else if (maxNetUsers > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Is the license expired?
	 * @throws LicenseException When the expiry date cannot be retrieved.
	 */
	public boolean isExpired() throws LicenseException
	{
		Date expiry = getExpiryDate();
		// A null expiry never counts as expired. A retrieval error propagates as LicenseException
		// instead of returning false.
		if (expiry != null && expiry.before(new Date()))
			return true;
		else
			return false;
	}
	
	/**
	 * Get the expiry date.
	 * @throws LicenseException in case the date cannot be retrieved.
	 * @return A date object representing the expiry date or null in case there's no expiry date.
	 */
	public Date getExpiryDate() throws LicenseException
	{
		return getDate(CopyMinder.getExpiryDate(), "expiry");
	}
	
	/**
	 * Does the date of the file in question precede the expiry date? This might be used to check whether or not it's
	 * allowed to create new files or overwrite old ones. If the license has no expiry date or no file name is given,
	 * the method returns true; if the check fails, it returns false.
	 * 
	 * @param filename The file to be checked.
	 * @return True if the expiry date is undefined or if the file was modified before it.
	 */
	public boolean fileLastModifiedBeforeExpiry(String filename)
	{
		try {
			// The expiry is fetched before the null-filename check, so a retrieval error yields
			// false even when no file name is given. A missing or unreadable file also yields
			// false.
			Date expiry = getExpiryDate();
			if (filename == null || expiry == null) return true;
			BasicFileAttributes attr = Files.readAttributes(Path.of(filename), BasicFileAttributes.class);
			long modifiedTime = attr.lastModifiedTime().toMillis();
			// Date.before is strict, so a file modified exactly at the expiry instant returns
			// false.
			return new Date(modifiedTime).before(expiry);
		} catch (Exception e) {
			Message.logError(e, "Couldn't verify file " + filename);
			return false;
		}
	}
	
	/**
	 * Get the next web access date.
	 * @throws LicenseException in case the date cannot be retrieved.
	 * @return A date object representing the next web access date or null in case there isn't one.
	 */
	public Date getNextWebAccess() throws LicenseException
	{
		return getDate(CopyMinder.getNextWebAccess(), "next web access");
	}
	
	/**
	 * Get the last web access date.
	 * @throws LicenseException in case the date cannot be retrieved.
	 * @return A date object representing the last web access date or null in case there isn't one.
	 */
	public Date getLastWebAccess() throws LicenseException
	{
		return getDate(CopyMinder.getLastSuccess(), "last web access");
	}
	
	private Date getDate(long dateAsLong, String description) throws LicenseException
	{
		if (hasError()) {
			throw new LicenseException("Couldn't retrieve the " + description + " date.");
		} else if (dateAsLong == -1L) {
			return null;
		} else {
			return new Date(dateAsLong);
		}
	}
	
	/**
	 * Get whether a certain feature is enabled or not.
	 * @return True if the license supports the feature in question, otherwise false.
	 */
	public boolean getFeatureEnabled(Feature f)
	{
		if(f == null)
			return false;
		else
			return getFeatureEnabled(f.idx);
	}
	
	/**
	 * Get whether a certain feature is enabled or not.
	 * @return True if the license supports the feature in question, otherwise false.
	 */
	public boolean getFeatureEnabled(int idx)
	{
		int features = CopyMinder.getFeatures();
		if (hasError()) {
			return false;
		} else {
			// Java uses only the low five bits of the shift distance, so idx 32 tests bit 0.
			// Example: idx 3 gives b = 8, which is set in features 0b1010.
			int b = 1 << idx;
			if ((b & features) != 0)
				return true; // the bit is set
			else
				return false; // the bit isn't set
		}
	}
	
	/**
	 * Create a feature given the features in question as an integer array.
	 */
	public static int createFeature(int[] indices)
	{
		int features = 0;
		for (int i=0; i<indices.length; ++i)
			features |= 1 << indices[i];
		return features;
	}
	
	/**
	 * Get basic summary info about the license, including type and features.
	 */
	public String getInfo()
	{
		StringBuilder info = new StringBuilder();
		try {
			// isTrial and isNetwork turn errors into false, so only the date getters can reach the
			// catch below.
			if(isTrial())
				info.append("Trial version\n");
			if(isNetwork())
				info.append("Network license\n");
			Date expiry = getExpiryDate();
			if(expiry==null)
				info.append("Permanent license");
			else
				info.append("License valid until ").append(expiry.toString());
			for (int i=0; i<Feature.NUM; ++i)
				if (getFeatureEnabled(i))
					info.append("\n+ ").append(Feature.getFeatureName(i));
			if(getFeatureEnabled(Feature.DEBUG)) {
				Date last = getLastWebAccess();
				Date next = getNextWebAccess();
				// Both dates are required; if either is null, the check lines are left out.
				if(last != null && next != null)
					info.append("\nLast license check: ").append(last.toString())
						.append("\nNext license check: ").append(next.toString());
			}
		} catch (LicenseException e) {
			Message.logError(e, "Error creating about dialog text.");
			// The exception message is appended to the text built so far, so the caller always
			// gets text, possibly partial.
			info.append(e.getMessage());
		}
		return info.toString();
	}
	
	/**
	 * Verify the copy protection.
	 */
	public void verify() throws LicenseException
	{
		checkAlgorithm(8);
	}
	
	/**
	 * Update the copy protection.
	 */
	public void update() throws LicenseException
	{
		checkAlgorithm(9);
	}
	
	/**
	 * Initialize the license.
	 * @throws LicenseException if initialization wasn't successful.
	 */
	public void initLicense() throws LicenseException
	{
		// The protection check runs first, then the product code check, then the key check. The
		// first failure throws and skips the rest.
		checkAlgorithm(8);
		
		// check product code
		String productCode = CopyMinder.getProductCode();
		if(hasError()) throw new LicenseException("Couldn't retrieve product code.");
		else if(!productCode.equals("EDELWEISS")) 
			throw new LicenseException("Incorrect product code: " + productCode);
		
		// check license key
		String productKey = CopyMinder.getProductKey();
		if(hasError())
			throw new LicenseException("Couldn't retrieve license key.");
		else {
			Message.log(Message.Type.INFO, "Initiated license successfully!");
		}
	}
	
	/**
	 * Use CopyMinder algorithm to verify the copy protection.
	 * 
	 * @param options The method of checking as defined in CopyMinder-Java.
	 * @throws LicenseException if verification isn't successful.
	 * @see CopyMinder
	 */
	private void checkAlgorithm(int options) throws LicenseException
	{
		Random rn = new Random();
		// Fresh random inputs on every call mean that a fixed or earlier response cannot match the
		// expected result.
		int[] algVars = {rn.nextInt(), rn.nextInt(), rn.nextInt(), rn.nextInt()};
		
		int algResult = CopyMinder.checkProtectionWithAlgorithm(options, algVars.length, algVars); 
		if (hasError()) 
			throw new LicenseException("Error checking copy protection.");
		
		// Multiplication binds first, then XOR; int overflow wraps. Example: 3, 5, 6, 2 give (15 ^
		// 6) - 2 = 9 - 2 = 7.
		int expectedResult = (algVars[0] * algVars[1] ^ algVars[2]) - algVars[3];
		if(algResult != expectedResult)
			throw new LicenseException("Invalid license response.");
	}
	
	/**
	 * Has a CopyMinder error occurred? If so, log the error.
	 * @return True if an error has occurred, otherwise false.
	 */
	private boolean hasError()
	{
		int error = CopyMinder.getLastError();
		if (error == 0) {
			return false;
		} else {
			// Logging is a side effect here, so each failing check is logged even when the caller
			// only returns false.
			Message.log(Message.Type.ERROR, "License Manager Error " + error + ": " + CopyMinder.getExtendedError());
			return true; // error found
		}
	}
	
}

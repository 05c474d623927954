package com.bribemex.edelweiss.license;

import java.util.Date;

/**
 * A license manager that permits everything without consulting CopyMinder.
 */
public class DummyLicenseManager extends LicenseManager
{
	/**
	 * Every answer describes a stand-alone, non-trial, never-expiring license with all features
	 * enabled. No method calls CopyMinder, so none can fail or throw.
	 */
	@Override
	public String getLicenseKey() { return "[Dummy license]"; }
	@Override
	public boolean isDummy() { return true; }
	@Override
	public boolean isTrial() { return false; }
	@Override
	public boolean isNetwork() { return false; }
	@Override
	public boolean isExpired() { return false; }
	/**
	 * Null follows LicenseManager's convention for "no expiry date", so callers show a permanent
	 * license.
	 */
	@Override
	public Date getExpiryDate() { return null; }
	@Override
	public Date getNextWebAccess() { return null; }
	@Override
	public Date getLastWebAccess() { return null; }
	@Override
	public boolean fileLastModifiedBeforeExpiry(String filename) { return true; }
	
	@Override
	public boolean getFeatureEnabled(Feature f) { return true; }
	@Override
	public boolean getFeatureEnabled(int idx) { return true; }
	@Override
	public void verify() { }
	@Override
	public void update() { }
	@Override
	public void initLicense() { }
}

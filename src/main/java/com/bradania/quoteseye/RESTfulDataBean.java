/*
 * Carries license fields in a serializable inner class: user id, days, edition and registration
 * flag.
 */
package com.bradania.quoteseye;

import java.io.Serializable;

public class RESTfulDataBean
{
	public class LicenseInfo implements Serializable
	{
		public String userid;
		public int days;
		public String edition;
		public boolean reg;
	}
}

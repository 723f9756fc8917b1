// Plain stand-in for the ads SDK's request: ads are not rebuilt, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

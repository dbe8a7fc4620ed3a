/*
 * Exposes the SDK version under an old name, fixed at class load.
 */
package com.zentedor.ape;

@Deprecated
public final class APVersion {

	@Deprecated
	public static final String name = AudiencePlus.getSdkVersion();

	private APVersion() {

	}

}

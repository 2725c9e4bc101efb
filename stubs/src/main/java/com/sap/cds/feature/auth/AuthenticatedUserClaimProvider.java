// Stand-in for the SPI that gives the runtime the claim of the authenticated user.
package com.sap.cds.feature.auth;

public interface AuthenticatedUserClaimProvider {

	String getUserClaim();

	String getFeatureName();

	boolean isActiveFeature();
}

// Stand-in for the runtime's user info provider SPI.
package com.sap.cds.services.runtime;

import com.sap.cds.services.request.UserInfo;

public interface UserInfoProvider {

	UserInfo get();
}

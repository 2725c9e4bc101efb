// Stand-in for the XSUAA view of the runtime's user info.
package com.sap.cds.feature.xsuaa;

import com.sap.cds.services.request.UserInfo;

public interface XsuaaUserInfo extends UserInfo {
}

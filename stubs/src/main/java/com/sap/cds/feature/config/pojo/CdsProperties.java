// Stand-in for the properties pojo of the older properties API: the same tree as the runtime's.
package com.sap.cds.feature.config.pojo;

public class CdsProperties extends com.sap.cds.services.environment.CdsProperties {
}

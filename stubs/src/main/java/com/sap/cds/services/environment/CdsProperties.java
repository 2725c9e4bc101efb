// Stand-in for the CDS runtime's properties tree: a JavaBean tree that Spring's Binder fills from
// 'cds.*', holding only what this library reads.
package com.sap.cds.services.environment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CdsProperties {

	private DataSource dataSource = new DataSource();
	private Persistence persistence = new Persistence();
	private Security security = new Security();
	private Model model = new Model();
	private ODataV4 odataV4 = new ODataV4();
	private ODataV2 odataV2 = new ODataV2();
	private Environment environment = new Environment();

	public DataSource getDataSource() { return dataSource; }
	public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
	public Persistence getPersistence() { return persistence; }
	public void setPersistence(Persistence persistence) { this.persistence = persistence; }
	public Security getSecurity() { return security; }
	public void setSecurity(Security security) { this.security = security; }
	public Model getModel() { return model; }
	public void setModel(Model model) { this.model = model; }
	public ODataV4 getOdataV4() { return odataV4; }
	public void setOdataV4(ODataV4 odataV4) { this.odataV4 = odataV4; }
	public ODataV2 getOdataV2() { return odataV2; }
	public void setOdataV2(ODataV2 odataV2) { this.odataV2 = odataV2; }
	public Environment getEnvironment() { return environment; }
	public void setEnvironment(Environment environment) { this.environment = environment; }

	/** Entries of a map bound by key get the key as name, unless a name is given. */
	private static <T> Map<String, T> named(Map<String, T> map, java.util.function.BiConsumer<String, T> setName) {
		map.forEach(setName);
		return map;
	}

	public static class DataSource {
		private Boolean embedded;
		private String binding;
		private AutoConfig autoConfig = new AutoConfig();
		private Csv csv = new Csv();

		public Boolean getEmbedded() { return embedded; }
		public void setEmbedded(Boolean embedded) { this.embedded = embedded; }
		public String getBinding() { return binding; }
		public void setBinding(String binding) { this.binding = binding; }
		public AutoConfig getAutoConfig() { return autoConfig; }
		public void setAutoConfig(AutoConfig autoConfig) { this.autoConfig = autoConfig; }
		public Csv getCsv() { return csv; }
		public void setCsv(Csv csv) { this.csv = csv; }

		public static class AutoConfig {
			private boolean enabled = true;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
		}

		public static class Csv {
			private String initializationMode;

			public String getInitializationMode() { return initializationMode; }
			public void setInitializationMode(String initializationMode) { this.initializationMode = initializationMode; }
		}
	}

	public static class Persistence {
		private Map<String, PersistenceServiceConfig> services = new LinkedHashMap<>();

		public Map<String, PersistenceServiceConfig> getServices() {
			return named(services, (key, config) -> { if (config.getName() == null) config.setName(key); });
		}
		public void setServices(Map<String, PersistenceServiceConfig> services) { this.services = services; }

		public static class PersistenceServiceConfig {
			private String name;
			private String binding;
			private boolean enabled = true;
			private String dataSource;
			private String transactionManager;

			public String getName() { return name; }
			public void setName(String name) { this.name = name; }
			public String getBinding() { return binding; }
			public void setBinding(String binding) { this.binding = binding; }
			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public String getDataSource() { return dataSource; }
			public void setDataSource(String dataSource) { this.dataSource = dataSource; }
			public String getTransactionManager() { return transactionManager; }
			public void setTransactionManager(String transactionManager) { this.transactionManager = transactionManager; }
		}
	}

	public static class Security {
		private Authentication authentication = new Authentication();
		private Authorization authorization = new Authorization();
		private Mock mock = new Mock();
		private Xsuaa xsuaa = new Xsuaa();

		public Authentication getAuthentication() { return authentication; }
		public void setAuthentication(Authentication authentication) { this.authentication = authentication; }
		public Authorization getAuthorization() { return authorization; }
		public void setAuthorization(Authorization authorization) { this.authorization = authorization; }
		public Mock getMock() { return mock; }
		public void setMock(Mock mock) { this.mock = mock; }
		public Xsuaa getXsuaa() { return xsuaa; }
		public void setXsuaa(Xsuaa xsuaa) { this.xsuaa = xsuaa; }

		public static class Authentication {
			private boolean authenticateUnknownEndpoints;
			private boolean authenticateMetadataEndpoints;
			private String mode;

			public boolean isAuthenticateUnknownEndpoints() { return authenticateUnknownEndpoints; }
			public void setAuthenticateUnknownEndpoints(boolean value) { this.authenticateUnknownEndpoints = value; }
			public boolean isAuthenticateMetadataEndpoints() { return authenticateMetadataEndpoints; }
			public void setAuthenticateMetadataEndpoints(boolean value) { this.authenticateMetadataEndpoints = value; }
			public String getMode() { return mode; }
			public void setMode(String mode) { this.mode = mode; }
		}

		public static class Authorization {
			private DraftProtection draftProtection = new DraftProtection();

			public DraftProtection getDraftProtection() { return draftProtection; }
			public void setDraftProtection(DraftProtection draftProtection) { this.draftProtection = draftProtection; }

			public static class DraftProtection {
				private boolean enabled;

				public boolean isEnabled() { return enabled; }
				public void setEnabled(boolean enabled) { this.enabled = enabled; }
			}
		}

		public static class Mock {
			private boolean enabled = true;
			private Map<String, User> users = new LinkedHashMap<>();

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public Map<String, User> getUsers() {
				return named(users, (key, user) -> { if (user.getName() == null) user.setName(key); });
			}
			public void setUsers(Map<String, User> users) { this.users = users; }

			public static class User {
				private String name;
				private String password;
				private List<String> roles = new ArrayList<>();

				public String getName() { return name; }
				public void setName(String name) { this.name = name; }
				public String getPassword() { return password; }
				public void setPassword(String password) { this.password = password; }
				public List<String> getRoles() { return roles; }
				public void setRoles(List<String> roles) { this.roles = roles; }

				@com.fasterxml.jackson.annotation.JsonIgnore
				public boolean isValid() {
					return name != null && !name.isEmpty() && password != null && !password.isEmpty();
				}
			}
		}

		public static class Xsuaa {
			private boolean enabled = true;
			private boolean allowMultipleBindings;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
			public boolean isAllowMultipleBindings() { return allowMultipleBindings; }
			public void setAllowMultipleBindings(boolean value) { this.allowMultipleBindings = value; }
		}
	}

	public static class Model {
		private String csnPath = "edmx/csn.json";

		public String getCsnPath() { return csnPath; }
		public void setCsnPath(String csnPath) { this.csnPath = csnPath; }
	}

	public static class ODataV4 {
		private String edmxPath = "edmx/odata/v4";

		public String getEdmxPath() { return edmxPath; }
		public void setEdmxPath(String edmxPath) { this.edmxPath = edmxPath; }
	}

	public static class ODataV2 {
		private String edmxPath = "edmx/odata/v2";

		public String getEdmxPath() { return edmxPath; }
		public void setEdmxPath(String edmxPath) { this.edmxPath = edmxPath; }
	}

	public static class Environment {
		private Command command = new Command();

		public Command getCommand() { return command; }
		public void setCommand(Command command) { this.command = command; }

		public static class Command {
			private boolean enabled;

			public boolean isEnabled() { return enabled; }
			public void setEnabled(boolean enabled) { this.enabled = enabled; }
		}
	}
}

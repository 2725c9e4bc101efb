// Stand-in for the runtime's JDBC persistence service. Its data store runs each statement on a
// supplied connection inside the current change set, opening one, and beginning the transaction
// manager when no transaction is active.
package com.sap.cds.services.impl.persistence;

import com.sap.cds.CdsDataStore;
import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.transaction.ChangeSetMemberDelegate;
import com.sap.cds.services.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class JdbcPersistenceService implements Service {

	private final String name;
	private final Supplier<Connection> connectionSupplier;
	private final TransactionManager transactionManager;

	JdbcPersistenceService(String name, Supplier<Connection> connectionSupplier, TransactionManager transactionManager) {
		this.name = name;
		this.connectionSupplier = connectionSupplier;
		this.transactionManager = transactionManager;
	}

	@Override
	public String getName() {
		return name;
	}

	public CdsDataStore getCdsDataStore() {
		return this::execute;
	}

	/**
	 * Runs plain SQL with positional parameters and gives rows as maps by column label; the
	 * runtime's data store runs CQN statements instead.
	 */
	private List<Map<String, Object>> execute(String sql, Object... params) {
		ChangeSetContextImpl opened = ChangeSetContext.getCurrent() == null ? ChangeSetContextImpl.attach() : null;
		ChangeSetContextSPI changeSet = (ChangeSetContextSPI) ChangeSetContext.getCurrent();
		try {
			if (!transactionManager.isActive()) {
				changeSet.markTransactional();
				changeSet.register(new ChangeSetMemberDelegate(transactionManager));
				transactionManager.begin();
			}
			try (Connection connection = connectionSupplier.get();
					PreparedStatement statement = connection.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++) {
					statement.setObject(i + 1, params[i]);
				}
				List<Map<String, Object>> rows = new ArrayList<>();
				if (statement.execute()) {
					try (ResultSet result = statement.getResultSet()) {
						while (result.next()) {
							Map<String, Object> row = new LinkedHashMap<>();
							for (int c = 1; c <= result.getMetaData().getColumnCount(); c++) {
								row.put(result.getMetaData().getColumnLabel(c), result.getObject(c));
							}
							rows.add(row);
						}
					}
				}
				return rows;
			}
		} catch (SQLException | RuntimeException e) {
			changeSet.markForCancel();
			ServiceException failure = new ServiceException(e.getMessage());
			failure.initCause(e);
			throw failure;
		} finally {
			if (opened != null) {
				opened.close();
			}
		}
	}
}

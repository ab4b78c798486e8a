/*
 * Adds and lists the probes registered with the central server, backed by the PROBEDETAILS table,
 * through one shared instance. Each read method runs the single select in getProbes, with a
 * customer criteria or with none. It then turns the returned rows into names or into a
 * name-to-display-name map.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The probes known to central, stored in PROBEDETAILS.
 */
public class OpmeeHandler {

	private static final OpmeeHandler INSTANCE = new OpmeeHandler();

	public static OpmeeHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Unlike the report log, a failed insert is thrown to the caller.
	 */
	public void addProbe(String probeName, String displayName, Long customerId) throws Exception {
		DataObject dataObject = new DataObject();
		Row row = new Row("PROBEDETAILS");
		row.set("PROBENAME", probeName);
		row.set("DISPLAYNAME", displayName);
		row.set("CUSTOMERID", customerId);
		dataObject.addRow(row);
		DataAccess.update(dataObject);
	}

	/**
	 * A LinkedHashMap keeps the order in which the rows were read. If two rows share a probe name,
	 * the later row's display name replaces the earlier one.
	 */
	public Map<String, String> getProbeNameVsDisplayName() throws Exception {
		Map<String, String> probes = new LinkedHashMap<>();
		Iterator<Row> rows = getProbes(null).getRows("PROBEDETAILS");
		while (rows.hasNext()) {
			Row row = rows.next();
			probes.put(row.getString("PROBENAME"), row.getString("DISPLAYNAME"));
		}
		return probes;
	}

	public List<String> getProbeNameList(String customerId) throws Exception {
		// customerId must be a decimal number; Long.valueOf throws NumberFormatException on null
		// or on other text before any query runs.
		return probeNames(getProbes(new Criteria(new Column("PROBEDETAILS", "CUSTOMERID"), Long.valueOf(customerId), QueryConstants.EQUAL)));
	}

	public List<String> getAllProbeNames() throws Exception {
		return probeNames(getProbes(null));
	}

	/**
	 * A null criteria selects every row of the table.
	 */
	private DataObject getProbes(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("PROBEDETAILS"));
		query.addSelectColumn(new Column("PROBEDETAILS", "*"));
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	private List<String> probeNames(DataObject probes) {
		List<String> names = new ArrayList<>();
		probes.getRows("PROBEDETAILS").forEachRemaining(row -> names.add(row.getString("PROBENAME")));
		return names;
	}
}

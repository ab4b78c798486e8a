/*
 * Reads all columns of the WidgetAssociation rows whose DASHBOARDID is among the given ids, in one
 * IN query through DataAccess. The single shared instance holds no state of its own.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.List;

public class OpmanagerReportCache {

	private static final OpmanagerReportCache INSTANCE = new OpmanagerReportCache();

	public static OpmanagerReportCache getInstance() {
		return INSTANCE;
	}

	/** The WidgetAssociation rows of the given dashboards. */
	public DataObject getWidgetsForDashboard(List<Long> dashboardIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("WidgetAssociation"));
		query.addSelectColumn(new Column("WidgetAssociation", "*"));
		// The list is turned into an array, one IN value per dashboard id.
		query.setCriteria(new Criteria(new Column("WidgetAssociation", "DASHBOARDID"), dashboardIds.toArray(), QueryConstants.IN));
		return DataAccess.get(query);
	}
}

package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.List;

public class WidgetUtil {

	/**
	 * Selects the given widget associations with the category, time period, additional params and
	 * rule of each; those tables are optional per widget, so they are left joined.
	 */
	public static SelectQuery getWidgetSQ(List<Long> widgetAssIds) {
		SelectQuery query = new SelectQueryImpl(new Table("WidgetAssociation"));
		query.addSelectColumn(new Column("WidgetAssociation", "*"));
		query.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssIds.toArray(), QueryConstants.IN));
		String[][] tables = {{"ReportDefaultCategory", "REPORTID"}, {"ReportDefaultTimePeriod", "REPORTID"}, {"AddnlReportParams", "ID"}, {"CPReportToRule", "REPORTID"}};
		for (String[] table : tables) {
			query.addSelectColumn(new Column(table[0], "*"));
			query.addJoin(new Join("WidgetAssociation", table[0], new String[]{"ASSOCIATIONID"}, new String[]{table[1]}, 1));
		}
		return query;
	}
}

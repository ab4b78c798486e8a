/*
 * Saves an integration's user name, password and API key in TPISETTINGS, keyed by SERVICENAME. It
 * reads the service's row, marks it updated or adds a new one with the name, sets the three values
 * and writes the DataObject back in one update. Any failure is rethrown as a TPIException with
 * identifier settings_save_failed, carrying the original message.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stores the integrations' settings in TPISETTINGS, one row per service.
 */
public class TPIDao {

    private static final TPIDao INSTANCE = new TPIDao();

    public static TPIDao getInstance() {
        return INSTANCE;
    }

    /** Saves the settings, replacing the service's earlier ones, and returns them. */
    public TPISettings addTPIService(TPISettings tpiSettings) throws TPIException {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("TPISETTINGS"));
            query.addSelectColumn(new Column("TPISETTINGS", "*"));
            query.setCriteria(new Criteria(new Column("TPISETTINGS", "SERVICENAME"), tpiSettings.getServiceName(), QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(query);
            // null when the service has no row yet, which leads to adding one.
            Row row = dataObject.getRow("TPISETTINGS");
            if (row == null) {
                row = new Row("TPISETTINGS");
                row.set("SERVICENAME", tpiSettings.getServiceName());
                dataObject.addRow(row);
            } else {
                // The row is marked updated here; the values set below go on this row object in
                // either branch before the single update.
                dataObject.updateRow(row);
            }
            row.set("USERNAME", tpiSettings.getUserName());
            row.set("PASSWORD", tpiSettings.getPassword());
            row.set("APIKEY", tpiSettings.getApikey());
            DataAccess.update(dataObject);
            // Returns the argument itself, not values read back from the table.
            return tpiSettings;
        } catch (Exception ex) {
            throw new TPIException("Settings could not be saved : " + ex.getMessage(), "settings_save_failed");
        }
    }
}

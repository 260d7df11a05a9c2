/*
 * Copies one recycle-bin row from a JDBC result set into fields and exposes its id, original
 * container, user and timestamp.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlRecycleObjectInfo {

    private String containerId;
    private String elementId;
    private String fileName;
    private String user;
    private Timestamp date;
    private String originalContainer;

    /**
     * Advances the cursor itself, so the caller passes a ResultSet not yet positioned on a row;
     * only the first row is read, and an empty result throws PersistenceException.
     */
    public SqlRecycleObjectInfo(ResultSet rs) throws SQLException, PersistenceException {
        if(rs.next()) {
            this.elementId = rs.getString("element_id_");
            this.containerId = rs.getString("container_id_");
            this.fileName = rs.getString("file_name_");
            this.user = rs.getString("user_");
            this.date = rs.getTimestamp("date_");
            this.originalContainer = rs.getString("original_container_");
        } else {
            throw new PersistenceException("No rows in result");
        }
    }

    public Timestamp getDate() {
        return date;
    }

    /**
     * Returns the first non-null of element id, container id and file name, in that order; for
     * example, a row with only container_id_ and file_name_ set yields the container id.
     */
    public String getId() {
        if(elementId != null) {
            return elementId;
        } else if (containerId != null) {
            return containerId;
        } else if (fileName != null) {
            return fileName;
        } else {
            //This should never happen
            throw new RuntimeException("No known type (all ids were null)");
        }
    }

    public String getOriginalContainer() {
        return originalContainer;
    }

    public String getUser() {
        return user;
    }

}

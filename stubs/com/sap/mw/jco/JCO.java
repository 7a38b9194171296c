// Stand-in for SAP's Java connector: functions keep their import, export and table parameters, and a client hands them to host.SapSystem.
package com.sap.mw.jco;

import host.SapSystem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JCO {

    /**
     * All arguments are ignored and the client is tied to no SAP system, unlike JCo, where they
     * choose the system and logon; execute passes functions to host.SapSystem.
     */
    public static Client createClient(String client, String user, String passwd, String lang, String ashost, String sysnr) {
        return new Client();
    }

    public static class Client {
        private boolean connected;

        public void connect() {
            connected = true;
        }

        public void disconnect() {
            connected = false;
        }

        public void execute(Function function) throws Exception {
            if (!connected) {
                throw new IllegalStateException("SAP连接未打开");
            }
            SapSystem.execute(function);
        }
    }

    public static class Repository {
        /**
         * The name and client are ignored, so templates need no connection, unlike JCo, whose
         * repository reads function metadata from SAP through the client.
         */
        public Repository(String name, Client client) {
        }

        public FunctionTemplate getFunctionTemplate(String name) {
            return new FunctionTemplate(name);
        }
    }

    public static class FunctionTemplate {
        private final String name;

        FunctionTemplate(String name) {
            this.name = name;
        }

        /** The function, or null when SAP has none of this name. */
        public Function getFunction() {
            return SapSystem.knows(name) ? new Function(name) : null;
        }
    }

    public static class Function {
        private final String name;
        private final ParameterList imports = new ParameterList();
        private final ParameterList exports = new ParameterList();
        private final ParameterList tables = new ParameterList();

        Function(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public ParameterList getImportParameterList() {
            return imports;
        }

        public ParameterList getExportParameterList() {
            return exports;
        }

        public ParameterList getTableParameterList() {
            return tables;
        }
    }

    /** Named values, and the structures and tables nested in them by name (made on first use). */
    public abstract static class Record {
        private final Map<String, Record> parts = new LinkedHashMap<>();

        protected abstract Map<String, Object> values();

        /**
         * Any name is accepted, unlike JCo, where a list holds only the fields its function's
         * metadata defines and an unknown name is an error.
         */
        public void setValue(Object value, String name) {
            values().put(name, value);
        }

        public Object getValue(String name) {
            return values().get(name);
        }

        /** The names of the values set, in the order they were set. */
        public List<String> getNames() {
            return new ArrayList<>(values().keySet());
        }

        public String getString(String name) {
            Object value = getValue(name);
            return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }

        public BigDecimal getBigDecimal(String name) {
            Object value = getValue(name);
            return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        public int getInt(String name) {
            BigDecimal value = getBigDecimal(name);
            return value == null ? 0 : value.intValue();
        }

        public Structure getStructure(String name) {
            return (Structure) parts.computeIfAbsent(name, n -> new Structure());
        }

        public Table getTable(String name) {
            return (Table) parts.computeIfAbsent(name, n -> new Table());
        }

        /** The structures and tables by name. */
        public Map<String, Record> getParts() {
            return parts;
        }
    }

    public static class ParameterList extends Record {
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        protected Map<String, Object> values() {
            return values;
        }
    }

    public static class Structure extends ParameterList {
    }

    /** Rows of values with a cursor: appendRow adds a row and makes it current; values are read and set on the current row. */
    public static class Table extends Record {
        private final List<Map<String, Object>> rows = new ArrayList<>();
        private int row;

        @Override
        protected Map<String, Object> values() {
            if (row < 0 || row >= rows.size()) {
                throw new IllegalStateException("表没有当前行");
            }
            return rows.get(row);
        }

        public void appendRow() {
            rows.add(new LinkedHashMap<>());
            row = rows.size() - 1;
        }

        public int getNumRows() {
            return rows.size();
        }

        public void setRow(int row) {
            this.row = row;
        }

        public void firstRow() {
            row = 0;
        }

        public void nextRow() {
            row++;
        }
    }
}

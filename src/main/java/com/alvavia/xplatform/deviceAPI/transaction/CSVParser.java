/*
 * Turns one tab-separated response string into a Root of parameters and datasets. parse walks the
 * records in order: a Dataset: record opens a new dataset, and later column and data records
 * attach to the most recent one, so a Dataset record has to come before them. Parameters go
 * straight onto the Root. The create methods build single pieces and are public, so callers can
 * also build rows themselves, for example to fill a row's original values.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.util.Arrays;
import java.util.List;

public class CSVParser {

    private static CSVParser parser;
    private final String UnitSeparator = ",";
    private final String RecordSeparator = String.valueOf((char) 0x1e);

    public static CSVParser getInstance() {
        if (parser == null) {
            parser = new CSVParser();
        }

        return parser;
    }

    private CSVParser() {
    }

    public Root parse(String svrs) {
        // Starting at 1 skips everything before the first tab, and empty records are ignored.
        String[] rs = svrs.split("\t");
        Root root = new Root();
        Dataset dataset = null;
        for (int r = 1; r < rs.length; r++) {
            String rec = rs[r];
            if (rec == null || rec.equals("")) {
                continue;
            }
            // The checks run in this order, so a record holding both ':' and '=' is read as column
            // definitions. split(":")[1] keeps only the text between the first and second colon as
            // the dataset id.
            if (rec.startsWith("Dataset:")) {
                dataset = createDataset(rec.split(":")[1]);
                root.addDataset(dataset);
            } else if (rec.indexOf(":") > 0) {
                String[] columns = rec.split(UnitSeparator);
                for (int c = 0; c < columns.length; c++) {
                    dataset.addColumn(createColumn(columns[c].split(":")));
                }
            } else if (rec.indexOf("=") > 0) {
                String[] params = rec.split(UnitSeparator);
                for (int p = 0; p < params.length; p++) {
                    root.addParameter(createParameter(params[p]));
                }

            } else {
                // The -1 limit keeps trailing empty values, so a record ending in commas still has
                // one value per column. Its first field is the row type, which createRow skips.
                dataset.addRow(createRow(rec.split(UnitSeparator, -1), null,
                        dataset.getColumns()));
            }
        }
        return root;
    }

    public Parameter createParameter(String param) {
        // Needs text after '='; when the value itself contains '=', only the part up to the next
        // '=' is kept.
        String[] ss = param.split("=");
        Parameter p = new Parameter();
        p.setId(ss[0]);
        p.setValue(ss[1]);
        return p;
    }

    public Dataset createDataset(String id) {
        Dataset ds = new Dataset();
        ds.setId(id);
        return ds;
    }

    public Row createRow(String[] record, String rowtype, List<Column> columns) {
        return createRow(record, rowtype, columns, null);
    }

    /**
     * With oldRow null, values become the new row's cols; otherwise they go into oldRow's original
     * values. record[0] is the row's type field; the values follow it. If their count does not
     * match the columns, the row comes back without values.
     */
    public Row createRow(String[] record, String rowtype, List<Column> columns,
                         Row oldRow) {
        Row row = oldRow;
        if (row == null) {
            row = new Row();
            row.setType(rowtype);
        }
        // Drops record[0], the type field. For record [N, a, b] and two columns, a and b go to the
        // first and second column; with three columns no values are added.
        String[] datas = Arrays.copyOfRange(record, 1, record.length);
        if (columns.size() == datas.length) {
            int d = 0;
            for (Column c : columns) {
                Col col = new Col();
                col.setId(c.getId());
                col.setValue(datas[d++]);

                if (oldRow == null) {
                    row.addCol(col);
                } else {
                    row.addOrgRow(col);
                }
            }
        }
        return row;
    }

    public Col createCol(String value) {
        Col col = new Col();
        return col;
    }

    // id:TYPE(size):prop:sumtext
    public Column createColumn(String[] columns) {
        // Example: AMT:INT(10):summ splits into [AMT, INT(10), summ]. The parenthesis at index 3
        // gives type INT and size 10, and prop becomes summ. Without a parenthesis the whole
        // second part is the type and size stays null.
        Column column = new Column();
        column.setId(columns[0]);
        int li = columns[1].indexOf("(");

        if (li > 0) {
            int lre = columns[1].indexOf(")");
            column.setType((columns[1].substring(0, li)));
            column.setSize(columns[1].substring(li + 1, lre));
        } else {
            column.setType(columns[1]);
        }
        if (columns.length > 2) {
            column.setProp(columns[2]);
        }
        if (columns.length > 3) {
            column.setSumtext(columns[3]);
        }
        return column;

    }

}

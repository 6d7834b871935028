/*
 * Holds one dataset column definition and writes it in three forms: SSV text as
 * id:TYPE(size):prop:sumtext, an XML Column element, and a binary block. setProp keeps a
 * lower-case copy of prop so the binary writer matches property names regardless of case. Dataset
 * calls toBinary twice per column, once to measure and once to write, so its output must depend
 * only on these fields.
 */
package com.alvavia.xplatform.deviceAPI.transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Column {

    private String id;
    private String size;
    private String type;
    private String prop;
    private String sumtext;
    /**
     * Lower-case copy of prop, kept in step with prop only by setProp.
     */
    private String prop_low;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
        if (prop == null) {
            this.prop_low = null;
        } else {
            this.prop_low = prop.toLowerCase();
        }
    }

    public String getSumtext() {
        return sumtext;
    }

    public void setSumtext(String sumtext) {
        this.sumtext = sumtext;
    }

    /**
     * Size, prop and sumtext are left out when null or empty. For id AMT, type INT, size 10 and
     * prop summ the result is AMT:INT(10):summ.
     */
    public String toSSV() {
        StringBuffer strValue = new StringBuffer();
        strValue.append(id);
        strValue.append(':');
        strValue.append(type);
        if (size != null && !size.equals("")) {
            strValue.append('(');
            strValue.append(size);
            strValue.append(')');
        }

        if (prop != null && !prop.equals("")) {
            strValue.append(':');
            strValue.append(prop);
        }

        if (sumtext != null && !sumtext.equals("")) {
            strValue.append(':');
            strValue.append(sumtext);
        }

        return strValue.toString();
    }

    /**
     * Each attribute other than id appears only when its value is non-null and non-empty, and
     * values are written exactly as they are.
     */
    public String toXML() {
        StringBuffer strValue = new StringBuffer();

        strValue.append("<Column id=\"");
        strValue.append(id);
        strValue.append("\"");

        if (size != null && !size.equals("")) {
            strValue.append(" size=\"");
            strValue.append(size);
            strValue.append("\"");
        }

        if (type != null && !type.equals("")) {
            strValue.append(" type=\"");
            strValue.append(type);
            strValue.append("\"");
        }

        if (prop != null && !prop.equals("")) {
            strValue.append(" prop=\"");
            strValue.append(prop);
            strValue.append("\"");
        }

        if (sumtext != null && !sumtext.equals("")) {
            strValue.append(" sumtext=\"");
            strValue.append(sumtext);
            strValue.append("\"");
        }
        strValue.append("/>");

        return strValue.toString();
    }

    /**
     * Writes, in order, a length-prefixed id, one type byte, the size, one prop byte, and for the
     * text prop a length-prefixed sumtext. type must be non-null. size, when set, must parse as an
     * integer, or a NumberFormatException is thrown.
     */
    public byte[] toBinary() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The prefix counts the bytes that getBytes writes (default charset).
        baos.write(TransactionUtils.intToshortByte(id.getBytes().length));
        baos.write(id.getBytes());

        // FLOAT, DECIMAL and BIGDECIMAL share one type code; a type outside this list writes no
        // type byte.
        if (type.equals("STRING")) {
            baos.write(TransactionUtils.COLUMN_TYPE_STRING_BYTE);
        } else if (type.equals("INT")) {
            baos.write(TransactionUtils.COLUMN_TYPE_INT_BYTE);
        } else if (type.equals("FLOAT") || type.equals("DECIMAL")) {
            baos.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
        } else if (type.equals("BIGDECIMAL")) {
            baos.write(TransactionUtils.COLUMN_TYPE_FLOAT_BYTE);
        } else if (type.equals("DATE")) {
            baos.write(TransactionUtils.COLUMN_TYPE_DATE_BYTE);
        } else if (type.equals("TIME")) {
            baos.write(TransactionUtils.COLUMN_TYPE_TIME_BYTE);
        } else if (type.equals("DATETIME")) {
            baos.write(TransactionUtils.COLUMN_TYPE_DATETIME_BYTE);
        } else if (type.equals("BLOB")) {
            baos.write(TransactionUtils.COLUMN_TYPE_BLOB_BYTE);
        }

        // A missing size is written as 0.
        if (size != null) {
            baos.write(TransactionUtils.intToshortByte(Integer.parseInt(size)));
        } else {
            baos.write(TransactionUtils.intToshortByte(0));
        }

        // A prop outside this list writes no prop byte.
        if (prop_low == null) {
            baos.write(TransactionUtils.COLUMN_PROP_NULL_BYTE);
        } else if (prop_low.equals("count")) {
            baos.write(TransactionUtils.COLUMN_PROP_COUNT_BYTE);
        } else if (prop_low.equals("summ")) {
            baos.write(TransactionUtils.COLUMN_PROP_SUMM_BYTE);
        } else if (prop_low.equals("max")) {
            baos.write(TransactionUtils.COLUMN_PROP_MAX_BYTE);
        } else if (prop_low.equals("min")) {
            baos.write(TransactionUtils.COLUMN_PROP_MIN_BYTE);
        } else if (prop_low.equals("avg")) {
            baos.write(TransactionUtils.COLUMN_PROP_AVG_BYTE);
        } else if (prop_low.equals("text")) {
            baos.write(TransactionUtils.COLUMN_PROP_TEXT_BYTE);
        } else if (prop_low.equals("key")) {
            baos.write(TransactionUtils.COLUMN_PROP_KEY_BYTE);
        }

        // Only the text prop carries its sumtext in the binary form; other props drop it.
        if (prop_low != null && prop_low.equals("text") && sumtext != null) {
            baos.write(TransactionUtils.intToshortByte(sumtext.getBytes().length));
            baos.write(sumtext.getBytes());
        }

        return baos.toByteArray();
    }

}

/*
 * Checks CsvTable.parse on a header that starts with a byte-order mark, CRLF and LF line ends,
 * quoted fields with commas, doubled quotes and newlines, and rows that are blank or hold only
 * separators. It also checks how short rows and column selection read cells.
 */
package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CsvTableTest {

    @Test
    void quotedFieldsAndBlankRows() {
        CsvTable t = CsvTable.parse("\uFEFFname,note\r\n\r\n"
                + "\"Smith, J\",\"said \"\"hi\"\"\nthen left\"\r\n"
                + " , \n"
                + "Lee\n,,\n");
        assertEquals(List.of("name", "note"), t.headers());
        // Only the Smith and Lee rows count: the empty line, " , " and ",," are all blank and are
        // dropped.
        assertEquals(2, t.rowCount());
        assertEquals("Smith, J", t.cell(0, 0));
        assertEquals("said \"hi\"\nthen left", t.cell(0, 1));
        // A row narrower than the header reads as blank past its end.
        assertEquals("", t.cell(1, 1));
        CsvTable note = t.selectColumns(new int[]{1});
        assertEquals(List.of("note"), note.headers());
        assertEquals("", note.cell(1, 0));
    }
}

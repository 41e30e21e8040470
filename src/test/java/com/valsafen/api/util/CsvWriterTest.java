/*
 * Fixes the CSV text that CsvWriter.toBytes produces for rows of mixed values. Each row ends in a
 * newline. A field is quoted only when it holds the separator, a quote or a newline, and quotes
 * inside it are doubled. A null cell and an empty row both write nothing.
 */
package com.valsafen.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvWriterTest {

    @Test
    void quotesOnlyWhatNeedsIt() {
        List<List<Object>> rows = new ArrayList<>();
        rows.add(Arrays.asList("parent", "child", "lag"));
        // "a,b" holds the separator and "say "hi"" holds quotes, so both are quoted and their
        // quotes doubled. The number 2 is written as it stands.
        rows.add(Arrays.asList("a,b", "say \"hi\"", 2));
        // An empty row still ends its line, which leaves a blank line.
        rows.add(new ArrayList<>());
        // The newline forces quotes around the first field, while null becomes an empty field
        // between the commas.
        rows.add(Arrays.asList("two\nlines", null, 0.5));
        assertEquals("parent,child,lag\n\"a,b\",\"say \"\"hi\"\"\",2\n\n\"two\nlines\",,0.5\n",
                new String(CsvWriter.toBytes(rows, ","), StandardCharsets.UTF_8));
        // With another separator a comma needs no quotes.
        assertEquals("a,b;\"c;d\"\n",
                new String(CsvWriter.toBytes(Arrays.asList(Arrays.asList("a,b", "c;d")), ";"), StandardCharsets.UTF_8));
    }
}

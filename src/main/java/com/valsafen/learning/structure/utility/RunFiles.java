/*
 * Gathers a run's file access on the local disk behind one instance: raw bytes, UTF-8 text, CSV
 * tables, and model JSON. Text and table reads build on read, while saveModel builds on write.
 * Because the class is not final and its constructor is protected, a subclass can override these
 * operations, and every caller that goes through the instance uses the override.
 */
package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Model;
import com.valsafen.data.table.CsvTable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/** The files a run reads and writes, on the local disk. */
public class RunFiles {

    /**
     * A single shared instance, since the class holds no state.
     */
    private static final RunFiles DISK = new RunFiles();

    protected RunFiles() {
    }

    /** The local disk. */
    public static RunFiles disk() {
        return DISK;
    }

    /** The bytes of a file. */
    public byte[] read(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /** A file read as UTF-8 text. */
    public String readText(Path path) throws IOException {
        return new String(read(path), StandardCharsets.UTF_8);
    }

    /** Writes a file whole, making its directory first when it is missing. */
    public void write(Path path, byte[] bytes) throws IOException {
        // Making the path absolute gives a bare file name such as "out.json" the working directory
        // as its parent, where getParent would otherwise return null. Only a root path still has
        // no parent.
        Path dir = path.toAbsolutePath().getParent();
        if (dir != null) {
            Files.createDirectories(dir);
        }
        // With no open options, Files.write creates the file or truncates and replaces one that
        // exists.
        Files.write(path, bytes);
    }

    /** Whether the path is a regular file. */
    public boolean isFile(Path path) {
        return Files.isRegularFile(path);
    }

    /** Deletes a file if it exists. */
    public void delete(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /** A CSV file read as a table. */
    public CsvTable table(Path path) throws IOException {
        return CsvTable.parse(readText(path));
    }

    /** Saves a model as its JSON. */
    public void saveModel(Model model, Path path) throws IOException {
        // The JSON is indented by two spaces and written as UTF-8, which is the charset loadModel
        // reads back through readText.
        write(path, model.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** Loads a model saved by {@link #saveModel}. */
    public Model loadModel(Path path) throws IOException {
        return Model.createModel(new JSONObject(readText(path)));
    }
}

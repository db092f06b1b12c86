/*
 * Persists change records as one JSON array in records.json inside a given directory. readAll
 * parses the whole file. append reads every record, adds one and rewrites the entire file.
 * Failures on reading or writing are rethrown as ManagedException.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.api.ManagedException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A record kept in the store: token values with their metadata, saved as JSON in the data directory.
 */
public record ChangeRecord(List<String> values, Map<String, String> metadata) {

    private static final String FILE_NAME = "records.json";

    /**
     * A single shared mapper; ObjectMapper is thread-safe for reads and writes once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static List<ChangeRecord> readAll(Path directory) {
        final var file = directory.resolve(FILE_NAME);
        try {
            // A missing file gives an empty list rather than an error; the TypeReference makes
            // Jackson build ChangeRecord elements.
            return Files.exists(file) ? mapper.readValue(file.toFile(), new TypeReference<>() { }) : List.of();
        } catch (IOException e) {
            throw new ManagedException("Cannot read " + file, e);
        }
    }

    /**
     * Static synchronized locks the class, so appends in this JVM don't interleave their read and
     * rewrite steps and lose a record.
     */
    public static synchronized void append(Path directory, ChangeRecord record) {
        final var records = new ArrayList<>(readAll(directory));
        records.add(record);
        try {
            mapper.writeValue(directory.resolve(FILE_NAME).toFile(), records);
        } catch (IOException e) {
            throw new ManagedException("Cannot write " + FILE_NAME, e);
        }
    }
}

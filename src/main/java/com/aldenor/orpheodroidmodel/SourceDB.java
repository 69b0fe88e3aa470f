/*
 * Simple XML record that DataFilesPersistence writes in saveSource and reads back in
 * getSourceByUri. uri is the one required attribute, so reading a record without it fails. The
 * other attributes may be absent and then keep their defaults: null, or 0 for filesize.
 */
package com.aldenor.orpheodroidmodel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Record of a downloaded Source: its original uri (the key), and the local file holding it.
 */
@Root(name = "SourceDB")
public class SourceDB {

    @Attribute
    private String uri;

    @Attribute(required = false)
    private String fileName;

    @Attribute(required = false)
    private String filePath;

    @Attribute(required = false)
    private long filesize;

    @Attribute(required = false)
    private DLState state;

    /**
     * Private no-arg constructor for the serializer, which builds the object and then fills in the
     * annotated fields.
     */
    private SourceDB() {
    }

    public SourceDB(String uri, String fileName, String filePath, long filesize, DLState state) {
        this.uri = uri;
        this.fileName = fileName;
        this.filePath = filePath;
        this.filesize = filesize;
        this.state = state;
    }

    public String getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setState(DLState state) {
        this.state = state;
    }
}
